package com.ixronix.ul;

/**
 * Digital I/O of the UsbDio32hs: two 16-bit ports, A and B, each configurable by bit. Same commands as Dio_Usb1608g.
 */
class Dio_UsbDio32hs extends Dio_Usb1608g
{
	Dio_UsbDio32hs(UsbDaqDevice daqDevice)
	{
		super(daqDevice, new DigitalPortType[] {DigitalPortType.FIRSTPORTA, DigitalPortType.FIRSTPORTB}, 16);
	}
}
