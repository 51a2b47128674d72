package com.ixronix.ul;

/**
 * Digital I/O of the Usb7204: the same two 8-bit ports, A and B, and the same commands as
 * Dio_Usb7202.
 */
class Dio_Usb7204 extends Dio_Usb7202
{
	Dio_Usb7204(UsbDaqDevice daqDevice)
	{
		super(daqDevice);
	}
}
