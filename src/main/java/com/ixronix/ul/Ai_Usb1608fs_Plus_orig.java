/*
 * Analog input module for an eight-channel USB DAQ device that reads single samples and runs paced
 * background scans through the device's firmware commands. The constructor records the input
 * limits, and initialize loads the calibration coefficients that calData and the scan transfer
 * use. A scan sends the per-channel gain codes, builds a 10-byte scan configuration, clears the
 * FIFO, sets up daqDev().mTransferIn and then starts the scan without waiting for an
 * acknowledgement. stopBackground halts transfers and the scan, waits while the status reads 2,
 * and uses dummyScan to complete any read requests still pending before the base class finishes
 * stopping.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus_orig extends Ai_UsbModule
{
	private static final int FIFO_SIZE = 12288;

	// constructor
	Ai_Usb1608fs_Plus_orig(UsbDaqDevice daqDev)
	{
		super(daqDev);

		hasPacer(true);
		setTotalNumChans(8);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		setMaxScanRate(100000.0);
		setMaxThroughput(400000.0);
		setMaxBurstRate(100000.0);
		setMaxBurstThroughput(800000.0);
		setFifoSize(FIFO_SIZE);
		// Two bytes per sample, matching the 2-byte buffer that aIn reads each result into.
		setSampleSize(2);  
		// Covers every index getCalCoefIndex can return: the largest is gain index 5 times 8
		// channels plus channel 7, which is 47.
		setCalCoefCount(64);
		setCalCoefsStartAddr(0x0);
		setOverrunBitMask(OVERRUN_BITMASK);
	}

	@Override
	void initialize()
	{
		// A load failure is only printed, so initialize returns normally even with coefficients
		// missing.
		try
		{
			// cal coefs
			loadAdcCoefficients();
		}
		catch (ULException e)
		{
			e.printStackTrace();
		}
	}

	// input firmware commands
	private static final int CMD_AIN      = 0x10; // code for analog in

	private static final int CMD_AINSCAN_START       = 0x11;	// start scan
	private static final int CMD_AINSTOP     = 0x12;	// stop scan
	private static final int CMD_AINCONFIG = 0x14; // code for configuring channel/gains
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;	// clear fifo buffer

	private static final int CMD_STATUS    = 0x44; // code for reading device status

	private static final int OVERRUN_BITMASK = 0x4; //bit 2

	@Override
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		double data = 0.0;

		// With 8 single-ended channels, channel must be 0 to 7.
		if (channel < 0 || channel >= getNumChans(chanMode))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		int rangeCode = mapRangeCode(range);

		if (errInfo == ErrorInfo.NOERROR)
		{
			ByteBuffer buf = DaqDevice.createByteBuffer(2);
			// Channel and range code travel as the command's two arguments, and the 2-byte reply
			// holds the raw reading, with a 1000 timeout.
			errInfo = daqDev().query(CMD_AIN, channel, rangeCode, buf.array(), buf.limit(), 1000);
			if (errInfo == ErrorInfo.NOERROR)
			{
				// The mask reads the sample as unsigned, so raw bytes 0x8000 give 32768 rather
				// than -32768.
				long rawData = buf.getShort() & 0xFFFF;
				data = calData(channel, chanMode, range, rawData, unit);
			}
		}
		return data;
	}

	@Override
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		setScanState(1);
		setTransferMode(options, rate);

		int chanCount = highChan - lowChan + 1;

		// One byte per channel is always sent; channels outside lowChan..highChan keep 0, which is
		// the BIP10VOLTS code.
		byte[] gainArray = new byte[getNumChans(chanMode)];

		// set all ranges to the gain
		for (int chan = lowChan; chan <= highChan; ++chan)
		{
			int rangeCode = mapRangeCode(range);
			gainArray[chan] = (byte)rangeCode;
		}

		// write the code for the range to the module
		errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, gainArray, gainArray.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		// now write the scan settings to the device
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

		byte chanMask = 0;
		for (int chan = lowChan; chan <= highChan; ++chan)
		{
			chanMask |= (byte)(1 << chan);
		}

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		// calcStageSize calculates the stage size
		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

		long period;
		if (!options.contains(AiScanOption.EXTCLOCK))
		{
			double clockFreq = daqDev().getClockFreq();
			// The device counts period+1 clock ticks per sample: with a 40,000,000 Hz clock and
			// rate 100,000 this gives 400, then 399 is sent, and actualrate is 40,000,000 / 400 =
			// 100,000.
			period = (long)(clockFreq / rate);
			if (period > 0)
				--period;
			// Clamped to 32 bits because the period is written with putInt.
			if (period > 0xffffffffL)
				period = 0xffffffffL;
			// update actual rate
			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
		}
		else
		{
			// external clock
			period = 0;
			// update actual rate
			setActualScanRate(rate);
		}

		// block transfer = 0, otherwise 1
		byte transferMode = (byte)(getTransferMode() == TransferMode.BLOCKIO ? 0 : 1);

		byte syncMode = 0;
		byte trigMode = 0;

		byte optionCode = (byte) (transferMode | syncMode | trigMode);

		// Config layout: bytes 0-3 samples per channel, 4-7 period, 8 channel mask, 9 option byte.
		scanCfg.putInt(0, samplesPerChan);
		scanCfg.putInt(4, (int)period);
		scanCfg.put(8, chanMask);
		scanCfg.put(9, optionCode);

		// clear fifo first
		LongRef pipeStatus = new LongRef();
		errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
		if (errInfo != ErrorInfo.NOERROR)
		{
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		// set up for background transfer
		CalCoef[] tempCalCoef = new CalCoef[chanCount];
		// One coefficient per scanned channel at this range, in scan order.
		for (int chan = lowChan; chan <= highChan; ++chan)
			tempCalCoef[chan - lowChan] = mCalCoefs.get(getCalCoefIndex(chan,chanMode,range));
		daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options, 
				getTransferMode(), tempCalCoef, unit, data);

		// initialize the transfer mechanism
		daqDev().mTransferIn.initializeTransfers(stageSize);

		// start the scan asynchronously - we do not wait for an ACK here
		errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
		{
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		return actualScanRate();
	}

	/**
	 * Runs a short internal scan on channel 0 at a fixed 50 kHz so pending read requests on the
	 * transfer complete; mAQueue is set to null for the duration and restored before either return:
	 * 0, or 1 if the start command fails.
	 */
	int dummyScan(int numPoints)
	{
		Log.d("########","dummyScan <----");
		ArrayList<AQueueElement> tempAQueue =  mAQueue;
		mAQueue = null;

		// write the scan settings to the device
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

		byte chanMask = 0;
		chanMask = 1;

		//set the freq
		double clockFreq = daqDev().getClockFreq();
		double maxRate = 50000.0;
		long period = (long)(clockFreq / maxRate);
		if (period > 0)
			--period;
		if (period > 0xffffffffL)
			period = 0xffffffffL;

		byte transferMode = 1;
		byte syncMode = 0;
		byte trigMode = 0;
		byte optionCode = (byte) (transferMode | syncMode | trigMode);

		scanCfg.putInt(0, numPoints);
		scanCfg.putInt(4, (int)period);
		scanCfg.put(8, chanMask);
		scanCfg.put(9, optionCode);

		ErrorInfo errInfo;
		//set update resubmission count to the number of read requests pending
		Log.d("before","NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());

		// clear fifo first
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

		// The point count sent is the number of pending requests, whatever numPoints was passed
		// in.
		if (numPoints != daqDev().mTransferIn.getNumberOfRequestsPending()){
			numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
			//Update the scan config
			scanCfg.putInt(0, numPoints);
			Log.d("!!!!!","numPoints = " + numPoints);
			Log.d("!!!!!","NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());
		}

		//Don't resubmit transfers during driver shutdown
		daqDev().mTransferIn.stopResubmission();

		// start the scan asynchronously - we do not wait for an ACK here
		errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
		{
			mAQueue = tempAQueue;
			return 1;
		}

		Log.d("-----","numPoints = " + numPoints);

		// Busy-waits, yielding the thread, with no timeout until every pending request has
		// completed.
		while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0){
			Thread.yield();
		}

		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

		mAQueue = tempAQueue;
		tempAQueue = null;
		Log.d("########","dummyScan --->");
		return 0;
	}

	/**
	 * Range codes 0, 1, 3 and 5 for the four bipolar ranges; any other range throws BADRANGE.
	 */
	private int mapRangeCode(Range range) throws ULException
	{
		int rangeCode;

		switch (range)
		{
		case BIP10VOLTS:
			rangeCode = 0;
			break;
		case BIP5VOLTS:
			rangeCode = 1;
			break;
		case BIP2VOLTS:
			rangeCode = 3;
			break;
		case BIP1VOLTS:
			rangeCode = 5;
			break;
		default:
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE); 
		}
		return rangeCode;
	}

	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
	{
		int gainIndex;

		switch (range)
		{
		case BIP10VOLTS:
			gainIndex = 0;
			break;
		case BIP5VOLTS:
			gainIndex = 1;
			break;
		case BIP2VOLTS:
			gainIndex = 3;
			break;
		case BIP1VOLTS:
			gainIndex = 5;
			break;
		default:
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE); 
		}

		// Coefficients are grouped by gain, then channel: BIP2VOLTS on single-ended channel 4
		// gives 3 * 8 + 4 = 28.
		return (gainIndex * getNumChans(chanMode)) + channel;
	}

	@Override
	void stopBackground() throws ULException
	{
		// Transfers stop before the device scan is told to stop.
		daqDev().mTransferIn.stopTransfer();
		ErrorInfo errInfo;
		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		Log.d("-----","NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());
		// The wait and drain below run only if read requests are still outstanding after the stop
		// command.
		if(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
		{
			try{Thread.sleep(50);}catch (InterruptedException e) { e.printStackTrace();}
			// check to see if scan is idle, wait until it goes idle

			// declare a ByteBuffer with 2 bytes
			ByteBuffer buf = DaqDevice.createByteBuffer(2);

			// read the status from the device:
			errInfo = daqDev().query(CMD_STATUS, 0, 0, buf.array(), buf.limit(), 1000);
			short status = buf.getShort();
			// Rewinding resets the position so the next getShort reads from byte 0 again.
			buf.rewind();
			Log.d("$$$$$ -> 1 ", "status = " + status);

			// a status of 2 means the scan is still running; wait for it to finish before proceeding
			if(status == 2)
			{
				// while the scan is running...
				while(status == 2 && errInfo == ErrorInfo.NOERROR)
				{
					errInfo = daqDev().query(CMD_STATUS, 0, 0, buf.array(), buf.limit(), 1000);
					status = buf.getShort();
					buf.rewind();
					Thread.yield();
				}
				//scan has halted
				try{Thread.sleep(2);}catch (InterruptedException e) { e.printStackTrace();}
			}

			if(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
			{
				Log.d("2-----","NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());
				// A nonzero dummyScan result sets errInfo to DEADDEV, thrown after the base stop.
				int e = dummyScan(daqDev().mTransferIn.getNumberOfRequestsPending());
				if(e != 0)
					errInfo = ErrorInfo.DEADDEV;
			}
		}
		// The base class stop runs last, after the device scan and pending requests have been
		// handled.
		super.stopBackground();
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

}
