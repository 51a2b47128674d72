/*
 * Implements analog input for a family of USB data-acquisition devices. The constructor records
 * channel counts, ranges, rates, options and calibration addresses in the base module. Single
 * reads, hardware-paced scans, triggering and calibration then run through daqDev() commands.
 * Before any read or scan, loadAInConfigs writes a 64-byte channel/gain list to the device. Scans
 * then build a 14-byte scan configuration, clear the FIFO, prepare the bulk-in transfer object and
 * start the pacer. Calibration measures three reference voltages per range, fits slope and offset
 * by least squares, writes them to EEPROM between an unlock and a lock write, and reloads them.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

class Ai_Usb26xx extends Ai_UsbModule {

	private static final String TAG = "UL->" + Ai_Usb26xx.class.getSimpleName();

	// / The fifoSize of the FIFO buffer.
	private static final int FIFO_SIZE = 8 * 1024; // 8K

	// / Max pacer period
	private static final long MAX_PACER_PERIOD = 4294967295L;

	// / Analog Input Commands
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x12;
	private static final int CMD_AINSTOP = 0x13;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_SETTRIG = 0x43;

	/**
	 * Status bits handed to the base module through setOverrunBitMask and setScanRunningBitMask in
	 * the constructor.
	 */
	private static final int OVERRUN_BITMASK = 0x4;
	private static final int SCANRUNNING_BITMASK = 0x2;

	/**
	 * Number of reference points per range used in the calAdc line fit; it sizes the index,
	 * desired and average arrays.
	 */
	private static final int CAL_REF_COUNT = 3;

	/**
	 * Acceptance limits for the fitted gain and offset; calAdc throws instead of storing
	 * coefficients outside them.
	 */
	private static final float MIN_SLOPE = 0.9f;
	private static final float MAX_SLOPE = 1.2f;
	private static final int MIN_OFFSET = -10000;
	private static final int MAX_OFFSET = 10000;

	private static final int VREFS_ADDR = 0x7540;
	private static final int CAL_DATE_SIZE = 0x06 ;

	/**
	 * Trigger configuration byte: bit 1 is polarity and bit 0 selects edge (1) or level (0);
	 * setTrigger sets it and setupTrigger sends it.
	 */
	private byte mTrigCfg = 0;

	Ai_Usb26xx(UsbDaqDevice daqDev) {
		super(daqDev);

		// Lowest rate the pacer can reach: the clock divided by the largest 32-bit period.
		double minRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;

		EnumSet<AiScanOption> scanOptions = EnumSet.of(
				AiScanOption.DEFAULTIO,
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

		// The four listed product IDs expose 64 single-ended channels; every other product gets
		// 16.
		if((daqDev().getProductId() == DaqDeviceId.USB_2633) 	||
   		   (daqDev().getProductId() == DaqDeviceId.USB_2637)   || 
   		   (daqDev().getProductId() == DaqDeviceId.USB_2633_MR)	|| 
   		   (daqDev().getProductId() == DaqDeviceId.USB_2637_MR)){

			setTotalNumChans(64);
			setNumChans(AiChanMode.DIFFERENTIAL, 0);
			setNumChans(AiChanMode.SINGLE_ENDED, 64);

			addChanType(0, 63, AiChanType.VOLTAGE);

		} else {

			setTotalNumChans(16);
			setNumChans(AiChanMode.DIFFERENTIAL, 0);
			setNumChans(AiChanMode.SINGLE_ENDED, 16);

			addChanType(0, 15, AiChanType.VOLTAGE);
		}

		setResolution(16);

		setMinScanRate(minRate);
		setMaxScanRate(1E6);
		setMaxThroughput(1e6);

		// /Burst rate is not supported by USB-26XX.
		setMaxBurstRate(0.0);
		setMaxBurstThroughput(0.0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));

		setTriggerTypes(EnumSet.of(
				TriggerType.TRIG_HIGH,
				TriggerType.TRIG_LOW,
				TriggerType.TRIG_POS_EDGE,
				TriggerType.TRIG_NEG_EDGE	));

		// The queue may hold as many elements as there are single-ended channels, so 64 or 16.
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, getNumChans(AiChanMode.SINGLE_ENDED));
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));

		// Calibration coefficients start here as 8-byte slope/offset pairs, one per range index 0
		// to 3, which is why the count is 4.
		setCalCoefsStartAddr(0x7500);
		setCalDateAddr(0x75A0);
		setCalCoefCount(4);
		// Two bytes per sample match the 16-bit resolution set above.
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);

	}

	@Override
	void initialize() {
		// Loads stored coefficients, sets a default positive-edge trigger with no retrigger count,
		// writes a channel config and takes one reading of channel 0; any ULException is printed
		// and not rethrown.
		try {
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0, null, 0);

			final boolean QUEUE_ENABLED = false;
			loadAInConfigs(Range.BIP10VOLTS, 0, getNumChans(AiChanMode.SINGLE_ENDED) - 1, QUEUE_ENABLED);

			aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS);

		} catch (ULException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		double data = 0.0;

		check_AIn_Args(channel, chanMode, range, unit);

		final boolean QUEUE_ENABLED = false;
		// A single-element config is written before every read, so the channel and range of a
		// previous scan or queue never apply here.
		loadAInConfigs(range, channel, channel, QUEUE_ENABLED);

		// / Send the AIN command.
		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

		errInfo = daqDev().query(CMD_AIN, channel, 0, aiDataBuf.array(), aiDataBuf.capacity(), 1000);
		if (errInfo == ErrorInfo.NOERROR) {
			// The two bytes are read as a signed short and masked to unsigned, so raw 0x8000
			// becomes 32768 rather than -32768 before calData converts it.
			long rawData = (aiDataBuf.getShort() & 0XFFFF);
			data = calData(channel, chanMode, range, rawData, unit);

		} else {
			throw new ULException(getAppContext(), errInfo);
		}
		return data;
	}

	@Override
	public synchronized double aInScan(
            int lowChan,
            int highChan,
            AiChanMode chanMode,
            Range range,
            int samplesPerChan,
            double rate,
            EnumSet<AiScanOption> options,
            AiUnit unit,
            double[][] data) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// Call order matters: the transfer mode chosen here is read later by scanConfigArray, and
		// scanConfigArray's calcPacerPeriod sets the rate returned at the end.
		setTransferMode(options, rate);

		// / Calculate the amount of data that will be transfered by AInScan
		int chanCount = 0;
		// With a loaded queue its length defines the channel count; otherwise the count is the
		// inclusive span, for example channels 2 to 5 give 4.
		if (queueEnabled())
			chanCount = queueLength();
		else
			chanCount = (highChan - lowChan) + 1;

		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

		final CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

		loadAInConfigs(range, lowChan, highChan, queueEnabled());

		final ByteBuffer scanCfg = scanConfigArray(chanCount, samplesPerChan, rate, options);

		LongRef pipeStatus = new LongRef();
		errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

		// The FIFO is cleared and the bulk-in transfer is set up and initialized before the start
		// command, so samples arriving right after the start have buffers waiting.
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0x00, 0x00, null, 0, 1000);
		if (errInfo == ErrorInfo.NOERROR) {
			// Resets the error that an earlier scan's transfer may have left.
			mTransferErrInfo = ErrorInfo.NOERROR; // /Clear Transfer Error from previous Scan
            daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options, getTransferMode(), calCoefs, unit, data);
			daqDev().mTransferIn.initializeTransfers(stageSize);

			errInfo = daqDev().send(CMD_AINSCAN_START, 0x00, 0x00, scanCfg.array(), scanCfg.limit(), 1000);

		}

		if (errInfo == ErrorInfo.NOERROR) {
			setScanState(1);
			startStatusTimer();
			return actualScanRate();
		} else {
			// On any failure the background machinery is stopped before throwing, so no timer or
			// transfer is left running for a scan that never started.
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}
	}

    /**
     * Loads the analog input configuration indexes into channel gain queue memory on the device.
     *
     * @param range
     * @param LowChan
     * @param HighChan
     * @throws ULException
     */
	void loadAInConfigs(Range range, int LowChan, int HighChan, boolean QueueEnabled) throws ULException {

		// Each config byte holds the range code in bits 5-7 and the channel in the low bits; for
		// example channel 3 at BIP2VOLTS gives (2 << 5) | 3 = 0x43.
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		byte[] aiCfg = new byte[64];
		int lastElement = 0;

		// Clear the config buffer...
		for (int i = 0; i < aiCfg.length; i++) {
			aiCfg[i] = 0x0;
		};

		int enableCal = 0;

		if (calModeEnabled()) {
			enableCal = 1;
		}

		// Without a queue, one element per channel from LowChan to HighChan all share one range;
		// with a queue, each element carries its own channel and range.
		if (!QueueEnabled) {
			// /Scan is NOT using the Queue
			// /Loop and Create queue array to send in AinConfig

			int rangeCode = mapRangeCode(range);

			int idx = 0;
			for (byte chan = (byte) LowChan; chan <= HighChan; chan++) {
				byte gain = (byte) (rangeCode << 5);

				aiCfg[idx] = (byte) (chan | (gain));
				idx++;
			}

			// Last config element
			lastElement = idx - 1;

		} else {
			for (int i = 0; i < mAQueue.size(); i++) {
				byte chan = (byte) mAQueue.get(i).channel;
				int rangeCode = mapRangeCode(mAQueue.get(i).range);
				byte gain = (byte) (rangeCode << 5);

				aiCfg[i] = (byte) (chan | (gain));
			}
			// Last config element
			lastElement = mAQueue.size() - 1;
		}

		// The enable-cal flag and the index of the last valid element travel in the command's
		// value and index fields, while the full 64-byte buffer is always sent.
		errInfo = daqDev().send(CMD_AINCONFIG, enableCal, lastElement, aiCfg, aiCfg.length, 1000);

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}	// end loadAInConfigs..

	ByteBuffer scanConfigArray(int chanCount, int numPoints, double rate, EnumSet<AiScanOption> options) {

		// / Create the scan configuration data.
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);

		int scanCount = numPoints;

		// / Calc the queue size in # of Packets
		byte packetSize = (byte) (getTransferMode() == TransferMode.BLOCKIO ? (daqDev().getBulkInEndpoint().getMaxPacketSize() / 2) - 1
						: chanCount - 1);

		int retrigCount = 0;

		// / Calculate the scan's Period
		long period = calcPacerPeriod(rate, options);

		byte optionCode = getOptionsCode(options);

		// Determine the number of required triggers assuming no trigger mask
		if (options.contains(AiScanOption.RETRIGGER)) {
			if (mRetrigCount <= 0) {
				retrigCount = numPoints;
			} else {
				if (!options.contains(AiScanOption.CONTINUOUS)) {
					// /If the trigger count is > # of points, set the
					// count to # of points
					retrigCount = (mRetrigCount > numPoints) ? numPoints : mRetrigCount;
				} else {
					retrigCount = mRetrigCount;
				}
			}
		}

		// / Setup the number of scans for continuous
		if (options.contains(AiScanOption.CONTINUOUS))
			scanCount = 0;

		// Layout of the 14 bytes: scan count at 0, retrigger count at 4, pacer period at 8, packet
		// size at 12 and option code at 13.
		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, retrigCount);
		scanCfg.putInt(8, (int) period);
		scanCfg.put(12, packetSize);
		scanCfg.put(13, optionCode);

		return scanCfg;
	}

	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options) {
		long period = 0;

		// The pacer counts period + 1 clock ticks, so the divisor is decremented; for instance a
		// 10,000,000 Hz clock at 1000 Hz gives 10000 - 1 = 9999, and the actual rate is 10,000,000
		// / 10000 = 1000.
		if ((!options.contains(AiScanOption.EXTCLOCK))) {
			double clockFreq = daqDev().getClockFreq();
			period = (long) (clockFreq / rate);

			if (period > 0)
				period--;

			if (period > MAX_PACER_PERIOD) {
				period = MAX_PACER_PERIOD;
			}

			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
		} else {
			// With an external clock the pacer is unused, so the period is zero and the requested
			// rate is reported unchanged.
			period = 0;
			setActualScanRate(rate);
		}

		return period;
	}

	ErrorInfo consumePendingRequests() {
		Log.d(TAG, "ConsumePendingRequests<-----");

		// Stops resubmission first so that completed requests are not replaced while the pending
		// ones are drained.
		daqDev().mTransferIn.stopResubmission();

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		ArrayList<AQueueElement> tempAQueue = mAQueue;

		// / Temporarily clear the queue while the pending requests are flushed
		mAQueue = null;

		// / Start an internal clocked scan at a rate of at most 50khz
		// with only one chan, SINGLE_ENDED, and range=+-10, and minimum samples
		double rate = 50000.0;
		if (rate > getMaxScanRate()) {
			rate = getMaxScanRate();
		}

		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);

		setTransferMode(options, rate);

		int chanCount = 1;

		try {
			loadAInConfigs(Range.BIP10VOLTS, 0, 0, false);
		} catch (ULException e) {
			Log.d(TAG, "Unable to setup scan !!!!");
		}

		// / Use the number of requests currently pending as the sample count
		int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "Scan Count:" + numPoints);

		ByteBuffer scanCfg = scanConfigArray(chanCount, numPoints, rate, options);

		errInfo = daqDev().send(CMD_AINSCAN_START, 0x00, 0x00, scanCfg.array(), scanCfg.limit(), 1000);

		if (errInfo != ErrorInfo.NOERROR) {
			Log.d(TAG, "Unable to start scan !!!!");
			mAQueue = tempAQueue;
			return errInfo;
		}

		// Busy-waits, yielding the thread, until the transfer object reports no pending requests,
		// then stops the scan.
		while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
			Thread.yield();
		}

		// / Stop the AIn scan.
		errInfo = daqDev().send(CMD_AINSTOP, 0x00, 0x00, null, 0, 1000);

		// The saved queue is put back on this success path so later scans see the user's queue
		// again.
		mAQueue = tempAQueue; // Restore Queue
		tempAQueue = null;

		Log.d(TAG, "ConsumePendingRequests----->");
		return errInfo;

	}

	/**
	 * Loads the ADC queue for channel and gain on the device . For better
	 * performance load queue before aInScan..
	 *
	 * @param queue
	 * @throws ULException
	 */
	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		// A null or empty array clears the queue, which turns queue mode off for later scans.
		if ((queue == null) || (queue.length == 0)) {
			mAQueue = null;
			return;
		}

		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

		// / Get list of senable channel modes
		EnumSet<AiChanMode> supportedChanModes = getChanModes();

		// / First element in the queue defines the the channel mode
		AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below

		for (int i = 0; i < queue.length; i++) {
			if (queue[i] == null) {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}

			// /Check to see if this is a supported chan mode
			if ((queue[i].mode == null) || !supportedChanModes.contains(queue[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			}

			// / Check the number of elements in the queue
			if (queue.length > this.getMaxQueueLength(queue[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			}

			// / Check for Mixed Channel Modes
			if (chanMode != queue[i].mode) {
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
			}

			// / Check the channel numbers
			if (queue[i].channel >= getNumChans(chanMode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}

			// / Validations for this device
			// / Genreate Exception if the range is not a supported range
			mapRangeCode(queue[i].range);

			// / Valid queue element
			tempAQueue.add(queue[i]);
		}

		mAQueue = tempAQueue;

	} // end ALoadQueue

	private int mapRangeCode(Range range) throws ULException {
		// / Genreate Exception if Invalid Range for this device.
		int rangeCode;

		// The four listed products accept four bipolar ranges with codes 0 to 3; all others accept
		// only BIP10VOLTS with code 0.
		if (daqDev().getProductId() == DaqDeviceId.USB_2623_MR ||
				daqDev().getProductId() == DaqDeviceId.USB_2627_MR ||
				daqDev().getProductId() == DaqDeviceId.USB_2633_MR ||
				daqDev().getProductId() == DaqDeviceId.USB_2637_MR) {

			switch (range) {
				case BIP10VOLTS:
					rangeCode = 0x00;
					break;
				case BIP5VOLTS:
					rangeCode = 0x01;
					break;
				case BIP2VOLTS:
					rangeCode = 0x02;
					break;
				case BIP1VOLTS:
					rangeCode = 0x03;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}

		} else {
			switch (range) {
				case BIP10VOLTS:
					rangeCode = 0x00;
					break;
				 default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}

		return rangeCode;
	}

	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		check_GetCalCoefIndex_Args(channel, chanMode, range);

		int calCoefIndex = 0;

		// The index selects the 8-byte coefficient pair used by storeCalCoefs; the channel does
		// not affect it.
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
	void stopBackground() throws ULException {
		// Cancels status polling first, then stops the transfers and the device scan.
		if (mStatusTimer != null)
			mStatusTimer.cancel();

		daqDev().mTransferIn.stopTransfer();

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// / Stop the AIn scan.
		errInfo = daqDev().send(CMD_AINSTOP, 0x00, 0x00, null, 0, 1000);

		try {
			// The 50 ms pause gives in-flight USB requests time to finish before the pending count
			// is read.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		final int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		Log.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);

		if (numOFRequestsPending > 0) {
			errInfo = consumePendingRequests();
		}

		// The base stop runs before any error is thrown, so its cleanup happens even when draining
		// failed.
		super.stopBackground();

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	@Override
	synchronized void setTrigger(
			int trigChan,
			TriggerType type,
			double lowThreshold,
			double highThreshold,
			ThresholdUnit thresholdUnit,
			long retrigCount)
			throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// / Constant definitions for Trigger Configuration
		final byte LEVEL = 0x00;
		final byte EDGE = 0x01;
		final byte LOW = 0x00;
		final byte HIGH = 0x01;
		final byte NEG_POL = 0x00;
		final byte POS_POL = 0x01;

		// / Check for Invalid Trigger Type
		if (type != TriggerType.TRIG_HIGH && type != TriggerType.TRIG_LOW
				&& type != TriggerType.TRIG_POS_EDGE && type != TriggerType.TRIG_NEG_EDGE) {
			throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		}

		// Resulting bytes: TRIG_HIGH 0x02, TRIG_LOW 0x00, TRIG_POS_EDGE 0x03, TRIG_NEG_EDGE 0x01.
		if (type == TriggerType.TRIG_HIGH) {
			mTrigCfg = (POS_POL << 1 | LEVEL);
		} else if (type == TriggerType.TRIG_LOW) {
			mTrigCfg = (NEG_POL << 1 | LEVEL);
		} else if (type == TriggerType.TRIG_POS_EDGE) {
			mTrigCfg = (POS_POL << 1 | EDGE);
		} else if (type == TriggerType.TRIG_NEG_EDGE) {
			mTrigCfg = (NEG_POL << 1 | EDGE);
		}

		// / Send command to setup trigger on the device
		errInfo = setupTrigger();
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		// / Retrigger count must fit in an int
		if (retrigCount > Integer.MAX_VALUE) {
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}

		// / Setup Retrigger count.
		mRetrigCount = (int) retrigCount;
	}

	ErrorInfo setupTrigger() {
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		byte[] cfg = new byte[1];
		cfg[0] = mTrigCfg;

		errInfo = daqDev().send(CMD_SETTRIG, 0x00, 0x00, cfg, cfg.length, 1000);

		return errInfo;
	}

	byte getOptionsCode(EnumSet<AiScanOption> options) {
		byte optcode = 0x00;

		// Retrigger also sets the external trigger bit
		if (options.contains(AiScanOption.RETRIGGER)) {
			optcode = (byte) 0x08;
			optcode |= (byte) 0x40;
		} else if (options.contains(AiScanOption.EXTTRIGGER)) {
			optcode = (byte) 0x08;
		}

		if (options.contains(AiScanOption.BURSTMODE))
			optcode |= (byte) 0x01;
		return optcode;
	}

	void addSupportedRanges() {
		// / Add supported Range for each Channel Mode enumerated.
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);

		if (daqDev().getProductId() == DaqDeviceId.USB_2623_MR ||
			daqDev().getProductId() == DaqDeviceId.USB_2627_MR ||
			daqDev().getProductId() == DaqDeviceId.USB_2633_MR ||
			daqDev().getProductId() == DaqDeviceId.USB_2637_MR) {

			addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
			addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
			addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
		}
	}

	@Override
	void calibrate() throws ULException {
		// Calibration runs its own scans, so it refuses to start while another scan is active.
		if (daqDev().isScanRunning()) {
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
		}

		try {
			calAdc(Range.BIP10VOLTS);

			if (daqDev().getProductId() == DaqDeviceId.USB_2623_MR ||
				daqDev().getProductId() == DaqDeviceId.USB_2627_MR ||
				daqDev().getProductId() == DaqDeviceId.USB_2633_MR ||
				daqDev().getProductId() == DaqDeviceId.USB_2637_MR) {
				calAdc(Range.BIP5VOLTS);
				calAdc(Range.BIP2VOLTS);
				calAdc(Range.BIP1VOLTS);
			}

			// The date is only written after every range has been calibrated without an exception.
			storeCalDate();
			enableCalMode(false);

		} catch (ULException e) {
			// Cal mode is switched off before the exception propagates so later reads are not left
			// in cal mode.
			enableCalMode(false);
			throw e;
		}
	}

	void calAdc(Range range) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		int sampleCount = 1000;
		double[][] dataBuffer = new double[1][sampleCount];
		double rate = 250000.0;
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.NOCALIBRATEDATA);
		final int[] calIdx = new int[CAL_REF_COUNT];
		double[] s_desired = new double[CAL_REF_COUNT];
		double[] s_avgerage = new double[CAL_REF_COUNT];
		double slope = 0.0;
		double offset = 0.0;

		// Cal mode makes loadAInConfigs send the enable-cal flag, and NOCALIBRATEDATA gives raw
		// counts for the fit.
		enableCalMode(true);

		getCalOutputIndexs(range, calIdx);
		getVRefs(range, s_desired);

		for (int i = 0; i < CAL_REF_COUNT; i++) {
			daqDev().setCalOutput(calIdx[i]);
			try {
				// Waits 500 ms after each reference change so the output settles before sampling.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			check_AInScan_Args(0, 0, AiChanMode.SINGLE_ENDED, range, sampleCount, rate, options, dataBuffer);
			aInScan(0, 0, AiChanMode.SINGLE_ENDED, range, sampleCount, rate, options, AiUnit.COUNTS, dataBuffer);

			Status scanStatus;
			// Polls until the scan status leaves 1, then stops it and checks the scan's error
			// before averaging the 1000 samples.
			while ((scanStatus = getStatus()).currentStatus == 1)
				;

			stopBackground();

			if (scanStatus.errorInfo != ErrorInfo.NOERROR) {
				throw new ULException(getAppContext(), scanStatus.errorInfo);
			}

			s_avgerage[i] = 0;
			for (int j = 0; j < sampleCount; j++) {
				s_avgerage[i] += dataBuffer[0][j];
			}
			s_avgerage[i] /= sampleCount;
		}

		double s_desired_sum = 0; // SUM (si)
		double s_avgerage_sum = 0; // SUM (fi)
		double s_avgerage_sqr = 0; // SUM (fi ^ 2)
		for (int i = 0; i < CAL_REF_COUNT; i++) {
			s_desired_sum += s_desired[i]; // SUM (si)
			s_avgerage_sum += s_avgerage[i]; // SUM (fi)
			s_avgerage_sqr += s_avgerage[i] * s_avgerage[i]; // SUM (fi ^ 2)
			slope += s_avgerage[i] * s_desired[i]; // SUM (fi * si)
		}

		// Least-squares line mapping measured averages f to desired counts s: slope = (n*SUM(fs) -
		// SUM(f)*SUM(s)) / (n*SUM(f^2) - SUM(f)^2). For example f = 100, 200, 300 and s = 110,
		// 210, 310 give (438000 - 378000) / (420000 - 360000) = 1.
		slope = ((CAL_REF_COUNT * slope) - (s_avgerage_sum * s_desired_sum));
		slope /= ((CAL_REF_COUNT * s_avgerage_sqr) - (s_avgerage_sum * s_avgerage_sum));

		// With the example above, offset = (630 - 1 * 600) / 3 = 10.
		offset = (s_desired_sum - (slope * s_avgerage_sum)) / CAL_REF_COUNT;

		if (slope < MIN_SLOPE) {
			errInfo = ErrorInfo.MINSLOPEVALREACHED;
		} else if (slope > MAX_SLOPE) {
			errInfo = ErrorInfo.MAXSLOPEVALREACHED;
		}

		// The offset is checked after the slope, so if both are out of range the offset error is
		// the one thrown.
		if (offset < MIN_OFFSET) {
			errInfo = ErrorInfo.MINOFFSETVALREACHED;
		} else if (offset > MAX_OFFSET) {
			errInfo = ErrorInfo.MAXOFFSETVALREACHED;
		}

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		storeCalCoefs(range, (float) slope, (float) offset);
		reloadCalCoefs();
	}

	void getCalOutputIndexs(Range range, int[] Idx) {
		// Index 0 is the reference shared by every range; the other two depend on the range, and
		// an unlisted range leaves them unchanged.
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
		}
	}

	void getVRefs(Range range, double[] Refs) throws ULException {
		final float[] vrefs = new float[CAL_REF_COUNT];
		int vrefs_addr = VREFS_ADDR;
		int blockSize = 4;
		ByteBuffer buffer = DaqDevice.createByteBuffer(blockSize);

		// The first 4-byte float at the base address is the shared reference; the range's two
		// floats follow as one 8-byte read at base + offset * 4, for example BIP5VOLTS reads at
		// 0x7540 + 12 = 0x754C.
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
		vrefs[0] = buffer.getFloat(0);

		vrefs_addr += getVRefOffset(range) * blockSize;
		blockSize *= 2;
		buffer = DaqDevice.createByteBuffer(blockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
		buffer.rewind();
		vrefs[1] = buffer.getFloat();
		vrefs[2] = buffer.getFloat();

		EUScale euScale = daqDev().getEUScaling(range);
		// Converts volts to counts: one LSB is the range span over 2^16, shifted by the 32768
		// midpoint; for a span of 20 V, 5 V maps to 16384 + 32768 = 49152.
		double lsb = euScale.scale / Math.pow(2.0, getResolution());
		long midpoint = (1 << (getResolution() - 1));

		for (int i = 0; i < CAL_REF_COUNT; i++) {
			Refs[i] = (vrefs[i] / lsb) + midpoint;
		}
	}

	int getVRefOffset(Range range) {
		int offset = 0;
		// Offsets are counted in 4-byte slots after the shared reference, two slots per range.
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
		}
		return offset;
	}

	void storeCalCoefs(Range range, float slope, float offset) throws ULException {
		// This function stores the calibration slope and offset to the DAQ device
		// in the calibration area of the EEPROM.
		int calCoefIndex = getCalCoefIndex(0, AiChanMode.SINGLE_ENDED, range);

		// / Extract Mem unlock code and Write the unlock code into the
		// MemUnlockAddr.
		int memUnlockCode = daqDev().getMemUnlockCode();
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short) memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();
		// The calibration area is written between an unlock write of the device's code and a lock
		// write of zero.
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());

		ByteBuffer calCoefBuffer = DaqDevice.createByteBuffer(8);

		calCoefBuffer.putFloat(slope);
		calCoefBuffer.putFloat(offset);

		// / Each coefficient pair (slope, offset) takes 8 bytes
		int calCoefsAddr = getCalCoefsStartAddr();
		// For example BIP2VOLTS has index 2, so its pair goes to 0x7500 + 16 = 0x7510.
		calCoefsAddr += calCoefIndex * 8;

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calCoefsAddr, calCoefBuffer, calCoefBuffer.capacity());

		// / Write 0x0000 into the mem unlock location to lock the write calibration
		// area
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort((short) 0);

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer,
				lockBuffer.capacity());
	}

	void storeCalDate() throws ULException {
		// / This function stores the current system date in the calibration
		// area of the DAQ Device.
		int memUnlockCode = daqDev().getMemUnlockCode();
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short) memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());

		Date date = new Date();
		// Six bytes, in order: year minus 2000, month (Date months start at 0, hence + 1), day,
		// hour, minute, second.
		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);
		int calDateAddr = getCalDateAddr();
		calDateBuffer.put((byte) (date.getYear() + 1900 - 2000));
		calDateBuffer.put((byte) (date.getMonth() + 1));
		calDateBuffer.put((byte) date.getDate());
		calDateBuffer.put((byte) date.getHours());
		calDateBuffer.put((byte) date.getMinutes());
		calDateBuffer.put((byte) date.getSeconds());

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());

		// / Write 0x00 into the mem unlock location to lock the write calibration
		// area.
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort((short) 0);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());
	}

	void reloadCalCoefs() throws ULException {
		// Reloading after each store makes the new coefficients apply to the next range's scans
		// and to later reads.
		loadAdcCoefficients();
	}
}
