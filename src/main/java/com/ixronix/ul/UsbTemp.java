package com.ixronix.ul;

import android.content.Context;

/**
 * USB-TEMP: a HID device with eight temperature inputs, read through Ai_UsbTc, the one temperature
 * module; its tIn commands do not depend on the sensor. It is driven as the USB-TC is.
 */
class UsbTemp extends UsbTc
{
	UsbTemp(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context);
	}
}
