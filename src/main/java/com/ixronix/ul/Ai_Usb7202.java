/*
 * Analog input of the USB-7202 on top of Ai_Usb7000: eight single-ended channels, no differential
 * mode. Commands and layouts are those of Ai_Usb7204: the queue of channel/range pairs with
 * command 19, the ten-byte scan setup and the sync mode with command 67. The CAL region of
 * Usb7202 (0x100 bytes from 0xB0) holds 32 slope/offset pairs, one per channel and range, so four
 * ranges.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb7202 extends Ai_Usb7000 {
	@SuppressWarnings("unused")
	private final static String TAG = "UL->" + Ai_Usb7202.class.getSimpleName();

	private static final int FIFO_SIZE = 32 * 1024;

	private static final int CMD_LOAD_QUEUE = 19;
	private static final int CMD_SETSYNC = 67;

	/**
	 * The ranges in device range-code order; the code is also the gain index of the coefficients.
	 */
	private static final Range[] RANGES = { Range.BIP10VOLTS, Range.BIP5VOLTS, Range.BIP2VOLTS, Range.BIP1VOLTS };

	Ai_Usb7202(UsbDaqDevice daq_dev) {
		super(daq_dev);

		setScanOptions(EnumSet.of(AiScanOption.DEFAULTIO,
											AiScanOption.CONTINUOUS,
											AiScanOption.EXTTRIGGER,
											AiScanOption.EXTCLOCK,
											AiScanOption.BLOCKIO,
											AiScanOption.SINGLEIO,
											AiScanOption.NOCALIBRATEDATA,
											AiScanOption.RETRIGGER));

		hasPacer(true);
		setTotalNumChans(8);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		addChanType(0, 7, AiChanType.VOLTAGE);
		setResolution(12);
		setMaxScanRate(50000.0);
		setMaxThroughput(50000.0);
		setMaxBurstRate(0.0);
		setMaxBurstThroughput(0.0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
		for (Range range : RANGES)
			addRange(AiChanMode.SINGLE_ENDED, range);
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
		setCalCoefsStartAddr(0xB0);
		setCalDateAddr(0x50);
		setCalCoefCount(8 * RANGES.length);
		setSampleSize(2);
	}

	/**
	 * Same layout as Ai_Usb7204: scanflags, reserved, scan count (0 = continuous), prescale index,
	 * pacer counter, options byte.
	 */
	@Override
	ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints, double rate, EnumSet<AiScanOption> options) {
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);
		int chanCount = queueEnabled() ? mAQueue.size() : (highChan - lowChan) + 1;

		int scanCount = numPoints;
		if (options.contains(AiScanOption.CONTINUOUS))
			scanCount = 0;
		if (options.contains(AiScanOption.RETRIGGER))
			scanCount = mRetrigCount;

		// the pacer runs at the rate of all channels together
		PacerParams pacerParams = calcPacerPeriod(rate * chanCount, options);
		setActualScanRate(actualScanRate() / chanCount);

		scanCfg.put(0, (byte) 0);
		scanCfg.put(1, (byte) 0);
		scanCfg.putInt(2, scanCount);
		scanCfg.put(6, (byte) pacerParams.prescale_index);
		scanCfg.putShort(7, (short) pacerParams.period);
		scanCfg.put(9, getOptionsCode(options));

		return scanCfg;
	}

	@Override
	protected byte getOptionsCode(EnumSet<AiScanOption> options) {
		byte optCode = 0;

		if (!(options.contains(AiScanOption.RETRIGGER)) && !(options.contains(AiScanOption.CONTINUOUS)))
			optCode |= 1;
		if (mTransferMode == TransferMode.SINGLEIO)
			optCode |= 2;
		if (options.contains(AiScanOption.RETRIGGER))
			optCode |= 0x20 | 4;
		else if (options.contains(AiScanOption.EXTTRIGGER))
			optCode |= 4;
		optCode |= (1 << 4);

		return optCode;
	}

	/**
	 * The range code is the range's place in RANGES; single-ended is the only mode.
	 */
	@Override
	protected int mapRangeCode(AiChanMode chanMode, Range range) throws ULException {
		if (chanMode == AiChanMode.SINGLE_ENDED)
			for (int code = 0; code < RANGES.length; code++)
				if (RANGES[code] == range)
					return code;

		throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
	}

	/**
	 * Coefficients are stored range by range, eight channels each: range code 2 on channel 5 is 21.
	 */
	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		check_GetCalCoefIndex_Args(channel, chanMode, range);

		return getNumChans(AiChanMode.SINGLE_ENDED) * mapRangeCode(chanMode, range) + channel;
	}

	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		if ((queue == null) || (queue.length == 0)) {
			mAQueue = null;
			return;
		}

		if (queue.length > getMaxQueueLength(AiChanMode.SINGLE_ENDED))
			throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);

		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

		for (AQueueElement element : queue) {
			if (element == null)
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			if (element.mode != AiChanMode.SINGLE_ENDED)
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			if ((element.channel < 0) || (element.channel >= getNumChans(AiChanMode.SINGLE_ENDED)))
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			mapRangeCode(element.mode, element.range);
			tempAQueue.add(element);
		}

		mAQueue = tempAQueue;
	}

	/**
	 * Sends the pair count followed by channel/range pairs, from the loaded queue or the span.
	 */
	@Override
	protected void loadQueue(int lowChan, int highChan, AiChanMode mode, Range range) throws ULException {
		int pairCount = queueEnabled() ? mAQueue.size() : (highChan - lowChan) + 1;
		byte[] buffer = new byte[1 + (2 * pairCount)];

		buffer[0] = (byte) pairCount;
		for (int pairNum = 0; pairNum < pairCount; pairNum++) {
			if (queueEnabled()) {
				buffer[1 + (2 * pairNum)] = (byte) mAQueue.get(pairNum).channel;
				buffer[2 + (2 * pairNum)] = (byte) mapRangeCode(mAQueue.get(pairNum).mode, mAQueue.get(pairNum).range);
			} else {
				buffer[1 + (2 * pairNum)] = (byte) (lowChan + pairNum);
				buffer[2 + (2 * pairNum)] = (byte) mapRangeCode(mode, range);
			}
		}
		daqDev().mTransferIn.setChanMode(AiChanMode.SINGLE_ENDED);

		ErrorInfo errInfo = daqDev().send(CMD_LOAD_QUEUE, 0, 0, buffer, buffer.length, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	@Override
	void setSync(boolean extClk) throws ULException {
		byte[] mode = { extClk ? (byte) 0x2 : (byte) 0x0 };

		ErrorInfo errInfo = daqDev().send(CMD_SETSYNC, 0, 0, mode, 1, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
