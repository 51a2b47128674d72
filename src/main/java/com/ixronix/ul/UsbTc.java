package com.ixronix.ul;

import android.content.Context;

/**
 * USB-TC: a HID device whose eight thermocouple inputs are read through Ai_UsbTc. Commands are
 * interrupt reports; the device reports temperatures itself.
 */
class UsbTc extends UsbHidDevice
{
	@SuppressWarnings("unused")
	private static final String TAG = "UL->" + UsbTc.class.getSimpleName();

	UsbTc(DaqDeviceDescriptor devDescriptor, Context context)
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
