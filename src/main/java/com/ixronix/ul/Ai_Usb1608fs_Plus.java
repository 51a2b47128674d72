/*
 * Drives the analog-input side of an eight-channel, 16-bit USB data-acquisition device by turning
 * library calls into vendor command codes. The constructor records capability limits that the base
 * module checks against. Single reads query one sample at a time. A scan programs per-channel
 * ranges, builds a 10-byte scan configuration, clears the FIFO, prepares the bulk-in transfer and
 * then starts the device. The trigger mode, pacer-output flag and channel queue are held in fields
 * and are only read when the next scan configuration is built. Stopping a scan halts transfers and
 * the device, then drains any bulk requests still pending.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus extends Ai_UsbModule
{
	private static final String TAG = "UL->" + Ai_Usb1608fs_Plus.class.getSimpleName();
	private static final int FIFO_SIZE = 32768;
	private static final long MAX_PACER_PERIOD = 0x00000000FFFFFFFFL;
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x11;
	private static final int CMD_AINSTOP = 0x12;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_AIN_BULK_FLUSH = 0x16;
	private static final byte TRIG_EDGE_RISING = 0x01;
	private static final byte TRIG_EDGE_FALLING = 0x02;
	private static final byte TRIG_LEVEL_HIGH = 0x03;
	private static final byte TRIG_LEVEL_LOW = 0x04;
	private static final int OVERRUN_BITMASK = 0x04;
	private static final int SCANRUNNING_BITMASK = 0x02;
	private byte mTrigMode;
	private boolean mEnableInternalPacerOutput;

	Ai_Usb1608fs_Plus(UsbDaqDevice usbDaqDevice)
	{
		super(usbDaqDevice);

		// Lowest rate reachable with the longest 32-bit pacer period, in samples per second.
		double minRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;

		EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
    AiScanOption.CONTINUOUS,
    AiScanOption.EXTTRIGGER,
    AiScanOption.EXTCLOCK,
    AiScanOption.BLOCKIO,
    AiScanOption.SINGLEIO,
    AiScanOption.BLOCKIO,
    AiScanOption.NOCALIBRATEDATA);
		setScanOptions(scanOptions);
		hasPacer(true);
		setTotalNumChans(8);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		addChanType(0,7,AiChanType.VOLTAGE);
		setResolution(16);
		setMinScanRate(minRate);
		setMaxScanRate(100000.0);
		setMaxThroughput(400000.0);
		setMaxBurstRate(100000.0);
		setMaxBurstThroughput(800000.0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(AiUnit.VOLTS,AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
		setCalCoefsStartAddr(0);
		setCalDateAddr(512);
		setCalCoefCount(64);
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);
		mEnableInternalPacerOutput = false;
  	}

	/**
	 * Loads calibration coefficients and selects a rising-edge trigger as the default; any failure
	 * is only printed, so construction still finishes.
	 */
	void initialize()
	{
		try
		{
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
		}
		catch (ULException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Checks the arguments, then queries one sample with a 1000 ms timeout. The two returned bytes
	 * are masked to an unsigned value from 0 to 65535 before calibration and unit conversion.
	 */
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		long rawData;
		double data = 0.0;
		check_AIn_Args(channel, chanMode, range, unit);
		int rangeCode = mapRangeCode(range);
		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
		errInfo = daqDev().query(CMD_AIN, channel, rangeCode, aiDataBuf.array(), aiDataBuf.limit(), 1000);
		if(errInfo == ErrorInfo.NOERROR)
		{
			rawData = (long)aiDataBuf.getShort() & 0xFFFFL;
			data = calData(channel, chanMode, range, rawData, unit);
		}
		else
			throw new ULException(getAppContext(), errInfo);
		return data;
	}

	/**
	 * Order matters: the transfer mode is set before the stage size and option code depend on it.
	 * Building the config also sets the actual scan rate returned at the end. The transfer must be
	 * initialized before the start command so incoming data has a destination. On any error the
	 * background scan is stopped before throwing.
	 */
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate,
			EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		setTransferMode(options, rate);
	    // With a queue loaded, its length sets the channel count and lowChan/highChan only feed
	    // the range checks.
	    int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
	    int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);
		aInConfig(lowChan, highChan, range);
		ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);
        LongRef pipeStatus = new LongRef();
        errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
        // Clear AIn FIFO
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

		if(errInfo == ErrorInfo.NOERROR)
		{
			mTransferErrInfo = ErrorInfo.NOERROR;
			daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(),
					options, getTransferMode(), calCoefs, unit, data);
			daqDev().mTransferIn.initializeTransfers(stageSize);
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		}
		if(errInfo == ErrorInfo.NOERROR)
		{
			setScanState(1);
	   		startStatusTimer();
			return actualScanRate();
		}
		else
		{
	   		stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}
   	}

    /**
     * Layout of the 10 bytes: sample count at offset 0, pacer period at 4, channel mask at 8,
     * option code at 9. A continuous scan sends a count of 0.
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints, double rate, EnumSet<AiScanOption> options)
    {
        int scanCount;
        byte channelMask;
        int chanCount;
        byte optionCode;
        long period;

        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

        scanCount = numPoints;
        channelMask = getChannelMask(lowChan, highChan);
        chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
        period = calcPacerPeriod(rate, options);
        optionCode = getOptionsCode(options);
		if (options.contains(AiScanOption.CONTINUOUS))
			scanCount = 0;

		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, (int)period);
		scanCfg.put(8, channelMask);
		scanCfg.put(9, optionCode);
		return scanCfg;
	}

    /**
     * With no queue, the mask covers lowChan to highChan, so 2 to 4 sets bits 2, 3 and 4, giving
     * 0x1C. With a queue, each queued channel sets its own bit.
     */
    byte getChannelMask(int lowChan, int highChan)
    {
        // channelMask = bitfield of channels used, LSB=>channel0, etc
    	byte chanMask = 0;
		if(!queueEnabled())
		{
			for (int chan = lowChan; chan <= highChan; ++chan)
				chanMask |= (byte)(1<<chan);
    		return chanMask;
		}

        for(int i = 0; i < queueLength(); ++i)
        	chanMask |= (1<<mAQueue.get(i).channel);

        return chanMask;
	}

	/**
	 * Converts a rate to pacer ticks as clockFreq/rate minus one, clamped to 32 bits. For a 1000
	 * Hz clock and a 300 Hz request, the ticks are 3, the period is 2 and the actual rate is
	 * 1000/3, about 333.3 Hz. With an external clock the period is 0 and the requested rate is
	 * reported unchanged.
	 */
	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options)
	{
		// pacerPeriod = (in ticks)
		long period = 0;
    	if(!options.contains(AiScanOption.EXTCLOCK))
    	{
			double clockFreq = daqDev().getClockFreq();
			period = (long)(clockFreq / rate);
			if(period > 0)
				period -= 1;
			if(period > MAX_PACER_PERIOD)
				period = MAX_PACER_PERIOD;
			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
    	}
    	else
    	{
    		period = 0;
    		setActualScanRate(rate);
    	}
		return period;
	}

	/**
	 * Sends one range-code byte per channel, eight in all, indexed by channel number. Channels not
	 * in the scan keep 0, which is the same code mapRangeCode gives BIP10VOLTS.
	 */
	void aInConfig(int lowChan, int highChan, Range range) throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		byte[] aiCfg = new byte[8];

		for(int i = 0; i < aiCfg.length; ++i)
			aiCfg[i] = 0;
		if(!queueEnabled())
		{
			int rangeCode = mapRangeCode(range);
			for(int chan = lowChan; chan <= highChan; ++chan)
				aiCfg[chan] = (byte)rangeCode;
		}
		else
		{
			for(int i = 0; i < mAQueue.size(); ++i)
			{
				int chan =  mAQueue.get(i).channel;
				int rangeCode = mapRangeCode(mAQueue.get(i).range);
				aiCfg[chan] = (byte)rangeCode;
			}
		}
		errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

    /**
     * Bit 0 is clear for BLOCKIO and set otherwise. Bit 1 enables pacer output. The trigger mode
     * shifted left by two sits above these only for an external-trigger scan; a falling edge
     * (0x02) becomes 0x08.
     */
    private byte getOptionsCode(EnumSet<AiScanOption> options)
    {
    	byte optCode = (byte)((mTransferMode == TransferMode.BLOCKIO) ? 0x00 : 0x01);
    	optCode |= mEnableInternalPacerOutput ? 0x02 : 0x00;

    	if(options.contains(AiScanOption.EXTTRIGGER))
    	{
			optCode |= (mTrigMode << 2);
    	}
    	// Casting the result back to a byte keeps only bit 7 of this mask set.
    	optCode |= 0xFFFFFF80;
        return optCode;
    }


	/**
	 * A null or empty array clears the queue. Entries are collected in a temporary list and
	 * assigned only after every check passes, so a rejected queue leaves the previous one in
	 * place. Channels must share one mode, lie within that mode's channel count and rise strictly.
	 */
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
	{
		if(queue == null || queue.length == 0)
		{
			mAQueue = null;
			return;
		}

		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
		AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
		EnumSet<AiChanMode> supportedChanModes = getChanModes();
		int rangeCode = 0;

		for(int i = 0; i < queue.length; ++i )
		{
			if (queue[i] == null)
	        	throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			if(queue[i].mode == null || !supportedChanModes.contains(queue[i].mode))
	        	throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			if(queue.length > getMaxQueueLength(queue[i].mode))
	        	throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			if (chanMode != queue[i].mode)
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
			if(queue[i].channel >= getNumChans(chanMode))
	        	throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			if(i > 0)
			{
				if(queue[i].channel <= queue[i-1].channel)
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}
			// check range codes
			rangeCode = mapRangeCode(queue[i].range);
			tempAQueue.add(queue[i]);
		}
		// Load the queue
		mAQueue = tempAQueue;
	}

	/**
	 * Only the four bipolar ranges added by addSupportedRanges are accepted; anything else raises
	 * BADRANGE.
	 */
	private int mapRangeCode(Range range) throws ULException
	{
		int rangeCode;
		switch (range)
		{
			case BIP10VOLTS:
				rangeCode = 0x00;
				break;
			case BIP5VOLTS:
				rangeCode = 0x01;
				break;
			case BIP2VOLTS:
				rangeCode = 0x03;
				break;
			case BIP1VOLTS:
				rangeCode = 0x05;
				break;
			default:
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		return rangeCode;
	}

	/**
	 * Coefficients are grouped by gain index and then by channel. With eight channels, BIP2VOLTS
	 * on channel 3 gives 8 × 3 + 3 = 27.
	 */
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)		throws ULException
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
		return getNumChans(chanMode) * gainIndex + channel;
	}


    /**
     * Only the trigger type and retrigger count are stored; the type is mapped to the device's
     * edge or level code used in getOptionsCode. Counts above the int maximum are rejected so that
     * the narrowing cast cannot wrap.
     */
    synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold,
    		double highThreshold, ThresholdUnit unit, long retriggerCount) throws ULException
    {
        if(type == null)
        	throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		switch (type)
		{
			case TRIG_HIGH:
				mTrigMode = TRIG_LEVEL_HIGH;
				break;
			case TRIG_LOW:
				mTrigMode = TRIG_LEVEL_LOW;
				break;
			case TRIG_POS_EDGE:
				mTrigMode = TRIG_EDGE_RISING;
				break;
			case TRIG_NEG_EDGE:
				mTrigMode = TRIG_EDGE_FALLING;
				break;
			default:
				throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		}
		if(retriggerCount > 0x7FFFFFFF)
        	throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		mRetrigCount = (int)retriggerCount;
    }

	void addSupportedRanges()
	{
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP10VOLTS);
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP5VOLTS);
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP2VOLTS);
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP1VOLTS);
	}

	/**
	 * The flag is only read when the next scan configuration is built, so changing it during a
	 * running scan has no effect on that scan.
	 */
	public void enableInternalPacerOutput(boolean enableOutput)	throws ULException
	{
		mEnableInternalPacerOutput = enableOutput;
	}

	public boolean isInternalPacerOutputEnabled() throws ULException
	{
		return mEnableInternalPacerOutput;
	}

	/**
	 * Status polling and transfers are stopped before the device stop command. The 50 ms pause
	 * gives in-flight requests time to complete. Any stop or flush error is thrown only after the
	 * base cleanup has run.
	 */
	void stopBackground() throws ULException
	{
		if(mStatusTimer != null)
        	mStatusTimer.cancel();
		// Stop IO first
        daqDev().mTransferIn.stopTransfer();
		// Stop the scan on the device
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
		// Requests still outstanding after the pause are drained with a bulk flush.
		if(numOFRequestsPending > 0)
			 errInfo = aInBulkFlush();
		super.stopBackground();
		if(errInfo != ErrorInfo.NOERROR)
			 throw new ULException(getAppContext(), errInfo);
	}

    /**
     * Completes outstanding bulk-in requests by running a short single-channel scan whose sample
     * count equals the number of pending requests. The queue is detached so the config falls back
     * to a channel-0 mask. The loop spins until every request completes, then stops the device and
     * restores the queue.
     */
    ErrorInfo consumePendingRequests()
    {
    	Log.d(TAG, "ConsumePendingRequests<-----");
    	daqDev().mTransferIn.stopResubmission();
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		ArrayList<AQueueElement> tempAQueue = mAQueue;
		mAQueue = null;
		double rate = 50000.0;
		if(rate > getMaxScanRate())      /* Cap it to max device limit */
    		rate = getMaxScanRate();
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
		setTransferMode(options, rate);
		int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, "Scan Count:" + numPoints);
		ByteBuffer scanCfg = scanConfigArray(0, 0, numPoints, rate, options);
		// Start the scan
		errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		if(errInfo != ErrorInfo.NOERROR)
		{
			Log.d(TAG, "Unable to start scan !!!!");
            mAQueue = tempAQueue;
            return errInfo;
		}
		while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
	    	Thread.yield();
		// Stop the scan
		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		// Reload the queue
		mAQueue = tempAQueue;
		tempAQueue = null;
		Log.d(TAG, "ConsumePendingRequests----->");
		return errInfo;
    }

    /**
     * Resubmission is stopped first so completed requests are not reissued. The device is told how
     * many requests remain and, if that succeeds, the loop spins until the pending count reaches
     * zero; the flush result is returned rather than thrown.
     */
    ErrorInfo aInBulkFlush()
    {
    	Log.d(TAG, "aInBulkFlush<-----");
    	daqDev().mTransferIn.stopResubmission();
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		int  numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, "Num Requests pending:" + numRequests);
		errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);
		while(errInfo == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
	    	Thread.yield();
		Log.d(TAG, "aInBulkFlush----->");
		return errInfo;
    }

}
