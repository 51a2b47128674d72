package com.ixronix.ul;

import java.util.TimerTask;

class StatusTimerTask extends TimerTask {
	private IO_Module mIOModule; 
	/** Null when built without one; IO_Module.checkScanStatus(ScanDirection) then falls back to checkScanStatus(). */
	private ScanDirection mDirection;

	StatusTimerTask(IO_Module ioModule){
		mIOModule = ioModule;
	}

	StatusTimerTask(IO_Module ioModule, ScanDirection direction){
		mIOModule = ioModule;
		mDirection = direction;
	}
	
	/**
	 * The returned status is discarded; the call is made only for what checkScanStatus does
	 * itself.
	 */
	public void run() {
		mIOModule.checkScanStatus(mDirection);    
	}
}
