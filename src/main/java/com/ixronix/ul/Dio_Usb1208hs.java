package com.ixronix.ul;

/**
 * Digital I/O of the Usb1208hs: one 16-bit port, AUXPORT, each configurable by bit. Same commands as Dio_Usb1608g.
 */
class Dio_Usb1208hs extends Dio_Usb1608g
{
	Dio_Usb1208hs(UsbDaqDevice daqDevice)
	{
		super(daqDevice, new DigitalPortType[] {DigitalPortType.AUXPORT}, 16);
	}
}
