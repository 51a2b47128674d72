package com.ixronix.ul;

import android.content.Context;

/**
 * USB-TEMP: a HID device with eight temperature inputs, read through Ai_UsbTc, the one temperature
 * module; its tIn commands do not depend on the sensor. The device reports temperatures itself.
 */
class UsbTemp extends UsbHidDevice
{
	@SuppressWarnings("unused")
	private static final String TAG = "UL->" + UsbTemp.class.getSimpleName();

	UsbTemp(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context);

		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(Ai_UsbTc.CMD_GETSTATUS);

		setAiModule(new Ai_UsbTc(this));
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
			initializeIOModules();
	}
}
