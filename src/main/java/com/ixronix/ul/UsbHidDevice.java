/*
 * Sets the inherited mHidDevice flag after the base UsbDaqDevice constructor runs.
 */
package com.ixronix.ul;

import android.content.Context;

class UsbHidDevice extends UsbDaqDevice
{
    UsbHidDevice(DaqDeviceDescriptor devDescriptor, Context context)
    {
        super(devDescriptor, context);
        mHidDevice = true;
    }
}
