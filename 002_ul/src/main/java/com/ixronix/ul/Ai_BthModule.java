package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shared analog-input logic for Bluetooth devices: calibration loading from the device's CAL
 * memory, the scan status kept by the scan thread, and stopping a scan.
 */
abstract class Ai_BthModule extends Ai_Module {
	/** A coefficient is two little-endian floats, slope then offset. */
	static final int CAL_COEF_SIZE = 8;
	/**
	 * The calibration date is six bytes: year offset from 2000, month, day, hours, minutes,
	 * seconds.
	 */
	private static final int CAL_DATE_SIZE = 6;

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

	@Override
	Date getCalDate() throws ULException {
		int calDateAddr = getCalDateAddr();
		if (calDateAddr == -1)
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);

		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());
		calDateBuffer.rewind();

		int year = calDateBuffer.get() & 0xff;
		int month = calDateBuffer.get();
		int day = calDateBuffer.get();
		int hours = calDateBuffer.get();
		int minutes = calDateBuffer.get();
		int seconds = calDateBuffer.get();

		if (Utility.isCalDateValid(2000 + year, month, day, hours, minutes, seconds) == false)
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);

		Date calDate = new Date(year + 100, month - 1, day, hours, minutes, seconds);
		return calDate;
	}
}
