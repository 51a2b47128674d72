/*
 * Analog output of the USB-7204: 2 channels, 12 bits, 0 to 4.096 V (Usb7204 scales UNI4VOLTS to
 * 4.096), written one value at a time as on the USB-20x (the device class gives no output scan
 * events).
 */
package com.ixronix.ul;

class Ao_Usb7204 extends Ao_Usb20x
{
	// 0x18 is the input bulk flush on this device; the output code sits after the queue load (0x13).
	private static final int CMD_AOUT = 0x14;

	Ao_Usb7204(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice, numChans, 12, Range.UNI4VOLTS, CMD_AOUT);
	}
}
