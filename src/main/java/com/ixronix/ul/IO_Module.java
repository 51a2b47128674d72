/*
 * Base class for a device's I/O modules: it holds the owning DaqDevice, the module's scan state
 * and actual scan rate, and supplies empty hooks that subclasses override.
 */
package com.ixronix.ul;

import android.content.Context;

class IO_Module {
	protected DaqDevice mDaqDevice = null;
	private double  mActualScanRate = 0;
	private int mScanState = 0;
	
	IO_Module(DaqDevice daqDevice){
		mDaqDevice = daqDevice;
	}
	
	void initialize(){}
	
	void restore(){}
	
	Context getAppContext(){
		return mDaqDevice.getAppContext();
	}
	
	void setScanState(int state){
		mScanState = state;
	}
	
	int getScanState(){
		return mScanState;
	}
	/**
	 * By default a module reports BADDEVICETYPE; the directional overload falls back here unless
	 * overridden, which StatusTimerTask relies on when its direction is null.
	 */
	ErrorInfo checkScanStatus(){
		return ErrorInfo.BADDEVICETYPE;
	}

	ErrorInfo checkScanStatus(ScanDirection direction){
		return checkScanStatus();
	}

	/** Called after the device's settings change; modules that cache settings read them again. */
	void reconfigure(){}

	DaqDevice daqDev(){
		return mDaqDevice;
	}
	
	void setActualScanRate(double rate){
		mActualScanRate = rate;
	}
	
	double actualScanRate(){
		return mActualScanRate;
	}
}
