/*
 * Analog output of the USB-1208HS (2 or 4 channels, 12 bits, ±10 V), and the output scan shared
 * with the other devices whose modules extend this one. A single write goes as on Ao_Usb20x. A
 * scan clears the output FIFO, arms a UsbTransferOut with the caller's data, then starts the
 * device's pacer; a status timer ends the scan when the device reports it done, or stops it on an
 * underrun.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Timer;

class Ao_Usb1208hs extends Ao_Usb20x
{
	/** Largest pacer period that fits the 32-bit field at offset 4 of the scan configuration. */
	private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL;
	// The analog input codes of these devices run from 0x10 to 0x16; the output codes follow.
	private static final int CMD_AOUT = 0x18;
	private static final int CMD_AOUTSCAN_START = 0x1A;
	private static final int CMD_AOUTSTOP = 0x1B;
	private static final int CMD_AOUTSCAN_CLEARFIFO = 0x1C;
	/** Status word bits, next to the input scan's running (0x02) and overrun (0x04) bits. */
	private static final int AOSCANRUNNING_BITMASK = 0x0008;
	private static final int UNDERRUN_BITMASK = 0x0010;
	/** Option bit of the scan configuration: the pacer takes its clock from outside. */
	private static final byte OPT_EXTCLOCK = 0x01;

	private ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;
	private UsbTransferOut mTransferOut;
	private Timer mStatusTimer;

	Ao_Usb1208hs(UsbDaqDevice daqDevice, int numChans)
	{
		// After the 16 input coefficients at 0x4000.
		this(daqDevice, numChans, 12, Range.BIP10VOLTS, 0x4100);
	}

	/** For the devices that share this scan: their resolution, range and coefficient address. */
	Ao_Usb1208hs(UsbDaqDevice daqDevice, int numChans, int resolution, Range range, int calCoefsStartAddr)
	{
		super(daqDevice, numChans, resolution, range, CMD_AOUT);

		hasPacer(true);
		setMinScanRate(daqDev().getClockFreq() / (double) MAX_PACER_PERIOD);
		setMaxScanRate(1000000);
		setMaxThroughput(1000000);
		setScanOptions(EnumSet.of(AoScanOption.CONTINUOUS, AoScanOption.EXTCLOCK, AoScanOption.NOCALIBRATEDATA));
		setSampleSize(2);
		setCalCoefsStartAddr(calCoefsStartAddr);
	}

	/**
	 * Scans need the FPGA on the devices that have one; devices without one override this.
	 */
	void checkFpga() throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		if (!daqDev().isFpgaLoaded(errInfo))
		{
			if (errInfo == ErrorInfo.NOERROR)
				errInfo = ErrorInfo.NOFPGA;
			throw new ULException(getAppContext(), errInfo);
		}
	}

	@Override
	synchronized double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
			EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException
	{
		// Scans depend on the USB transfer thread, as input scans do.
		if ((daqDev().mTransferThread == null) || !daqDev().mTransferThread.isAlive())
			throw new ULException(getAppContext(), ErrorInfo.USBTRANSFERTHREADNOTALIVE);

		check_AOutScan_Args(lowChan, highChan, range, samplesPerChan, rate, options, unit, data);

		checkFpga();

		int chanCount = highChan - lowChan + 1;
		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, range, options, unit);
		ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);

		// The FIFO is cleared before the data is queued, so only this scan's samples are sent.
		ErrorInfo errInfo = daqDev().send(CMD_AOUTSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

		if (errInfo == ErrorInfo.NOERROR)
		{
			mTransferErrInfo = ErrorInfo.NOERROR;
			// A fresh transfer per scan: stopBackground closes the requests of the last one.
			mTransferOut = new UsbTransferOut(daqDev());
			mTransferOut.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options,
					calCoefs, unit, data);
			// The first requests are queued before the start, so the FIFO holds data when the
			// pacer begins.
			mTransferOut.initializeTransfers(stageSize);
			errInfo = daqDev().send(CMD_AOUTSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		}

		if (errInfo == ErrorInfo.NOERROR)
		{
			setScanState(1);
			startStatusTimer();
		}
		else
		{
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		return actualScanRate();
	}

	/**
	 * About 10 ms of data per request, rounded up to whole bulk-out packets, no more than the
	 * whole buffer (rounded down to packets), and kept between one packet and 16384 bytes.
	 */
	int calcStageSize(double rate, int chanCount, int samplesPerChan)
	{
		int minStageSize = daqDev().getBulkOutEndpoint().getMaxPacketSize();
		double aggRate = chanCount * rate * getSampleSize();
		long bufferBytesCount = (long) chanCount * samplesPerChan * getSampleSize();

		int stageSize = (int) (aggRate * 0.01);

		if ((stageSize % minStageSize) != 0)
			stageSize = stageSize + minStageSize - (stageSize % minStageSize);

		if (stageSize > bufferBytesCount)
			stageSize = (int) (bufferBytesCount - (bufferBytesCount % minStageSize));

		if (stageSize < minStageSize)
			stageSize = minStageSize;

		if (stageSize > 16384)
			stageSize = 16384;

		return stageSize;
	}

	/**
	 * Little-endian, 10 bytes: scan count at offset 0 (0 for a continuous scan), pacer period at
	 * 4, channel mask at 8 and option bits at 9. The pacer ticks once per scan, updating every
	 * channel of the mask.
	 */
	ByteBuffer scanConfigArray(int lowChan, int highChan, int samplesPerChan, double rate, EnumSet<AoScanOption> options)
	{
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

		int scanCount = options.contains(AoScanOption.CONTINUOUS) ? 0 : samplesPerChan;
		long period = calcPacerPeriod(rate, options);
		byte channelMask = 0;
		byte optionCode = 0;

		for (int chan = lowChan; chan <= highChan; chan++)
			channelMask = (byte) (channelMask | (1 << chan));

		if (options.contains(AoScanOption.EXTCLOCK))
			optionCode |= OPT_EXTCLOCK;

		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, (int) period);
		scanCfg.put(8, channelMask);
		scanCfg.put(9, optionCode);

		return scanCfg;
	}

	/**
	 * The device counts period + 1 clock ticks, so the period is clock / rate - 1 and the actual
	 * rate is clock / (period + 1). With an external clock the period is 0 and the rate is kept.
	 */
	long calcPacerPeriod(double rate, EnumSet<AoScanOption> options)
	{
		long period = 0;

		if (!options.contains(AoScanOption.EXTCLOCK))
		{
			double clockFreq = daqDev().getClockFreq();
			period = (long) (clockFreq / rate);

			if (period > 0)
				period = period - 1;

			if (period > MAX_PACER_PERIOD)
				period = MAX_PACER_PERIOD;

			setActualScanRate(clockFreq / (1 + period));
		}
		else
		{
			setActualScanRate(rate);
		}

		return period;
	}

	void startStatusTimer()
	{
		mStatusTimer = new Timer();
		// The first check runs 100 ms after start, then every 100 ms.
		mStatusTimer.scheduleAtFixedRate(new StatusTimerTask(this, ScanDirection.OUTPUT), 100, 100);
	}

	/**
	 * Called by the status timer. Every other call (a request completion in between skips one)
	 * reads the status word: an underrun stops the scan with UNDERRUN; a finite scan whose
	 * requests have all returned and that the device no longer reports running is ended.
	 */
	@Override
	ErrorInfo checkScanStatus(ScanDirection direction)
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		UsbTransferOut transferOut = mTransferOut;

		if (transferOut == null || getScanState() != 1)
			return errInfo;

		if (transferOut.RetrieveScanStatus())
		{
			ByteBuffer buf = DaqDevice.createByteBuffer(2);
			boolean scanDone = false;

			errInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);

			if (errInfo == ErrorInfo.NOERROR)
			{
				int status = buf.getShort(0);

				if ((status & UNDERRUN_BITMASK) == UNDERRUN_BITMASK)
					errInfo = ErrorInfo.UNDERRUN;
				else if ((status & AOSCANRUNNING_BITMASK) == 0 && !transferOut.recycleMode()
						&& transferOut.getNumberOfRequestsPending() <= 0)
					scanDone = true;
			}

			if (errInfo != ErrorInfo.NOERROR || scanDone)
			{
				DaqEventType eventType = scanDone ? DaqEventType.ON_END_OF_AO_SCAN : DaqEventType.ON_AO_SCAN_ERROR;
				Event_Module event = daqDev().getEventModule();

				if (event.getEnabledEvents().contains(eventType))
					event.setCurrentEventAndData(eventType, transferOut.getTotalSamplePerChanTransfered() & 0x7fff_ffff, errInfo);

				synchronized (this)
				{
					try
					{
						stopBackground();
					}
					catch (ULException e)
					{
						// the scan's own error is the one kept
					}

					mTransferErrInfo = errInfo;
				}
			}
		}
		else
		{
			transferOut.RetrieveScanStatus(true);
		}

		return errInfo;
	}

	@Override
	Status getStatus() throws ULException
	{
		synchronized (this)
		{
			Status status;

			if (mTransferOut != null)
			{
				status = mTransferOut.getStatus();
				status.errorInfo = mTransferErrInfo;
			}
			else
			{
				status = new Status();
				status.currentStatus = 0;
				status.currentCount = 0;
				status.currentIndex = -1;
				status.errorInfo = ErrorInfo.NOERROR;
			}

			return status;
		}
	}

	/**
	 * Stops resubmission first, then tells the device to stop, then cancels and closes the
	 * requests still queued. The scan state is cleared either way; a failed stop command is
	 * thrown after that.
	 */
	@Override
	void stopBackground() throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		if (mStatusTimer != null)
			mStatusTimer.cancel();

		if (mTransferOut != null)
		{
			mTransferOut.Stop();
			errInfo = daqDev().send(CMD_AOUTSTOP, 0, 0, null, 0, 1000);
			mTransferOut.CancelAndCloseRequests();
		}

		setScanState(0);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
