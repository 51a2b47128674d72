/*
 * Sets up and runs analog input for an eight-channel, 12-bit USB device on top of Ai_Usb7000. The
 * constructor records the device's abilities through inherited setters: scan options, channel
 * counts, ranges, queue limits and calibration addresses. loadQueue sends channel/range pairs with
 * command 19, taken either from a low–high channel span or from the list that aLoadQueue checked
 * and stored in mAQueue. scanConfigArray builds the ten-byte scan setup from pacer values and the
 * options byte from getOptionsCode. mapRangeCode gives device range codes to both queue paths,
 * getCalCoefIndex picks a calibration coefficient, and setSync sends the clock mode with command
 * 67.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb7204 extends Ai_Usb7000 {
	private final static String TAG = "UL->" + Ai_Usb7204.class.getSimpleName();
	/**
	 * 32 * 1024 = 32768, passed to setFifoSize in the constructor.
	 */
	private static final int FIFO_SIZE = 32 * 1024;

	/**
	 * Command codes for daqDev().send: 19 carries the channel/range queue and 67 carries the
	 * one-byte sync mode.
	 */
	private static final int CMD_LOAD_QUEUE = 19;
	private static final int CMD_SETSYNC = 67;

	Ai_Usb7204(UsbDaqDevice daq_dev) {
		super(daq_dev);

		EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
											AiScanOption.CONTINUOUS,
											AiScanOption.EXTTRIGGER,
											AiScanOption.EXTCLOCK,
											AiScanOption.BLOCKIO,
											AiScanOption.SINGLEIO,
											AiScanOption.BLOCKIO,
											AiScanOption.NOCALIBRATEDATA,
											AiScanOption.RETRIGGER);

		setScanOptions(scanOptions);

		hasPacer(true);
		setTotalNumChans(8);
		// getCalCoefIndex uses the differential count of 4 as the stride between gain blocks.
		setNumChans(AiChanMode.DIFFERENTIAL, 4);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		addChanType(0, 7, AiChanType.VOLTAGE);
		setResolution(12);
		setMaxScanRate(50000.0);
		setMaxThroughput(50000.0);
		setMaxBurstRate(0.0);
		setMaxBurstThroughput(0.0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
		// loadQueue sizes its scratch arrays from the single-ended limit of 16.
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 16);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
		// There are 40 coefficients because the highest index getCalCoefIndex can produce is 4 * 8
		// + 7 = 39, for single-ended channel 7.
		setCalCoefsStartAddr(0xB0);
		setCalDateAddr(0x50);
		setCalCoefCount(40);
		setSampleSize(2);
	}

	/*
	 +Byte   Type     Description
	 +0       byte     scanflags/return flags
	 +1       byte     reserved
	 +2..5    dword    scan counter.  zero means continuous
	 +6       byte     prescale index
	 +7       word     pacer counter
	 +9       byte     options byte
	 */
	@Override
	ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints, double rate, EnumSet<AiScanOption> options) {
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);
		int chanCount = (highChan - lowChan) + 1;

		// With a queue loaded, the channel count is the queue length and not the span.
		if (queueEnabled()) 
			chanCount = mAQueue.size();

		int scanCount = numPoints;

		if (options.contains(AiScanOption.CONTINUOUS))
			scanCount = 0;

		// This check comes after CONTINUOUS, so RETRIGGER wins and the count becomes mRetrigCount.
		if (options.contains(AiScanOption.RETRIGGER))
			scanCount = mRetrigCount;

		// The pacer runs at the combined rate for all channels, so 1000 Hz per channel on 4
		// channels asks calcPacerPeriod for 4000 Hz.
		double aggRate = rate * chanCount;
		PacerParams pacerParams = calcPacerPeriod(aggRate, options);

		// Dividing by chanCount turns the combined rate back into a per-channel rate, for example
		// 4000 / 4 = 1000.
		setActualScanRate(actualScanRate() / chanCount); // return rate per channel

		byte optionCode = getOptionsCode(options);

		scanCfg.put(0, (byte) 0); // scanflags
		scanCfg.put(1, (byte) 0); // reserved
		scanCfg.putInt(2, scanCount);
		scanCfg.put(6, (byte) pacerParams.prescale_index);
		// The pacer period is cut to 16 bits and written at offset 7, right after the one-byte
		// prescale index.
		scanCfg.putShort(7, (short) pacerParams.period);
		scanCfg.put(9, optionCode);

		return scanCfg;
	}

	@Override
	protected byte getOptionsCode(EnumSet<AiScanOption> options) {
		// Example: a finite block-IO scan with EXTTRIGGER gives 1 | 4 | 0x10 = 0x15, and a
		// RETRIGGER scan gives 0x20 | 4 | 0x10 = 0x34, plus 2 when single-IO.
		byte optCode = 0;

		// finite scan flag, only when neither retrigger nor continuous
		if (!(options.contains(AiScanOption.RETRIGGER)) && !(options.contains(AiScanOption.CONTINUOUS)))
			optCode |= 1;

		// This bit comes from the mTransferMode field, not from the options set.
		if (mTransferMode == TransferMode.SINGLEIO)
			optCode |= 2;

		// A retrigger scan also sets the trigger bit 4, so EXTTRIGGER adds nothing more when
		// RETRIGGER is present.
		if (options.contains(AiScanOption.RETRIGGER)) {
			optCode |= 0x20;
			optCode |= 4;
		} else if (options.contains(AiScanOption.EXTTRIGGER)) {
			optCode |= 4;
		}

		// bit 4 is always set
		optCode |= (1 << 4);

		return optCode;
	}

	@Override
	protected int mapRangeCode(AiChanMode chanMode, Range range) throws ULException {
		int rangeCode;

		// Single-ended mode accepts only ±10 V, as code 0, and any other range throws BADRANGE, as
		// does any differential range outside the eight listed.
		if (chanMode == AiChanMode.SINGLE_ENDED) {
			switch (range) {
				case BIP10VOLTS:
					rangeCode = 0;
					break;

				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		} else {
			// differential range codes, from widest to narrowest range
			switch (range) {
				case BIP20VOLTS:
					rangeCode = 0;
					break;
				case BIP10VOLTS:
					rangeCode = 1;
					break;
				case BIP5VOLTS:
					rangeCode = 2;
					break;
				case BIP4VOLTS:
					rangeCode = 3;
					break;
				case BIP2PT5VOLTS:
					rangeCode = 4;
					break;
				case BIP2VOLTS:
					rangeCode = 5;
					break;
				case BIP1PT25VOLTS:
					rangeCode = 6;
					break;
				case BIP1VOLTS:
					rangeCode = 7;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}

		return rangeCode;
	}

	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		// The arguments are checked before any index is worked out.
		check_GetCalCoefIndex_Args(channel, chanMode, range);

		int gainIndex = 0;

		// Single-ended ±10 V uses gain index 8, which follows the eight differential gain blocks.
		if (chanMode == AiChanMode.SINGLE_ENDED) {
			switch (range) {
				case BIP10VOLTS:
					gainIndex = 8;
					break;

				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		} else {
			switch (range) {
				case BIP20VOLTS:
					gainIndex = 0;
					break;
				case BIP10VOLTS:
					gainIndex = 1;
					break;
				case BIP5VOLTS:
					gainIndex = 2;
					break;
				case BIP4VOLTS:
					gainIndex = 3;
					break;
				case BIP2PT5VOLTS:
					gainIndex = 4;
					break;
				case BIP2VOLTS:
					gainIndex = 5;
					break;
				case BIP1PT25VOLTS:
					gainIndex = 6;
					break;
				case BIP1VOLTS:
					gainIndex = 7;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}

		// Example: differential ±5 V on channel 2 gives 4 * 2 + 2 = 10, and single-ended channel 5
		// gives 4 * 8 + 5 = 37.
		return getNumChans(AiChanMode.DIFFERENTIAL) * gainIndex + channel;
	}

	/**
	 * These ranges match the cases that mapRangeCode and getCalCoefIndex accept.
	 */
	void addSupportedRanges() {
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP2PT5VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP1PT25VOLTS);
		addRange(AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);
	}

	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		if ((queue == null) || (queue.length == 0)) {
			mAQueue = null;
			return;
		}

		int rangeCode = 0;
		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
		// The first element's mode becomes the required mode, and any element with another mode
		// throws MIXEDCHANMODE.
		AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
		EnumSet<AiChanMode> supportedChanModes = getChanModes();

		for (int i = 0; i < queue.length; ++i) {
			if (queue[i] == null)
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			if ((queue[i].mode != null) && supportedChanModes.contains(queue[i].mode)) {
				// The whole queue length is checked against the limit for the element's mode,
				// which is 16 for both modes.
				if (queue.length > getMaxQueueLength(queue[i].mode))
					throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);

				if (chanMode != queue[i].mode)
					throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);

				// Channels must be below 4 in differential mode and below 8 in single-ended mode.
				if (queue[i].channel >= getNumChans(chanMode))
					throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			} else
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

			// validates the range for the element's mode
			rangeCode = mapRangeCode(queue[i].mode, queue[i].range);
			// Elements are gathered in a temporary list and mAQueue is replaced only after every
			// element passes, so a queue that throws leaves the previous mAQueue unchanged.
			tempAQueue.add(queue[i]);
		}

		mAQueue = tempAQueue;
	}

	int getChanCode(AiChanMode mode, int chan) {
		// Single-ended channels set bit 3, so channel 5 becomes 13, while differential channels 0
		// to 3 pass through unchanged.
		int chanCode = chan;

		// single-ended channel mask
		if (mode == AiChanMode.SINGLE_ENDED)
			chanCode |= 8;

		return chanCode;
	}

	@Override
	protected void loadQueue(int lowChan, int highChan, AiChanMode mode, Range range) throws ULException {
		int maxQueueLength = getMaxQueueLength(AiChanMode.SINGLE_ENDED);
		int chanCount = (highChan - lowChan) + 1;
		int pairCount = 0;

		int[] chanArray = new int[maxQueueLength];
		int[] rangeArray = new int[maxQueueLength];

		int idx = 0;

		// Without a queue, every channel in the span gets the same range code.
		if (!queueEnabled()) {
			for (idx = 0; idx < chanCount; idx++) {
				chanArray[idx] = getChanCode(mode, lowChan + idx);
				rangeArray[idx] = mapRangeCode(mode, range);
				pairCount++;
			}
			daqDev().mTransferIn.setChanMode(mode);
		} else {
			for (int i = 0; i < mAQueue.size(); ++i) {
				chanArray[i] = getChanCode(mAQueue.get(i).mode, mAQueue.get(i).channel);
				rangeArray[i] = mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
				pairCount++;
			}

			// Using the first element's mode is enough because aLoadQueue rejects mixed modes.
			daqDev().mTransferIn.setChanMode(mAQueue.get(0).mode);
		}

		// pair count, followed by channel/range pairs
		int buf_len = 1 + (2 * pairCount);
		byte[] buffer = new byte[buf_len];

		int bufIdx = 0;
		buffer[0] = (byte) pairCount;

		for (int pairNum = 0; pairNum < pairCount; pairNum++) {
			bufIdx = (pairNum * 2) + 1;
			buffer[bufIdx] = (byte) chanArray[pairNum];
			buffer[bufIdx + 1] = (byte) rangeArray[pairNum];
		}

		// Any result other than NOERROR is thrown as a ULException.
		ErrorInfo errInfo = daqDev().send(CMD_LOAD_QUEUE, 0, 0, buffer, buffer.length, 1000);

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	@Override
	void setSync(boolean extClk) throws ULException {
		byte[] mode = new byte[1];

		// An external clock sends 0x2 and the internal clock sends 0x0, as the single data byte of
		// command 67.
		if (extClk)
			mode[0] = (byte) 0x2;
		else
			mode[0] = (byte) 0x0;

		ErrorInfo errInfo = daqDev().send(CMD_SETSYNC, 0, 0, mode, 1, 1000);

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}
}
