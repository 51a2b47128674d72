package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Shared analog-input logic for Bluetooth devices: calibration loading from the device's CAL
 * memory, the scan status kept by the scan thread, and stopping a scan.
 */
abstract class Ai_BthModule extends Ai_Module {
	/** A coefficient is two little-endian floats, slope then offset. */
	static final int CAL_COEF_SIZE = 8;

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

	/**
	 * Reads getCalCoefCount() slope/offset float pairs from CAL memory into mCalCoefs, in
	 * coefficient index order.
	 */
	@Override
	void loadAdcCoefficients() throws ULException {
		// can't load coefficients while scanning...
		if (getScanState() != 0)
			return;

		if (mCalCoefs == null)
			mCalCoefs = new ArrayList<CalCoef>();
		else
			mCalCoefs.clear();

		int calBlockSize = getCalCoefCount() * CAL_COEF_SIZE;
		ByteBuffer buffer = DaqDevice.createByteBuffer(calBlockSize);

		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), buffer, calBlockSize);
		buffer.rewind();

		for (int i = 0; i < getCalCoefCount(); i++) {
			CalCoef calCoef = new CalCoef();
			calCoef.slope = buffer.getFloat();
			calCoef.offset = buffer.getFloat();
			mCalCoefs.add(calCoef);
		}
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
