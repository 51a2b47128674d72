package com.ixronix.ul;

import java.util.ArrayList;

/**
 * Represents the class that provides configuration information about specific DaqDevices.
 *
 */
public class DaqDeviceConfig
{
	private String mSerialNumber;
	/**
	 * Every setFirmwareVersion call appends an entry here, so setting the same module twice leaves
	 * two entries rather than replacing the first.
	 */
	private ArrayList<FirmwareInfo> mFirmwareInfoList; 
	private float mFpgaVer;
	
	private DaqDevice mDaqDevice;
	
	/**
	 * Until the setters run, the serial number is empty, the FPGA version is 0.0 and no module has
	 * a firmware entry.
	 */
	DaqDeviceConfig(DaqDevice daqDev)
	{
		mSerialNumber = "";
		mDaqDevice = daqDev;
		mFirmwareInfoList = new ArrayList<FirmwareInfo>();
		mFpgaVer = 0.0f;
	}
	
	void setSerialNumber(String sn)
	{
		mSerialNumber = sn;
	}
	
	/**
	 * Returns the serial number of the DaqDevice.
	 * @return Returns the serial number of the DaqDevice.
	 */
	public String getSerialNumber()
	{
		return mSerialNumber;
	}
	
	void setFirmwareVersion(FirmwareModule module, float ver)
	{
		FirmwareInfo fwInfo = new FirmwareInfo();
		
		fwInfo.module = module;
		fwInfo.version = ver;
		
		mFirmwareInfoList.add(fwInfo);
	}
	
	/**
	 * Returns the version of the firmware for the module in the DAQ device.
	 * @param module Module for which to return the version.
	 * @return Returns the version of the firmware for the module.
	 */
	public float getFirmwareVersion(FirmwareModule module)
	{
		// Stays 0.0 when no entry matches the module. The loop does not stop at the first match,
		// so when a module was set more than once, the last one added is returned.
		float fwVer = 0.0f;
		
		// search for a match
		for ( FirmwareInfo fwInfo : mFirmwareInfoList)
		{
			if(fwInfo.module == module)
			{
				fwVer = fwInfo.version;
			}
		}
		
		return fwVer;
	}
	
	void setFpgaVersion(float ver)
	{
		mFpgaVer = ver;
	}
	
	/**
	 * Returns the version of the Field Programmable Gate Array.
	 * @return Returns the version of the Field Programmable Gate Array.
	 */
	public float getFpgaVersion()
	{
		return mFpgaVer;
	}
	/**
	 * Creates and returns a PowerConfig object.
	 * @return Returns a PowerConfig object
	 */
	public PowerConfig getPowerConfig()
	{
		// Each call builds a new PowerConfig around the same device.
		return new PowerConfig(mDaqDevice);
	}
	
	/**
	 * Creates and returns a BthConfig object.
	 * @return Returns a BthConfig object
	 */
	public BthConfig getBthConfig()
	{
		return new BthConfig(mDaqDevice);
	}
	
	/**
	 * Creates and returns a UsbConfig object.
	 * @return Returns a UsbConfig object
	 */
	public UsbConfig getUsbConfig()
	{
		UsbConfig usbConfig = null;
		
		// Returns null unless the device is a UsbDaqDevice, so callers must check the result.
		if(mDaqDevice instanceof UsbDaqDevice)
			usbConfig = new UsbConfig(mDaqDevice);
		
		return usbConfig;
	}
	
	/**
	 * Creates and returns a NetConfig object.
	 * @return Returns a NetConfig object
	 */
	public NetConfig getNetConfig()
	{
		NetConfig netConfig = null;
		
		// Returns null unless the device is a NetDaqDevice.
		if(mDaqDevice instanceof NetDaqDevice)
			netConfig = new NetConfig(mDaqDevice);
		
		return netConfig;
	}
	
	class FirmwareInfo
	{
		public FirmwareModule module;
		public float version;
	}
}
