package com.ixronix.ul;

/**
 * Configuration of a USB device, from DaqDeviceConfig.getUsbConfig().
 */
public class UsbConfig
{
	@SuppressWarnings("unused")
	private final DaqDevice mDaqDevice;

	UsbConfig(DaqDevice daqDevice)
	{
		mDaqDevice = daqDevice;
	}
}
