package com.ixronix.ul;

import java.util.TimerTask;

class StatusTimerTask extends TimerTask {
	private IO_Module mIOModule; 

	StatusTimerTask(IO_Module ioModule){
		mIOModule = ioModule;
	}
	
	/**
	 * The returned status is discarded; the call is made only for what checkScanStatus does
	 * itself.
	 */
	public void run() {
		mIOModule.checkScanStatus();    
	}
}
