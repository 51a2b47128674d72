package com.ixronix.ul;

/**
 * Digital I/O of the Usb1208fs_Plus: two 8-bit ports, A and B, each configurable by bit. Same commands as Dio_Usb1608g.
 */
class Dio_Usb1208fs_Plus extends Dio_Usb1608g
{
	Dio_Usb1208fs_Plus(UsbDaqDevice daqDevice)
	{
		super(daqDevice, new DigitalPortType[] {DigitalPortType.FIRSTPORTA, DigitalPortType.FIRSTPORTB}, 8);
	}
}
