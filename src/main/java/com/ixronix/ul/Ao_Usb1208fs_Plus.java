/*
 * Analog output of the USB-1208FS-Plus: 2 channels, 12 bits, 0 to 5 V, with the output scan of
 * Ao_Usb1208hs. The device has no FPGA. No output coefficients are stored, so the ideal ones are
 * kept.
 */
package com.ixronix.ul;

class Ao_Usb1208fs_Plus extends Ao_Usb1208hs
{
	Ao_Usb1208fs_Plus(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice, numChans, 12, Range.UNI5VOLTS, -1);

		setMaxScanRate(50000);
		setMaxThroughput(50000);
	}

	@Override
	void checkFpga()
	{
	}
}
