package com.ixronix.ul;

/**
 * The timer (pulse output) part of a device. A device class creates one per-device module (for
 * example Tmr_Usb1208hs) with the number of timers it has; the module builds the public TmrDevice.
 * The library turns a frequency and duty cycle into a period and a pulse width counted in ticks of
 * the device clock (DaqDevice.getClockFreq()); the device only stores the two counts.
 */
abstract class Tmr_Module extends IO_Module
{
	/**
	 * The period and the pulse width are 32-bit counts on the device.
	 */
	private static final long MAX_TICKS = 0xFFFFFFFFL;

	private TmrDevice mDev;
	private int mNumTimers = 0;

	Tmr_Module(DaqDevice daqDevice, int numTimers)
	{
		super(daqDevice);
		mNumTimers = numTimers;

		mDev = new TmrDevice(this);
	}

	TmrDevice getDev() { return mDev; }

	int getNumTimers()
	{
		return mNumTimers;
	}

	abstract void pulseOutStart(int timerNum, double frequency, double dutyCycle) throws ULException;

	abstract void pulseOutStop(int timerNum) throws ULException;

	void check_TimerNum_Args(int timerNum) throws ULException
	{
		if(timerNum < 0 || timerNum >= getNumTimers())
		{
			throw new ULException(getAppContext(), ErrorInfo.BADTIMER);
		}
	}

	void check_PulseOutStart_Args(int timerNum, double frequency, double dutyCycle) throws ULException
	{
		check_TimerNum_Args(timerNum);

		// The period needs at least two ticks, so that a pulse of one tick leaves one tick low.
		// For example, with a 64 MHz clock the highest frequency is 32 MHz.
		if(!(frequency > 0) || periodTicks(frequency) < 2 || periodTicks(frequency) > MAX_TICKS)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADFREQUENCY);
		}

		long period = periodTicks(frequency);
		long pulseWidth = pulseWidthTicks(period, dutyCycle);

		if(!(dutyCycle > 0) || !(dutyCycle < 1) || pulseWidth < 1 || pulseWidth >= period)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDUTYCYCLE);
		}
	}

	/**
	 * Clock ticks in one period, rounded. For example, 1 kHz on a 40 MHz clock gives 40000.
	 */
	long periodTicks(double frequency)
	{
		return Math.round(daqDev().getClockFreq() / frequency);
	}

	/**
	 * Clock ticks of the high part of the period, rounded. For example, 40000 ticks at 0.25 gives
	 * 10000.
	 */
	long pulseWidthTicks(long periodTicks, double dutyCycle)
	{
		return Math.round(periodTicks * dutyCycle);
	}
}
