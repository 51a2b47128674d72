package com.ixronix.ul;

/**
 * Provides access to the timer (pulse output) subsystem of a DAQ device.
 * <p>
 * Get it with {@link DaqDevice#getTmrDev()}; timers are numbered from 0.
 */
public class TmrDevice {
	private Tmr_Module mTmrModule = null;

	TmrDevice(Tmr_Module tmrModule){
		mTmrModule = tmrModule;
	}

	/**
	 * Starts a pulse train on a timer output. The frequency and duty cycle are rounded to whole
	 * ticks of the device clock.
	 * @param timerNum The timer number.
	 * @param frequency The pulse frequency in Hz.
	 * @param dutyCycle The high part of each period, greater than 0 and less than 1.
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 *      <p>ErrorInfo.BADTIMER - no such timer on this device.
	 *      <p>ErrorInfo.BADFREQUENCY - the frequency is out of the timer's range.
	 *      <p>ErrorInfo.BADDUTYCYCLE - the duty cycle leaves no high or no low part.
	 */
	public void pulseOutStart(int timerNum, double frequency, double dutyCycle) throws ULException {
		mTmrModule.daqDev().checkConnection();
		mTmrModule.pulseOutStart(timerNum, frequency, dutyCycle);
	}

	/**
	 * Stops the pulse train on a timer output.
	 * @param timerNum The timer number.
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 *      <p>ErrorInfo.BADTIMER - no such timer on this device.
	 */
	public void pulseOutStop(int timerNum) throws ULException {
		mTmrModule.daqDev().checkConnection();
		mTmrModule.pulseOutStop(timerNum);
	}
}
