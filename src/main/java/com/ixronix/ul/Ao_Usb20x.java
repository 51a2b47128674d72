/*
 * Analog output of the USB-202 and USB-205: 2 channels, 12 bits, 0 to 5 V, written one value at a
 * time (the device class gives no output scan events). The counts travel as the request value and
 * the channel as the index; the other USB output modules write single values the same way.
 */
package com.ixronix.ul;

class Ao_Usb20x extends Ao_Module
{
	// The analog input codes of this device run from 16 to 22; the output code follows.
	private static final int CMD_AOUT = 0x18;

	private final int mCmdAOut;

	Ao_Usb20x(UsbDaqDevice daqDevice, int numChans)
	{
		this(daqDevice, numChans, 12, Range.UNI5VOLTS, CMD_AOUT);
	}

	/** For the devices that write the same way, with their resolution, range and command code. */
	Ao_Usb20x(UsbDaqDevice daqDevice, int numChans, int resolution, Range range, int cmdAOut)
	{
		super(daqDevice, numChans);

		mCmdAOut = cmdAOut;
		setResolution(resolution);
		addRange(range);
	}

	@Override
	UsbDaqDevice daqDev()
	{
		return (UsbDaqDevice) mDaqDevice;
	}

	@Override
	synchronized void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException
	{
		check_AOut_Args(channel, range, unit, dataValue);

		long counts = toCounts(channel, range, unit, dataValue);
		ErrorInfo errInfo = daqDev().send(mCmdAOut, (int) counts, channel, null, 0, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
