package com.ixronix.ul;

/**
 * Shared analog-input logic for Bluetooth devices: the scan status kept by the scan thread, and
 * stopping a scan. Calibration is loaded from the device's CAL memory by Ai_Module.
 */
abstract class Ai_BthModule extends Ai_Module {
	private static final byte CMD_AINSTOP = 0x12;

	/** The thread of the running or last scan; null before the first scan. */
	protected Ai_BthScanThread mAInScanThread = null;

	Ai_BthModule(BthDaqDevice daqDev) {
		super(daqDev);
	}

	@Override
	BthDaqDevice daqDev() {
		return (BthDaqDevice) mDaqDevice;
	}

	@Override
	public Status getStatus() throws ULException {
		if (mAInScanThread != null)
			return mAInScanThread.getStatus();

		Status status = new Status();
		status.currentStatus = 0;
		status.currentCount = 0;
		status.currentIndex = -1;
		status.errorInfo = ErrorInfo.NOERROR;
		return status;
	}

	/**
	 * Stops the device's scan, then the scan thread. The thread is stopped even when the stop
	 * command fails, and the command's error is thrown afterwards.
	 */
	@Override
	void stopBackground() throws ULException {
		ErrorInfo errInfo = daqDev().query_async(CMD_AINSTOP, null, null, null, BthDaqDevice.DEFAULT_IO_TO, (byte) 0);
		if (mAInScanThread != null)
			mAInScanThread.stopTransfer();
		setScanState(0);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

}
