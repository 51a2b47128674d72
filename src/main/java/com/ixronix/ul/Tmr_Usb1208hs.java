/*
 * Timer (pulse output) of the USB devices that share one timer command set (USB-1208HS, USB-1608G,
 * USB-26xx). The device class passes the number of timers. A start writes the period and the pulse
 * width, both counted in ticks of the device clock and worked out by Tmr_Module, and then enables
 * the output; a stop disables it.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;

class Tmr_Usb1208hs extends Tmr_Module {

	private static final String TAG = "UL->" + Tmr_Usb1208hs.class.getSimpleName();

	/**
	 * Send: wValue is the timer number; the data is one byte, 1 enables the output, 0 disables it.
	 */
	private static final int CMD_TIMER_CONTROL = 0x28;
	/**
	 * Send: wValue is the timer number; the data is the 4-byte little-endian period in clock ticks.
	 */
	private static final int CMD_TIMER_PERIOD = 0x29;
	/**
	 * Send: wValue is the timer number; the data is the 4-byte little-endian pulse width in clock
	 * ticks.
	 */
	private static final int CMD_TIMER_PULSE_WIDTH = 0x2A;

	Tmr_Usb1208hs(UsbDaqDevice daqDev, int numTimers) {
		super(daqDev, numTimers);
	}

	@Override
	UsbDaqDevice daqDev() {
		return (UsbDaqDevice) mDaqDevice;
	}

	@Override
	synchronized void pulseOutStart(int timerNum, double frequency, double dutyCycle) throws ULException {

		check_PulseOutStart_Args(timerNum, frequency, dutyCycle);

		long period = periodTicks(frequency);
		long pulseWidth = pulseWidthTicks(period, dutyCycle);

		// Period and width reach the device before the output is enabled, so the first pulse
		// already has the new timing.
		sendTicks(CMD_TIMER_PERIOD, timerNum, period);
		sendTicks(CMD_TIMER_PULSE_WIDTH, timerNum, pulseWidth);
		sendControl(timerNum, 1);
	}

	@Override
	synchronized void pulseOutStop(int timerNum) throws ULException {

		check_TimerNum_Args(timerNum);

		sendControl(timerNum, 0);
	}

	private void sendTicks(int cmd, int timerNum, long ticks) throws ULException {

		ByteBuffer buf = DaqDevice.createByteBuffer(4);
		buf.putInt((int) ticks);
		ErrorInfo errInfo = daqDev().send(cmd, timerNum, 0, buf.array(), buf.capacity(), 1000);
		if(errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	private void sendControl(int timerNum, int enable) throws ULException {

		byte[] control = new byte[] { (byte) enable };
		ErrorInfo errInfo = daqDev().send(CMD_TIMER_CONTROL, timerNum, 0, control, control.length, 1000);
		if(errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}
}
