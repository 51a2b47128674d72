/*
 * Analog output of the USB-1608G models that have it: 2 channels, 16 bits, ±10 V, with the output
 * scan of Ao_Usb1208hs. No output coefficients are stored, so the ideal ones are kept.
 */
package com.ixronix.ul;

class Ao_Usb1608g extends Ao_Usb1208hs
{
	Ao_Usb1608g(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice, numChans, 16, Range.BIP10VOLTS, -1);

		setMaxScanRate(500000);
		setMaxThroughput(500000);
	}
}
