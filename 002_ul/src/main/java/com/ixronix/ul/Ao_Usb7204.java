/*
 * Analog output of the USB-7204: 2 channels, 12 bits, 0 to 4.096 V (Usb7204 scales UNI4VOLTS to
 * 4.096), written one value at a time (the device class gives no output scan events). The counts travel as the request value and
 * the channel as the index.
 */
package com.ixronix.ul;

class Ao_Usb7204 extends Ao_Module
{
	// 0x18 is the input bulk flush on this device; the output code sits after the queue load (0x13).
	private static final int CMD_AOUT = 0x14;

	Ao_Usb7204(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice, numChans);

		setResolution(12);
		addRange(Range.UNI4VOLTS);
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
		ErrorInfo errInfo = daqDev().send(CMD_AOUT, (int) counts, channel, null, 0, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
