/*
 * Analog output of the USB-26xx models that have it: 4 channels, 16 bits, ±10 V, with the output
 * scan of Ao_Usb1208hs. No output coefficients are stored, so the ideal ones are kept.
 */
package com.ixronix.ul;

class Ao_Usb26xx extends Ao_Usb1208hs
{
	Ao_Usb26xx(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice, numChans, 16, Range.BIP10VOLTS, -1);
	}
}
