package com.ixronix.ul;

/**
 * The counter part of a device. A device class creates one per-device module (for example
 * Cio_Usb1208hs) with the number of counters it has; the module builds the public CioDevice that
 * hands the application's calls back to it.
 */
abstract class Cio_Module extends IO_Module
{
	private CioDevice mDev;
	private int mNumCtrs = 0;

	Cio_Module(DaqDevice daqDevice, int numCtrs)
	{
		super(daqDevice);
		mNumCtrs = numCtrs;

		mDev = new CioDevice(this);
	}

	CioDevice getDev() { return mDev; }

	int getNumCtrs()
	{
		return mNumCtrs;
	}

	/**
	 * Counter modules run no scans; DaqDevice.terminateScans only calls this for a scan state of 1,
	 * which these modules never set.
	 */
	void stopBackground() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	abstract long cIn(int counterNum) throws ULException;

	abstract void cLoad(int counterNum, long value) throws ULException;

	/**
	 * Counters are numbered from 0, so a device with two counters takes 0 and 1.
	 */
	void check_CounterNum_Args(int counterNum) throws ULException
	{
		if(counterNum < 0 || counterNum >= getNumCtrs())
		{
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNTER);
		}
	}
}
