/*
 * Sets the device's status, LED and reset command codes and its digital module at construction; on
 * connect, once the base connection succeeds, loads the FPGA unless it reports loaded, then
 * initializes the I/O modules.
 */
package com.ixronix.ul;

import android.content.Context;

/**
 * The USB-DIO32HS: an FPGA device with digital I/O only, two 16-bit ports.
 */
class UsbDio32hs extends UsbFpgaDevice
{
	UsbDio32hs(DaqDeviceDescriptor devDescriptor, Context context, String fpgaFileName)
	{
		super(devDescriptor, context, fpgaFileName);

		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);

		setDioModule(new Dio_UsbDio32hs(this));
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
		{
			ErrorInfo errInfo = ErrorInfo.NOERROR;

			if (isFpgaLoaded(errInfo) == false)
				loadFpga();

			initializeIOModules();
		}
	}
}
