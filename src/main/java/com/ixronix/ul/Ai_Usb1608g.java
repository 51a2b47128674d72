/*
 * Drives the analog input side of a 16-bit USB data acquisition device with up to 16 single-ended
 * or 8 differential channels. The constructor declares capabilities to the base module, and
 * `initialize` puts the device into a known state. Single reads, scans and calibration all load
 * per-channel config bytes first, then issue a device command. Scans send an 18-byte scan config
 * after clearing the FIFO, and stopping drains any pending transfer requests with a short
 * throwaway scan. Calibration scans three internal references per range, fits slope and offset by
 * least squares, and writes them to EEPROM between unlock and lock writes. Shared state is the
 * trigger byte, the last scan channel mode, the channel queue and the retrigger count.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

// Helper class for devices with Analog input capabilities
class Ai_Usb1608g extends Ai_UsbModule {
	private static final String TAG = new StringBuilder("UL->").append(Ai_Usb1608g.class.getSimpleName()).toString(); //$NON-NLS-1$
	// Max number of samples in fifo
	private static final int FIFO_SIZE = 8192;
	/**
	 * Upper limit of the 32-bit pacer period field; `scanConfigArray` casts it to int, which keeps
	 * the low 32 bits.
	 */
	private static final long MAX_PACER_PERIOD = 4294967295L; // 2**32 -1 

	// Analog input commands
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x12;
	private static final int CMD_AINSTOP = 0x13;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_SETTRIG = 0x43;

	// status bit masks
	private static final int OVERRUN_BITMASK = 0x04;
	private static final int SCANRUNNING_BITMASK = 0x2;
	/**
	 * Number of reference points measured per range, so each least-squares fit runs through three
	 * points.
	 */
	private static final int CAL_REF_COUNT = 3;
	/**
	 * Accepted window for a fitted slope and offset; a fit outside it makes `calAdc` throw before
	 * anything is written to EEPROM.
	 */
	private static final float MIN_SLOPE = 0.9f;
	private static final float MAX_SLOPE = 1.2f;
	private static final int MIN_OFFSET=(-10000);
	private static final int MAX_OFFSET=10000;
	/**
	 * EEPROM address of the reference voltages, stored as 4-byte floats: one float here, followed
	 * by a pair for each range.
	 */
	private static final int VREFS_ADDR=0x7040;
	/**
	 * Six 2-byte fields: year, month, day, hour, minute, second.
	 */
	private static final int CAL_DATE_SIZE = 12;

	/**
	 * Trigger byte last built by `setTrigger`; bit 0 selects level or edge, bit 1 selects low/high
	 * or polarity.
	 */
	private byte mTrigCfg = (byte)0x00;
	/**
	 * Channel mode of the most recently loaded config, reused by `consumePendingRequests` so the
	 * drain scan keeps the same mode.
	 */
	AiChanMode mCurrentScanChanMode;
	
	//////////////////////////////
	// Constructor 
	//////////////////////////////
	Ai_Usb1608g(UsbDaqDevice usbDaqDevice) {
		super(usbDaqDevice);
		// Slowest rate the 32-bit pacer can reach, found by dividing the clock by the largest
		// period count.
		double minRate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;
		// Scan Options
		EnumSet<AiScanOption> scanOptions = EnumSet.of(
			AiScanOption.DEFAULTIO,
			AiScanOption.CONTINUOUS,
			AiScanOption.EXTTRIGGER,
			AiScanOption.EXTCLOCK,
			AiScanOption.BLOCKIO,
			AiScanOption.SINGLEIO,
			AiScanOption.BURSTMODE,
			AiScanOption.NOCALIBRATEDATA,
			AiScanOption.RETRIGGER
		);
		setScanOptions(scanOptions);
		hasPacer(true);
		setTotalNumChans(16);
		setNumChans(AiChanMode.DIFFERENTIAL, 8);			
		setNumChans(AiChanMode.SINGLE_ENDED, 16);			
		addChanType(0, 15,  AiChanType.VOLTAGE);
		setResolution(16);// 16 bit a/d
		setMinScanRate(minRate);
	
		// The USB-1608G is limited to 250 kS/s; every other device gets 500 kS/s.
		if (daqDev().getProductId() == DaqDeviceId.USB_1608G) {
			setMaxScanRate(250000); // 250 ksps
			setMaxThroughput(250000);
		} else {
			setMaxScanRate(500000);
			setMaxThroughput(500000);
		}
		setMaxBurstRate(0);// disabled
		setMaxBurstThroughput(0);// disabled
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(
			AiChanMode.DIFFERENTIAL,
			AiChanMode.SINGLE_ENDED
		));
		
		addSupportedRanges();
		
		setUnits(EnumSet.of(
			AiUnit.VOLTS,
			AiUnit.COUNTS
		));
		
		setTriggerTypes(EnumSet.of(
			TriggerType.TRIG_HIGH,
			TriggerType.TRIG_LOW,
			TriggerType.TRIG_POS_EDGE,
			TriggerType.TRIG_NEG_EDGE
		));

		// define and set the queue parameters
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 16);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
		
		// Set address of Cal Coefs and CalDate
		setCalCoefsStartAddr(0x7000);
		setCalDateAddr(0x7098);
		setCalCoefCount(4);
		// Two bytes per sample, matching the 16-bit resolution.
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);
	}

	@Override
	void initialize() {
		try {
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0, null, 0);
			loadAInConfigs(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, 0, getNumChans(AiChanMode.DIFFERENTIAL)-1,false);
			// single read on channel 0 with the default configuration
			aIn(0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.COUNTS);
		} catch (ULException e) {
			e.printStackTrace();
		}
	}
	//////////////////////////
	// Public Ai Functions
	//////////////////////////
	@Override
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		double data = 0.0;

		check_AIn_Args(channel, chanMode, range, unit);
		loadAInConfigs(chanMode, range, channel, channel,false);
		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
		errInfo = daqDev().query(CMD_AIN, channel, 0, aiDataBuf.array(), aiDataBuf.capacity(), 1000);

		if (errInfo == ErrorInfo.NOERROR) {
			// Masking reads the sample as unsigned: a raw 0x8000 gives 32768, not -32768.
			long rawData = aiDataBuf.getShort() & 0xFFFFL;
			data = calData(channel, chanMode, range, rawData, unit);
		} else {
			throw new ULException(getAppContext(), errInfo);
		}
		return data;

	}

	@Override
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		if (!daqDev().isFpgaLoaded(errInfo)) {
			if (errInfo == ErrorInfo.NOERROR)
				errInfo = ErrorInfo.NOFPGA;
			throw new ULException(getAppContext(), errInfo);
		}
		setTransferMode(options, rate); // see if blocked i/o can be sustained

		// A loaded queue decides the channel count; otherwise it is the inclusive span, e.g. 2..5
		// gives 4.
		int chanCount = (queueEnabled()) ? queueLength() : (highChan - lowChan + 1);
		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
		CalCoef[]  calCoefs = getScanCalCoefs(lowChan, highChan,chanMode, range, options, unit);
		loadAInConfigs(chanMode, range, lowChan, highChan, queueEnabled());
		ByteBuffer scanCfg = scanConfigArray(chanCount, samplesPerChan, rate, options);

		LongRef pipeStatus = new LongRef();
		errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
		// Overwrites the pipe-status result, so only the FIFO clear decides whether the scan
		// proceeds.
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

		if (errInfo == ErrorInfo.NOERROR) {
			mTransferErrInfo = ErrorInfo.NOERROR;
			daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options, getTransferMode(), calCoefs, unit, data);
			daqDev().mTransferIn.initializeTransfers(stageSize);			
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		}
		if (errInfo == ErrorInfo.NOERROR) {
			setScanState(1);
			startStatusTimer();
			return actualScanRate(); // return the actual scan rate
		} else {
			// On failure, stopping the background cleans up timers and transfers before the
			// exception propagates.
			stopBackground();
			throw new ULException(getAppContext(), errInfo);

		}
	}

	// internal functions for starting Scan
	/////////////////////////
	void loadAInConfigs(AiChanMode chanMode, Range range, int LowChan, int HighChan, boolean QueueEnabled) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		// initialize the config of each channel up to 16   
		byte[] aiCfg = new byte[16];
		for (int i = 0; i < aiCfg.length; i++) {
			aiCfg[i] = (byte) (0x00); // gain of 10v default
		}
		// set up the config by channel
		if (QueueEnabled == false) {
			int rangeCode = mapRangeCode(range);
			for (int chan = LowChan, idx = 0; chan <= HighChan; chan++, idx++) {
				byte channel = (byte) (chan % 8);
				byte gain = (byte) (rangeCode << 3);
				byte mode = (byte) (getModeCode(chan, chanMode) << 5);
				byte last_chan = (byte) ((chan == HighChan) ? 0x80 : 0x00);
					aiCfg[idx] = (byte) (channel | gain | mode | last_chan);
			// Loop to the next channel
			}
			mCurrentScanChanMode = chanMode;
		} else {
			// The queue path reads element 0 for the mode, so `mAQueue` must hold at least one
			// entry here.
			for (int i = 0; i < mAQueue.size(); i++) {
					int chan = mAQueue.get(i).channel;
					int rangeCode = mapRangeCode(mAQueue.get(i).range);
				byte channel = (byte) (chan % 8);
				byte gain = (byte) (rangeCode << 3);
				byte mode = (byte) (getModeCode(chan, mAQueue.get(i).mode) << 5);
				byte last_chan = (byte) ((i == mAQueue.size() - 1) ? 0x80 : 0x00);
					aiCfg[i] = (byte) (channel | gain | mode | last_chan);
			// Loop to the next channel
			}
			mCurrentScanChanMode = mAQueue.get(0).mode;
		}
		// send the command along with the config
		errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	/**
	 * Calibration mode overrides everything with code 3. Otherwise single-ended channels 0-7 give
	 * 1 and channels 8-15 give 2, and differential gives 0. Combined with channel mod 8,
	 * single-ended channel 12 is sent as channel 4 with mode 2.
	 */
	byte getModeCode(int chan, AiChanMode chanMode) {
		byte mode;
		if (calModeEnabled() == true)
			mode = 0x3;
		else {
			if (chanMode == AiChanMode.SINGLE_ENDED) {
				if (chan < 8) {
					mode = 0x01;
				} else {
					mode = 0x02;
				}
			} else {
				mode = 0x00;
			}
		}
		return (mode);
	}

	// Creates the scanConfig Buffer.
	ByteBuffer scanConfigArray(int chanCount, int numPoints, double rate, EnumSet<AiScanOption> options) {
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(18);
		int scanCount = numPoints;
		// In block I/O the packet size is samples per USB packet minus one, e.g. a 512-byte packet
		// gives 255; otherwise it is one scan of channels minus one.
		byte packetSize = (byte) ((getTransferMode() == TransferMode.BLOCKIO) ? ((daqDev().getBulkInEndpoint().getMaxPacketSize() / 2) - 1) : (chanCount - 1));
		long period = calcPacerPeriod(rate, options);// returns the period
		byte optionCode = getOptionsCode(options);
		int retrigCount = 0;
		
		// The retrigger count is used only with `RETRIGGER`: a count of 0 or less means the whole
		// scan. A continuous scan takes the stored count as is. A finite scan is capped at
		// `numPoints`, so 5000 with 1000 points gives 1000.
		if (options.contains(AiScanOption.RETRIGGER)) {
			if (mRetrigCount <= 0) {
				retrigCount = numPoints;
			} else {
				if (options.contains(AiScanOption.CONTINUOUS)) {
					retrigCount = mRetrigCount;
				}else {
					retrigCount = (mRetrigCount > numPoints ) ? numPoints : mRetrigCount; 
				}
			}
		} 
		
		
		if (options.contains(AiScanOption.CONTINUOUS)) {
			scanCount = 0;// treat continuous as number of samples is  '0'
		}
		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, retrigCount);
		scanCfg.putInt(8, (int) period);
		scanCfg.put(12, packetSize);
		scanCfg.put(13, optionCode);
		scanCfg.putInt(14, 0); // reserved
		return scanCfg;
	}

	/**
	 * The period is floor(clock / rate) - 1, clamped to 32 bits, and the actual rate is clock /
	 * (period + 1). Example with a 10 MHz clock at 30000 Hz: 333.33 becomes 333, period 332,
	 * actual rate about 30030.03 Hz. A rate above the clock leaves the period at 0, giving the
	 * clock rate. An external clock sends period 0 and reports the requested rate.
	 */
	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options) {
		long period = 0;
		if (!options.contains(AiScanOption.EXTCLOCK)) {
			// put rate in period ( count inbetween clock ticks)
			double clockFreq = daqDev().getClockFreq();
			period = (long) (clockFreq / rate);
			if (period > 0) {
				period = (period - 1); // makes the period the wait between
										// samples
			}
			if (period > MAX_PACER_PERIOD)
				period = MAX_PACER_PERIOD;
			// store the actual scan rate
			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
		} else {
			period = 0;
			setActualScanRate(rate);
		}
		return period;
	}

	// Consumes the transfer requests still pending after a scan stop by running
	// a short single channel scan with as many samples as there are pending
	// requests, then stops the scan
	ErrorInfo consumePendingRequests() {
		Log.d(TAG, "ConsumePendingRequests<-----"); //$NON-NLS-1$
		// Stopping resubmission lets pending requests drain to zero instead of being re-queued.
		daqDev().mTransferIn.stopResubmission();
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		// Save the queue so it can be restored afterwards
		ArrayList<AQueueElement> tempAQueue = mAQueue;
		// The queue is set aside so the drain scan is treated as a plain single-channel scan; it
		// is put back before the final return.
		mAQueue = null;
		// single channel scan on the 10 volt range at 50 kHz, limited to the max scan rate
		double rate = 50000;
		if (rate > getMaxScanRate()) {
			rate = getMaxScanRate();
		}
		int chanCount = 1;
		EnumSet<AiScanOption> options = EnumSet.of(
				AiScanOption.SINGLEIO
			);
		// Without `BLOCKIO` the packet size becomes `chanCount - 1` = 0 in `scanConfigArray`; with
		// no `RETRIGGER` the retrigger count is 0.
		setTransferMode(options,rate); // see if blocked i/o can be sustained
		try {
			loadAInConfigs(mCurrentScanChanMode, Range.BIP10VOLTS, 0, 0, false);
		} catch (ULException e) {
			Log.d(TAG, "Unable to setup scan !!!!"); //$NON-NLS-1$
		}

		// The scan count equals the number of pending requests, so the device produces just enough
		// samples to complete them.
		int  numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, new StringBuilder("Scan Count:").append(numPoints).toString()); //$NON-NLS-1$
		ByteBuffer scanCfg = scanConfigArray(chanCount,numPoints,rate,options);	
		errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		if (errInfo != ErrorInfo.NOERROR) {
			Log.d(TAG, "Unable to start scan !!!!"); //$NON-NLS-1$
			mAQueue = tempAQueue;
			return errInfo;
		}
		
		// Busy-waits with no timeout until the transfer layer reports every request done.
		while ((daqDev().mTransferIn.getNumberOfRequestsPending() > 0)) {
			Thread.yield();
		}
		// send stop if all pending request were consumed
		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0,  1000);
		// reload the list and exit
		mAQueue = tempAQueue;
			tempAQueue = null;
			Log.d(TAG, "ConsumePendingRequests----->");		 //$NON-NLS-1$
			return errInfo;
	}

	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		if (queue == null || queue.length == 0) {
			mAQueue = null;
		} else {
			ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
			EnumSet<AiChanMode> supportedChanModes = getChanModes();
			AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
			for (int i = 0; i < queue.length; ++i) {
				if ( queue[i] == null) {
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
				} else if (queue[i].mode == null || !supportedChanModes.contains(queue[i].mode)) {
					throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
				} else if (queue.length > getMaxQueueLength(queue[i].mode)) {
					throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
				} else if (chanMode != queue[i].mode) {
					throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
				} else if (queue[i].channel >= getNumChans(chanMode)) {
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
				} else {
					mapRangeCode(queue[i].range);// validate the range or throw exception
					tempAQueue.add(queue[i]);	
					// no errors add to queue
				}
			}
			mAQueue = tempAQueue;
		}
	}
 
	/**
	 * Two-bit range code placed in bits 3-4 of each config byte; any range other than the four
	 * bipolar ones throws `BADRANGE`.
	 */
	private int mapRangeCode(Range range) throws ULException {
		int rangeCode;
		switch (range) {
			case BIP10VOLTS:
				rangeCode = 0;
				break;
			case BIP5VOLTS:
				rangeCode = 1;
				break;
			case BIP2VOLTS:
				rangeCode = 2;
				break;
			case BIP1VOLTS:
				rangeCode = 3;
				break;
			default:
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		return rangeCode;
	}
	
	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		int calCoefIndex;
		check_GetCalCoefIndex_Args(channel, chanMode, range);

		switch (range) {
			case BIP10VOLTS:
				calCoefIndex = 0;
				break;
			case BIP5VOLTS:
				calCoefIndex = 1;
				break;
			case BIP2VOLTS:
				calCoefIndex = 2;
				break;
			case BIP1VOLTS:
				calCoefIndex = 3;
				break;
			default:
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		return calCoefIndex;
	}

	@Override
	void stopBackground() throws ULException  {
		if ( mStatusTimer != null) {
			mStatusTimer.cancel();
		}
		daqDev().mTransferIn.stopTransfer();
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		if (!daqDev().isFpgaLoaded(errInfo)) {
			if (errInfo == ErrorInfo.NOERROR) errInfo = ErrorInfo.NOFPGA;
			super.stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		// Wait a bit for the stop to take effect
		try {
			// sleep a bit for the command to take 
			Thread.sleep(50);
        } catch (InterruptedException e) {
			e.printStackTrace();
        }
		int  numOFRequestsPending =  daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, new StringBuilder("NumOfRequestPending = ").append(numOFRequestsPending).toString()); //$NON-NLS-1$
		if ( numOFRequestsPending > 0) {
			errInfo = consumePendingRequests();
		}
		super.stopBackground();

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	//////////////////////////
	// Trigger Functions
	//////////////////////////

	// Set the trigger parameters
	@Override
	synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit unit, long retriggerCount) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		final byte LEVEL = 0x00;
		final byte EDGE = 0x01;

		final byte LOW = 0x00;
		final byte HIGH = 0x01;

		final byte NEG_POL = 0x00;
		final byte POS_POL = 0x01;

		// Resulting bytes: `TRIG_HIGH` 0x02, `TRIG_LOW` 0x00, `TRIG_POS_EDGE` 0x03,
		// `TRIG_NEG_EDGE` 0x01.
		if (type != TriggerType.TRIG_HIGH && type != TriggerType.TRIG_LOW && type != TriggerType.TRIG_POS_EDGE && type != TriggerType.TRIG_NEG_EDGE) {
			throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		}

		// bit 0: level/edge, bit 1: low/high or polarity
		if (type == TriggerType.TRIG_HIGH) {
		mTrigCfg = (byte) (HIGH << 1 | LEVEL);
		} else if (type == TriggerType.TRIG_LOW) {
		mTrigCfg = (byte) (LOW << 1 | LEVEL);
		} else if (type == TriggerType.TRIG_POS_EDGE) {
		mTrigCfg = (byte) (POS_POL << 1 | EDGE);
		} else if (type == TriggerType.TRIG_NEG_EDGE) {
		mTrigCfg = (byte) (NEG_POL << 1 | EDGE);
		}

		// The byte is sent immediately, before the retrigger count is checked. A count above
		// `Integer.MAX_VALUE` therefore throws after the device already has the new trigger, and
		// `mRetrigCount` keeps its old value.
		errInfo = setupTrigger();

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		if ((retriggerCount > Integer.MAX_VALUE)  ) {
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}
		mRetrigCount = (int) retriggerCount;
	}

	/**
	 * Sends the stored one-byte trigger config; it returns the error instead of throwing.
	 */
	ErrorInfo setupTrigger() {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		byte[] cfg = new byte[1];
		cfg[0] = mTrigCfg;
		// Send trig config data
		errInfo = daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);
		return errInfo;
	}

	/////////////////////////////////
	// Private helper functions and objects 
	/////////////////////////////////
	byte getOptionsCode(EnumSet<AiScanOption> options) {

		byte optcode = (byte) 0x00;

		if (options.contains(AiScanOption.RETRIGGER)) {
			// turn on retrigger (0x40) and extern trigger (0x08)
			optcode = (byte) (optcode | 0x08 | 0x40);
		} else if (options.contains(AiScanOption.EXTTRIGGER))
			optcode = (byte) (optcode | 0x08); // extern trigger

		if (options.contains(AiScanOption.BURSTMODE))
			optcode = (byte) (optcode | 0x01); // burst mode

		return optcode;
	}

	


	/**
	 * The same four bipolar ranges in both modes, matching the codes accepted by `mapRangeCode`.
	 */
	void addSupportedRanges() {
		addRange( AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
		addRange( AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
		addRange( AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
		addRange( AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);

		addRange( AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
		addRange( AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
		addRange( AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
		addRange( AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
	}
	
	@Override
	void calibrate() throws ULException {
		if (daqDev().isScanRunning() ) { //check if Scan is running
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
		}
		try {
			calAdc(Range.BIP10VOLTS);
			calAdc(Range.BIP5VOLTS);
			calAdc(Range.BIP2VOLTS);
			calAdc(Range.BIP1VOLTS);			
			storeCalDate();
			enableCalMode(false);
		}catch (ULException e) {
			enableCalMode(false);
			throw e;
		}
	}
	
	/**
	 * For each reference, this selects the output, waits 500 ms, and scans 1000 uncorrected count
	 * samples of single-ended channel 0 at 250 kHz. It polls until the status is no longer 1,
	 * stops, and averages the samples. Calibration mode makes `getModeCode` return 3, so the
	 * config routes the reference to the converter.
	 */
	void calAdc(Range range) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		final int sampleCount = 1000;
		double[][] dataBuffer =  new double[1][sampleCount];
		final double rate = 250000;
		
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.NOCALIBRATEDATA);
		
		int[] calIdx = new int[CAL_REF_COUNT];
		double[] s_desired = new double[CAL_REF_COUNT];
		double[] s_avgerage = new double[CAL_REF_COUNT];
		double slope = 1.0, offset = 0;
		
		enableCalMode(true);
		
		getCalOutputIndexs(range,calIdx);
		getVRefs(range, s_desired);
		
		for ( int i = 0 ; i < CAL_REF_COUNT ; ++i) {
			daqDev().setCalOutput(calIdx[i]);
			try {
				// sleep a bit for dc conversion
				Thread.sleep(500);
	        } catch (InterruptedException e) {
				e.printStackTrace();
	        }
			check_AInScan_Args(0, 0,AiChanMode.SINGLE_ENDED, range, sampleCount, rate, options, dataBuffer);
			aInScan(0, 0,AiChanMode.SINGLE_ENDED, range, sampleCount, rate, options, AiUnit.COUNTS, dataBuffer);
			Status scanStatus;
			
			// wait while the scan is running
			do {
				scanStatus = getStatus();				
			} while(scanStatus.currentStatus == 1);
			
			stopBackground();
			if ( scanStatus.errorInfo != ErrorInfo.NOERROR )
				throw new ULException(getAppContext(), scanStatus.errorInfo);
			
			s_avgerage[i] = 0.0;
			for ( int j=0 ; j < sampleCount ; ++j) {
				s_avgerage[i] += dataBuffer[0][j];
			}	
			s_avgerage[i] /= sampleCount;		
		}
		double s_desired_sum = 0.0,
				s_avgerage_sum = 0.0, 
				s_avgerage_sqr = 0.0;
		// least squares fit of desired counts against measured averages
		slope = 0.0;
		for ( int i = 0 ; i < CAL_REF_COUNT ; ++i) {
			s_desired_sum += s_desired[i];
			s_avgerage_sum += s_avgerage[i];
			s_avgerage_sqr += s_avgerage[i]*s_avgerage[i];
			slope += s_avgerage[i]*s_desired[i];
		}
		slope =  slope*CAL_REF_COUNT - (s_avgerage_sum*s_desired_sum);
		slope /= s_avgerage_sqr*CAL_REF_COUNT-(s_avgerage_sum*s_avgerage_sum);
		offset = (s_desired_sum - (slope*s_avgerage_sum))/CAL_REF_COUNT;

		
		if ( slope < MIN_SLOPE)
			errInfo = ErrorInfo.MINSLOPEVALREACHED;
		else if (slope > MAX_SLOPE)
			errInfo = ErrorInfo.MAXSLOPEVALREACHED;
		// Checked after the slope, so an offset violation replaces any slope error.
		if ( offset < MIN_OFFSET)
			errInfo = ErrorInfo.MINOFFSETVALREACHED;
		else if (offset > MAX_OFFSET)
			errInfo = ErrorInfo.MAXOFFSETVALREACHED;
		
		if ( errInfo != ErrorInfo.NOERROR )
			throw new ULException(getAppContext(), errInfo);
		
		storeCalCoefs(range, (float) slope, (float) offset);
		// Reloads the coefficients so later scans use the values just written.
		reloadCalCoefs();
	}

	/**
	 * Slot 0 is always output 0, and the other two slots depend on the range. An unlisted range
	 * leaves those two entries as the caller filled them.
	 */
	void getCalOutputIndexs(Range range, int[] Idx) {
		Idx[0] = 0;
		switch (range) {
			case BIP10VOLTS:
				Idx[1] = 7;
				Idx[2] = 8;
				break;
			case BIP5VOLTS:
				Idx[1] = 5;
				Idx[2] = 6;
				break;
			case BIP2VOLTS:
				Idx[1] = 3;
				Idx[2] = 4;
				break;
			case BIP1VOLTS:
				Idx[1] = 1;
				Idx[2] = 2;
				break;
			default:
				break;
		}
	}	
	
	/**
	 * Reads the shared first float at `VREFS_ADDR`, then the range's pair at `VREFS_ADDR` + offset
	 * × 4; for ±5 V that is 0x704C through 0x7053. The volts are converted to counts as v / lsb +
	 * midpoint, with lsb = scale / 2^16 and midpoint 32768. Example: if the scale is 20, then 5 V
	 * gives 16384 + 32768 = 49152.
	 */
	void getVRefs(Range range, double[] Refs) throws ULException {
		float[] vrefs = new float[CAL_REF_COUNT];
		int vrefs_addr = VREFS_ADDR; 
		ByteBuffer buffer;
		int blockSize = 4;

		buffer = DaqDevice.createByteBuffer(blockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
		vrefs[0] = buffer.getFloat(0);
		
		vrefs_addr += getVRefOffset(range)*blockSize;
		
		buffer = DaqDevice.createByteBuffer(blockSize*2);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize*2);
		// Rewinding is needed because the following reads are relative; the first float above used
		// an absolute index.
		buffer.rewind();
		
		vrefs[1] = buffer.getFloat();
		vrefs[2] = buffer.getFloat();
		
		EUScale euScale = daqDev().getEUScaling(range);
		double lsb = euScale.scale / Math.pow(2.0, (double)getResolution());
		long midpoint = 1 << (getResolution() - 1);
			
		// convert vrefs to counts
		for ( int i=0; i < CAL_REF_COUNT; ++i) {
			Refs[i] = ((double)vrefs[i] / lsb) + midpoint;
		}
	}

	/**
	 * Offsets 1, 3, 5, 7 place each range's float pair right after the previous one, following the
	 * first float.
	 */
	int getVRefOffset(Range range) {
		int offset = 0;
		switch (range) {
			case BIP10VOLTS:
				offset = 1;
				break;
			case BIP5VOLTS:
				offset = 3;
				break;
			case BIP2VOLTS:
				offset = 5;
				break;
			case BIP1VOLTS:
				offset = 7;
				break;
			default:
				break;
		}
		return offset;
	}
	
	/**
	 * Writes the unlock code to the unlock address, writes slope then offset to the range's 8-byte
	 * slot (±2 V is index 2, so start + 16), then locks by writing 0.
	 */
	void storeCalCoefs(Range range, float slope, float offset) throws ULException {
		int calCoefIndex = getCalCoefIndex(0, AiChanMode.SINGLE_ENDED, range);
		
		// unlock calibration memory for writing
		int memUnlockCode = daqDev().getMemUnlockCode();
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short)memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, 
				unlockAddr, unlockBuffer, unlockBuffer.capacity());
		
		ByteBuffer calCoefBuffer = DaqDevice.createByteBuffer(8);
		calCoefBuffer.putFloat(slope);
		calCoefBuffer.putFloat(offset);
		int calCoefsAddr = getCalCoefsStartAddr() + (calCoefIndex * 8);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calCoefsAddr, calCoefBuffer, calCoefBuffer.capacity());

		// lock calibration memory to prevent writing
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort((short)0);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());
	}	

	/**
	 * Uses the same unlock, write, lock sequence as `storeCalCoefs`. `Date` reports years since
	 * 1900 and 0-based months, hence the +1900 and +1.
	 */
	void storeCalDate() throws ULException {
		// unlock calibration memory for writing
		int memUnlockCode = daqDev().getMemUnlockCode();
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short)memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());
		
		// get the current date
        Date date = new Date();
		
		// pack the date
		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);
		int calDateAddr = getCalDateAddr();
		calDateBuffer.putShort((short)(date.getYear()+1900));
		calDateBuffer.putShort((short)(date.getMonth()+1));
		calDateBuffer.putShort((short)date.getDate());
		calDateBuffer.putShort((short)date.getHours());
		calDateBuffer.putShort((short)date.getMinutes());
		calDateBuffer.putShort((short)date.getSeconds());
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());
		
		// lock calibration memory to prevent writing
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort((short)0);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());		
	}

	@Override
	Date getCalDate() throws ULException {
		
		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);
		int calDateAddr = getCalDateAddr();
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());
		
		calDateBuffer.rewind();
		int year = calDateBuffer.getShort();
		int month = calDateBuffer.getShort();
		int day = calDateBuffer.getShort();
		int hours = calDateBuffer.getShort();
		int minutes = calDateBuffer.getShort();
		int seconds = calDateBuffer.getShort();

		if (!Utility.isCalDateValid(year, month, day, hours, minutes, seconds))
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);
			
		return new Date(year - 1900, month - 1, day, hours, minutes, seconds);
	}

	/**
	 * Rereads the coefficients from EEPROM through the same loader used at initialization.
	 */
	void reloadCalCoefs() throws ULException {
		loadAdcCoefficients();	
	}
}
