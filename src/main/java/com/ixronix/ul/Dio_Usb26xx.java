package com.ixronix.ul;

/**
 * Digital I/O of the Usb26xx: three 8-bit ports, A, B and C, each configurable by bit. Same commands as Dio_Usb1608g.
 */
class Dio_Usb26xx extends Dio_Usb1608g
{
	Dio_Usb26xx(UsbDaqDevice daqDevice)
	{
		super(daqDevice, new DigitalPortType[] {DigitalPortType.FIRSTPORTA, DigitalPortType.FIRSTPORTB, DigitalPortType.FIRSTPORTC}, 8);
	}
}
