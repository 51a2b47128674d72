/*
 * Implements analog input for one USB data-acquisition device. The constructor publishes its
 * capabilities to the base class: channel counts, ranges, rates, FIFO size, trigger types and
 * queue rules. The methods then turn user requests into control commands sent through daqDev(). A
 * single read sets that channel's range and then queries a two-byte sample. A scan checks the
 * FPGA, loads range codes, builds a 15-byte scan configuration, arms the bulk-in transfer object
 * and only then starts the device. Stopping cancels the status timer, stops transfers, sends the
 * stop command and flushes pending bulk requests before the base-class cleanup runs.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

@SuppressWarnings("serial")
class Ai_Usb1208hs extends Ai_UsbModule {

	private static final String TAG = "UL->" + Ai_Usb1208hs.class.getSimpleName();
	
	private static final int FIFO_SIZE = 8 * 1024;  //USB-1208HS has an 8K A/D FIFO
	/**
	 * Largest pacer period that fits the 32-bit field at offset 8 of the scan configuration. It
	 * also sets the slowest rate: with a 40 MHz clock, 40e6 / 4294967295 is about 0.0093 Hz.
	 */
	private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL;
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x12;
	private static final int CMD_AINSTOP = 0x13;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_AIN_BULK_FLUSH = 0x16;
	private static final int CMD_SETTRIG = 0x43;
	private static final int OVERRUN_BITMASK = 0x0004;
	private static final int SCANRUNNING_BITMASK = 0x0002;
	
	/**
	 * Trigger byte built by setTrigger and sent by setupTrigger. Bit 0 picks edge (1) or level
	 * (0), and bit 1 picks polarity or level sense.
	 */
	private byte mTrigCfg = 0;
	/**
	 * Mirror of the range code last accepted by the device for each of the eight ADC inputs,
	 * indexed by ADC channel number as returned by getAdcChanNum. configAIn compares against it to
	 * skip redundant configuration commands.
	 */
	private byte[] mStoredRanges;
	private byte mStoredMode;
	
	Ai_Usb1208hs(UsbDaqDevice daqDev) {

		super(daqDev);
		
		double minRate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;
		
		EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
			AiScanOption.CONTINUOUS,
			AiScanOption.EXTTRIGGER,
			AiScanOption.EXTCLOCK,
			AiScanOption.BLOCKIO,
			AiScanOption.SINGLEIO,
			AiScanOption.BURSTMODE,
			AiScanOption.NOCALIBRATEDATA,
			AiScanOption.RETRIGGER);
		
		setScanOptions(scanOptions);
		hasPacer(true);
		setTotalNumChans(8);
		setNumChans(AiChanMode.DIFFERENTIAL, 4);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		addChanType(0, 7, AiChanType.VOLTAGE);
		setResolution(13);
		setMinScanRate(minRate);
		setMaxScanRate(1000000);
		setMaxThroughput(1000000);
		setMaxBurstRate(0);
		setMaxBurstThroughput(0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
		setCalCoefsStartAddr(0x4000);
		setCalCoefCount(16);
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);
		
		// Sized by the single-ended count (8) because differential channels map onto even ADC
		// indexes within the same array.
		mStoredRanges = new byte[getNumChans(AiChanMode.SINGLE_ENDED)];
	}

	/**
	 * Order matters. Calibration coefficients are loaded first so calData can convert, the trigger
	 * gets a positive-edge default, and every channel is set to differential ±10 V, which also
	 * fills mStoredRanges. The final read's result is discarded. Failures are only printed, not
	 * propagated.
	 */
	@Override
	void initialize() {

		try {
			
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
			configAllAIns(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
			aIn(0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.COUNTS);
			
		} catch (ULException e2) {
			e2.printStackTrace();
		}
	}
	
	@Override
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit)
			throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		double data = 0.0;
		
		// Validation runs before any command, so bad arguments never reach the device.
		check_AIn_Args(channel, chanMode, range, unit);
		int rangeCode = mapRangeCode(chanMode, range);
		
		// May send a configuration command, but only when this channel's range code differs from
		// the cached one.
		configAIn(channel, chanMode, (byte) rangeCode);
		
		ByteBuffer buf = DaqDevice.createByteBuffer(2);
		// The channel number travels as the request value, with a one-second timeout, and the
		// two-byte reply lands in buf.
		errInfo = daqDev().query(CMD_AIN, channel, 0, buf.array(), buf.capacity(), 1000);
		if(errInfo == ErrorInfo.NOERROR) {
			// Keeps the low 13 bits to match the 13-bit resolution. For example, a raw 0xF0FF
			// becomes 0x10FF, which is 4351 counts.
			long rawData = buf.getShort() & 0x1fff;
			data = calData(channel, chanMode, range, rawData, unit);
		}
		else {
			throw new ULException(getAppContext(), errInfo);
		}
		return data;
	}

	@Override
	public synchronized double aInScan(int lowChan, int highChan,
		AiChanMode chanMode, Range range, int samplesPerChan, double rate,
		EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
		throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		// Scans need the FPGA. If isFpgaLoaded reports no error yet returns false, NOFPGA is
		// reported instead.
		if(!daqDev().isFpgaLoaded(errInfo)) {
		
			if(errInfo == ErrorInfo.NOERROR) {
				errInfo = ErrorInfo.NOFPGA;
			}
			throw new ULException(getAppContext(), errInfo);
		}
		
		setTransferMode(options, rate);
		
		// A loaded queue decides the channel count. Without one, a range of 2..5 gives 4 channels.
		int chanCount = queueEnabled() ? queueLength() : (highChan - lowChan + 1);  
			
		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);
		
		// Range configuration must reach the device before the scan start command, because the
		// start payload carries no range information.
		loadAInConfigs(chanMode, range, lowChan, highChan);
		
		ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);  
		LongRef pipeStatus = new LongRef();
		errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
		// The FIFO is cleared before the transfer object is armed, so stale samples are not
		// delivered into data.
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
		
		if(errInfo == ErrorInfo.NOERROR) {
			
			mTransferErrInfo = ErrorInfo.NOERROR;
			daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan,
				getSampleSize(), getResolution(), options, getTransferMode(),
				calCoefs, unit, data);
			// Bulk-in requests are prepared before CMD_AINSCAN_START, so requests exist when the
			// device begins streaming.
			daqDev().mTransferIn.initializeTransfers(stageSize);
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		}
		
		if(errInfo == ErrorInfo.NOERROR) {
			
			setScanState(1);
			startStatusTimer();
		}
		else {
			
			// Any failure while starting is rolled back through stopBackground, which also stops
			// the transfers just armed.
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}
		// This value was set by calcPacerPeriod during scanConfigArray, so it reflects the rounded
		// pacer period.
		return actualScanRate();
	}
	
	/**
	 * In queue mode, each queued channel gets its own range through configAIn, which throws on a
	 * device error. Otherwise all channels share one range.
	 */
	void loadAInConfigs(AiChanMode chanMode, Range range, int lowChan, int highChan) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		if(queueEnabled()) {
			
			for(int i = 0; i < queueLength(); i++) {
				
				int chan = mAQueue.get(i).channel;
				int rangeCode = mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
				configAIn(chan, mAQueue.get(i).mode, (byte) rangeCode);
			
				if(errInfo != ErrorInfo.NOERROR) {
					throw new ULException(getAppContext(), errInfo);
				}
			}
		}
		else {
			
			configAllAIns(chanMode, range);
		}
	}
	
	void configAllAIns(AiChanMode chanMode, Range range) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		// Payload layout: byte 0 holds the mode code, and bytes 1..8 hold the range code for ADC
		// inputs 0..7.
		byte[] aiCfg = new byte[9];
		
		aiCfg[0] = getModeCode(chanMode);
		mStoredMode = aiCfg[0];
		int rangeCode = mapRangeCode(chanMode, range);
		
		for(int ch = 0; ch < getNumChans(AiChanMode.SINGLE_ENDED); ch++) {
			
			// The cache is updated before send, so if the send fails it holds codes the device may
			// not have accepted.
			mStoredRanges[ch] = (byte) rangeCode;
			aiCfg[ch + 1] = (byte) rangeCode;
		}
		
		errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);
		if(errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}
	
	void configAIn(int chan, AiChanMode chanMode, byte gainCode) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		byte[] aiCfg = new byte[9];
		
		// Builds a full nine-byte configuration from the cached codes, changing only this
		// channel's slot. The other channels keep their ranges.
		int adcChan = getAdcChanNum(chan, chanMode);
		aiCfg[0] = getModeCode(chanMode);
		
		// The mode byte applies to every channel, so a change of mode is sent too.
		if(mStoredRanges[adcChan] != gainCode || mStoredMode != aiCfg[0]) {

			for(int ch = 0; ch < getNumChans(AiChanMode.SINGLE_ENDED); ch++) {
				aiCfg[ch + 1] = mStoredRanges[ch];
			}
		
			aiCfg[adcChan + 1] = gainCode;
			
			errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);
			if(errInfo == ErrorInfo.NOERROR) {
				// The cache is updated only after the device accepts the change, so a failed send
				// leaves it matching the device.
				mStoredRanges[adcChan] = gainCode;
				mStoredMode = aiCfg[0];
			}
			else {
				throw new ULException(getAppContext(), errInfo);
			}
		}
	}
	
	/**
	 * Differential channel n uses ADC input 2n; for example, differential channel 3 maps to index
	 * 6. Single-ended numbers pass through unchanged.
	 */
	int getAdcChanNum(int chan, AiChanMode mode) {
		
		int adcChan;
		
		if(mode == AiChanMode.SINGLE_ENDED)
			adcChan = chan;
		else
			adcChan = chan * 2;
		
		return adcChan;
	}
	
	byte getModeCode(AiChanMode mode) {
		
		byte modeCode;
		
		if(mode == AiChanMode.SINGLE_ENDED)
			modeCode = 0;
		else
			modeCode = 2;
		
		return modeCode;
	}
	
	ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints, double rate, EnumSet<AiScanOption> options) {

		// Little-endian layout, written with absolute puts: scan count at offset 0, retrigger
		// count at 4, pacer period at 8, channel mask at 12, packet size at 13 and option bits at
		// 14.
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(15);

		// NumPoints 4
		// RetCount 4
		// PacerPeriod 4
		// ChanMask 1
		// PacketSize 1
		// AiScanOptions 1

		int scanCount = numPoints;  //4 bytes
		byte channelMask = getChannelMask(lowChan, highChan);  //1 byte
		int chanCount = queueEnabled() ? queueLength() : (highChan - lowChan + 1);
		// Packet size is sent as a sample count minus one. In BLOCKIO mode it fills a bulk packet
		// of two-byte samples, so a 512-byte packet gives 255. Otherwise it holds one scan, so
		// four channels give 3.
		byte packetSize = (byte) (getTransferMode() == TransferMode.BLOCKIO ? 
				((daqDev().getBulkInEndpoint().getMaxPacketSize() / 2) - 1) : (chanCount - 1));
		// The pacer ticks once per sample, so 1000 scans/s over 4 channels needs 4000 Hz. In burst
		// mode the pacer ticks once per scan, so the per-channel rate is used as is.
		double aggRate = rate * chanCount;
		
		if(options.contains(AiScanOption.BURSTMODE))
			aggRate = rate;
		
		long period = calcPacerPeriod(aggRate, options);  //4 bytes
		byte optionCode = getOptionsCode(options);  //1 byte
		
		//4 bytes
		int retrigCount = 0;
		// Retrigger count rules: zero or negative means the whole numPoints. A finite scan caps it
		// at numPoints, so 500 with numPoints 200 gives 200. A continuous scan uses it unchanged.
		if(options.contains(AiScanOption.RETRIGGER)) {
			
			if(mRetrigCount <= 0)
				retrigCount = numPoints;
			else {
				if(!options.contains(AiScanOption.CONTINUOUS))
					retrigCount = mRetrigCount > numPoints ? numPoints : mRetrigCount;
				else
					retrigCount = mRetrigCount;
			}
		}
		
		if(options.contains(AiScanOption.CONTINUOUS))
			scanCount = 0;  //A continuous scan is indicated by num scans = 0
			
		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, retrigCount);
		// Casting to int keeps the low 32 bits, so periods up to 0xFFFFFFFF are sent with their
		// bit pattern intact.
		scanCfg.putInt(8, (int) period);
		scanCfg.put(12, channelMask);
		scanCfg.put(13, packetSize);
		scanCfg.put(14, optionCode);

		return scanCfg;
	}
	
	/**
	 * Sets one bit per scanned channel. For example, channels 2..4 give 0x1C. In queue mode the
	 * bits come from the queued channel numbers and lowChan and highChan are ignored.
	 */
	byte getChannelMask(int lowChan, int highChan) {
		
		byte chanMask = 0;
		
		if(!queueEnabled()) {
			for(int chan = lowChan; chan <= highChan; chan++) {
				chanMask = (byte) (chanMask | (1 << chan));
			}
		}
		else {
			
			for(int i = 0; i < queueLength(); i++) {
				chanMask = (byte) (chanMask | (1 << mAQueue.get(i).channel));
			}
		}
		
		return chanMask;
	}
	
	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options) {
		
		long period = 0;
		
		if(!options.contains(AiScanOption.EXTCLOCK)) {
		
			double clockFreq = daqDev().getClockFreq();
			// Divides the clock by the rate, truncates, then subtracts one because the device
			// counts period + 1 ticks. With a 40 MHz clock and 30000 Hz: 1333.33 truncates to
			// 1333, minus one is 1332, and the actual rate is 40e6 / 1333, about 30007.5 Hz.
			period = (long) (clockFreq / rate);
		
			// A rate above the clock frequency truncates to 0. That value is left as is, giving an
			// actual rate equal to the clock.
			if(period > 0) {
				period = period - 1;
			}
		
			if(period > MAX_PACER_PERIOD) {
				period = MAX_PACER_PERIOD;
			}
			
			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
		}
		else {
			period = 0;
			setActualScanRate(rate); // Make the actual scan rate match the user set rate
		}
	
		return period;
	}
	/**
	 * Drains outstanding bulk-in requests. It stops resubmission, hides the queue so
	 * scanConfigArray builds a single-channel configuration on channel 0, and starts a SINGLEIO
	 * scan whose point count equals the number of pending requests. It then busy-waits with
	 * Thread.yield until none are pending, stops the scan and restores the queue. An early error
	 * return skips that restore.
	 */
	ErrorInfo consumePendingRequests() {

		Log.d(TAG, "ConsumePendingRequests<-----");
		daqDev().mTransferIn.stopResubmission(); // Stop resubmitting transfer requests

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		ArrayList<AQueueElement> tempAQueue = mAQueue;
		mAQueue = null;

		// Start a short scan to get the remaining data from the DAQ device
		// Of the ongoing asynchronous acquisition from the DAQ device(if any)
		double rate = 50000;


		if(rate > getMaxScanRate()) {
			rate = getMaxScanRate(); // make sure rate is within the valid range
		}

		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
		setTransferMode(options, rate);

		int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();

		Log.d(TAG, "Scan Count:" + numPoints);

		ByteBuffer scanCfg = scanConfigArray(0,0,numPoints,rate,options);

		errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);

		if (errInfo != ErrorInfo.NOERROR) {
				Log.d(TAG,"Unable to start scan !!!!");
				mAQueue = tempAQueue;
				return errInfo;
		}

		while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
			Thread.yield();
		}

		// stop the scan
		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

		mAQueue = tempAQueue;
		tempAQueue = null;
		Log.d(TAG, "ConsumePendingRequests----->");

		return errInfo;
	}

	/**
	 * Stops resubmission, then sends the bulk-flush command with the pending-request count as its
	 * value. It busy-waits with Thread.yield until the transfer object reports no pending
	 * requests. The flush command's error result is returned.
	 */
	ErrorInfo aInBulkFlush() {

		Log.d(TAG, "aInBulkFlush<-----");
		daqDev().mTransferIn.stopResubmission();
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, "Num Requests pending:" + numRequests);
		errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);
		while (errInfo == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
			Thread.yield();
		Log.d(TAG, "aInBulkFlush----->");

		return errInfo;
	}

	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {

		// A null or empty array clears the queue, and later scans fall back to the
		// lowChan..highChan range.
		if(queue == null || queue.length == 0) {
			mAQueue = null;
		}
		else {
			
			// Entries go into a temporary list that is assigned only after every check passes, so
			// any rejected element leaves the previous queue in place.
			ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

			EnumSet<AiChanMode> supportedChanModes = getChanModes();
			AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
			
			for(int i = 0; i < queue.length; i++) {
				
				if(queue[i] == null) {
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
				}
				
				if(queue[i].mode == null || !supportedChanModes.contains(queue[i].mode)) {
					throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
				}
				
				// The length limit depends on the mode: five differential entries exceed the limit
				// of 4 and give BADQUEUESIZE.
				if(queue.length > getMaxQueueLength(queue[i].mode)) {
					throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
				}
				
				if(chanMode != queue[i].mode) {
					throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
				}
				
				if(queue[i].channel >= getNumChans(chanMode)) {
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
				}

				// Channels must be added in ascending order
				if(i > 0 && queue[i].channel <= queue[i - 1].channel) {
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
				}
				
				// validates the range for the channel mode
				mapRangeCode(queue[i].mode, queue[i].range);
				tempAQueue.add(queue[i]);
			}
			
			mAQueue = tempAQueue;
		}
	}
	
	/**
	 * Device range codes depend on the mode. BIP10VOLTS is code 0 single-ended but code 1
	 * differential. Any range not listed for the mode throws BADRANGE.
	 */
	private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException {
		
		int rangeCode = 0;
		
		if(chanMode == AiChanMode.SINGLE_ENDED) {
			
			switch(range) {
			
				case BIP10VOLTS:
					rangeCode = 0;
					break;
					
				case BIP5VOLTS:
					rangeCode = 1;
					break;
					
				case BIP2VOLTS:
					rangeCode = 2;
					break;
					
				case UNI10VOLTS:
					rangeCode = 3;
					break;
				
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}				
		}
		else {
			
			switch(range) {
			
				case BIP20VOLTS:
					rangeCode = 0;
					break;
					
				case BIP10VOLTS:
					rangeCode = 1;
					break;
					
				case BIP5VOLTS:
					rangeCode = 2;
					break;

				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}				
		}
		
		return rangeCode;
	}
	
	/**
	 * Returns a per-mode range index, 0..3 single-ended and 0..2 differential, numbered the same
	 * way as mapRangeCode. The channel is used only by the argument check.
	 */
	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {

		check_GetCalCoefIndex_Args(channel, chanMode, range);
		
		int calCoefIndex;
		
		if(chanMode == AiChanMode.SINGLE_ENDED) {
			
			switch(range) {
			
				case BIP10VOLTS:
					calCoefIndex = 0;
					break;
					
				case BIP5VOLTS:
					calCoefIndex = 1;
					break;
					
				case BIP2VOLTS:
					calCoefIndex = 2;
					break;
					
				case UNI10VOLTS:
					calCoefIndex = 3;
					break;
				
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}				
		}
		else {
			
			switch(range) {
			
				case BIP20VOLTS:
					calCoefIndex = 0;
					break;
					
				case BIP10VOLTS:
					calCoefIndex = 1;
					break;
					
				case BIP5VOLTS:
					calCoefIndex = 2;
					break;
				
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}				
		}
			
		return calCoefIndex;
	}
	
	@Override
	void stopBackground() throws ULException {

		if(mStatusTimer != null) {
			mStatusTimer.cancel();
		}
		
		// Transfers are stopped before the device is told to stop, so no new requests are queued
		// during shutdown.
		daqDev().mTransferIn.stopTransfer();
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		if(!daqDev().isFpgaLoaded(errInfo)) {
			
			if(errInfo == ErrorInfo.NOERROR) {
				errInfo = ErrorInfo.NOFPGA;
			}
			
			// Base-class cleanup still runs when the FPGA check fails, before the exception is
			// thrown.
			super.stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}
		
		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		
		try {
			// A short pause before counting pending requests, so those still completing are not
			// counted.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		
		Log.d(TAG,"NumOfRequestPending = " + numOFRequestsPending);
		// If requests are still pending after the stop, they are flushed. The flush result then
		// replaces the stop command's result.
		if(numOFRequestsPending > 0) {
			errInfo = aInBulkFlush();
		}
		super.stopBackground();

		// The error is thrown only after base cleanup, so the subsystem is reset either way.
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
	
	/**
	 * Bit values for mTrigCfg: bit 0 chooses edge or level, and bit 1 chooses polarity or level
	 * sense.
	 */
	final static private byte EDGE = 1;
	final static private byte LEVEL = 0;
	final static private byte NEG_POL = 0;
	final static private byte POS_POL = 1;
	final static private byte LOW = 0;
	final static private byte HIGH = 1;
	
	@Override
	synchronized void setTrigger(int trigChan,
		TriggerType type,
		double lowThreshold,
		double highThreshold,
		ThresholdUnit unit,
		long retriggerCount) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		if(type != TriggerType.TRIG_HIGH &&
			type != TriggerType.TRIG_LOW &&
			type != TriggerType.TRIG_POS_EDGE &&
			type != TriggerType.TRIG_NEG_EDGE) {
			
			errInfo = ErrorInfo.BADTRIGTYPE;
		}
		else {
			
			if(type == TriggerType.TRIG_HIGH) {
				// Resulting codes: TRIG_HIGH is 2, TRIG_LOW is 0, TRIG_POS_EDGE is 3 and
				// TRIG_NEG_EDGE is 1.
				mTrigCfg = (byte) (0 | HIGH<<1 | LEVEL);
			}
			else if(type == TriggerType.TRIG_LOW) {
				mTrigCfg = (byte) (0 | LOW<<1 | LEVEL);
			}
			else if(type == TriggerType.TRIG_POS_EDGE) {
				mTrigCfg = (byte) (0 | POS_POL<<1 | EDGE);
			}
			else if(type == TriggerType.TRIG_NEG_EDGE) {
				mTrigCfg = (byte) (0 | NEG_POL<<1 | EDGE);
			}
			
			// The trigger byte goes to the device immediately, not at scan start.
			errInfo = setupTrigger();
		}
		
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
		else {
			
			// Stored only after the device accepted the trigger. Values up to Integer.MAX_VALUE
			// are accepted, and values of zero or below later mean "use numPoints" in
			// scanConfigArray.
			if(retriggerCount > 0x7FFFFFFF)
				throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);

			mRetrigCount = (int) retriggerCount;
		}
	}

	/**
	 * Sends mTrigCfg as a one-byte payload and returns the send result without throwing.
	 */
	ErrorInfo setupTrigger() {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		byte[] cfg = new byte[1];
		cfg[0] = mTrigCfg;
		
		errInfo = daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);

		return errInfo;
	}
	
	private byte getOptionsCode(EnumSet<AiScanOption> options) {

		byte optcode = 0;
		// RETRIGGER sets the external-trigger bit 0x08 as well as 0x40, so retriggering implies an
		// external trigger even without EXTTRIGGER. Burst adds 0x01, so RETRIGGER plus BURSTMODE
		// gives 0x49.
		if(options.contains(AiScanOption.RETRIGGER)) {
			optcode = 0x08;  //Use external Trig
			optcode |= 0x40;
		}
		else if(options.contains(AiScanOption.EXTTRIGGER)) {
			optcode = 0x08;  //Use external Trig
		}

		if(options.contains(AiScanOption.BURSTMODE)) {			
			optcode |= 0x01;  //Use burst mode if selected
		}
				
		return optcode;
	}
	
	/**
	 * Ranges published per mode. They must match the cases in mapRangeCode and getCalCoefIndex, or
	 * a listed range would be rejected with BADRANGE.
	 */
	void addSupportedRanges() {
		
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
		
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
		addRange(AiChanMode.SINGLE_ENDED, Range.UNI10VOLTS);
	}
}
