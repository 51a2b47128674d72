/*
 * Runs analog input on a device reached through daqDev(), which has eight single-ended or four
 * differential 12-bit channels. The constructor registers the device's limits with the base class,
 * and the methods pack channels, ranges, queues and trigger settings into bytes sent through
 * query_async. A single read is one AIN command. A scan first writes the range codes for each
 * channel and builds a 14-byte scan configuration. It then starts a scan thread, waits for that
 * thread to report ready, and only then starts the pacer. setTrigger and aLoadQueue store
 * mTrigMode, mRetrigCount and mAQueue, and later scans read them to build the option byte, the
 * channel mask and the range list.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Bth1208ls extends Ai_BthModule {
	
	private static final int FIFO_SIZE = 24*1024;
	/**
	 * Largest unsigned 32-bit value, the most the 4-byte pacer period field can hold; the minimum
	 * scan rate is the clock frequency divided by it.
	 */
	private static final long MAX_PACER_PERIOD = 4294967295L;
	
	private static final byte CMD_AIN = 0x10;
	private static final byte CMD_AINSCAN_START = 0x11;
	private static final byte CMD_AINCONFIG_W = 0x15;
	
	/**
	 * Trigger mode codes; getOptionsCode shifts the chosen one left by 2 into the scan option
	 * byte.
	 */
	private static final byte TRIG_EDGE_RISING = 1;
	private static final byte TRIG_EDGE_FALLING = 2;
	private static final byte TRIG_LEVEL_HIGH = 3;
	private static final byte TRIG_LEVEL_LOW = 4;
	
	/**
	 * Outside the 0..7 ADC channels; aIn reads the battery voltage for this number instead of
	 * sampling.
	 */
	private static final int BATTERY_VOLTAGE_CHAN = 128;
	
	/**
	 * Defaults to rising edge; setTrigger changes it, and it only reaches the device when a scan
	 * uses RETRIGGER or EXTTRIGGER.
	 */
	private byte mTrigMode;
	
	Ai_Bth1208ls(BthDaqDevice daqDev) {
		super(daqDev);
		double minRate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;
		EnumSet<AiScanOption> scanOptions = EnumSet.of(
				AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER,
				AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.BURSTIO,
				AiScanOption.NOCALIBRATEDATA, AiScanOption.RETRIGGER
		);
		setScanOptions(scanOptions);
		hasPacer(true);
		setTotalNumChans(8);
		setNumChans(AiChanMode.DIFFERENTIAL, 4);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		addChanType(0, 7, AiChanType.VOLTAGE);
		setResolution(12);
		setMinScanRate(minRate);
		setMaxScanRate(1024.0);
		setMaxThroughput(1024.0);
		setMaxBurstRate(50000.0);
		setMaxBurstThroughput(50000.0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(
				TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW,
				TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE
		));
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.of(
				AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING
		));
		setCalCoefsStartAddr(0);
		setCalDateAddr(512);
		// 40 coefficients: 4 differential channels times 8 differential gains, plus 8 single-ended
		// channels, matching the index formula in getCalCoefIndex.
		setCalCoefCount(8 * 5);
		setSampleSize(2);
		mTrigMode = TRIG_EDGE_RISING;
	}
	
	//device initialization
	void initialize() {
		try {
			// A failure here is only printed, and initialization continues.
			loadAdcCoefficients();
		} catch (ULException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit)
			throws ULException {
		double data=0.0;
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		//handle read of internal battery voltage
		if (channel == BATTERY_VOLTAGE_CHAN) {
			if (unit == null || unit != AiUnit.VOLTS) {
				throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
			}
			// Skips argument checks, range mapping and calibration.
			return daqDev().readBatteryVoltage();
		}
		//perform usual analog input operations
		check_AIn_Args(channel, chanMode, range, unit);
		
		int rangeCode = 0x0;
		rangeCode = mapRangeCode(chanMode, range);
		
		byte chanModeCode = (byte)((chanMode==AiChanMode.SINGLE_ENDED) ? 0:1); //single-ended:0 differential:1
		
	  //setup the outlist
		ByteBuffer params = DaqDevice.createByteBuffer(3);
		// Three parameter bytes: channel, mode code, range code.
		params.put((byte)channel);
		params.put(chanModeCode);
		params.put((byte)rangeCode);
	  //setup the inlist
		ByteBuffer aiDataBuf=DaqDevice.createByteBuffer(2);
		  
	  errInfo = daqDev().query_async(CMD_AIN, params, aiDataBuf, null, BthDaqDevice.DEFAULT_IO_TO, (byte) 0);
		if (errInfo == ErrorInfo.NOERROR) {
			aiDataBuf.rewind();
			// getShort is signed, so the mask keeps only the 12 data bits; for example 0xF123
			// becomes 0x123 (291).
			long rawData = ((long)aiDataBuf.getShort())&0x0FFFL;		
			data = calData(channel, chanMode, range, rawData, unit);			
		} else {
			throw new ULException(getAppContext(), errInfo);
		}	  
		return data;
	}

	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range,
			int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit,
			double[][] data) throws ULException {
		
		ErrorInfo errorInfo = ErrorInfo.NOERROR;
		// With a queue loaded, its length sets the channel count and lowChan/highChan no longer
		// do.
		int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);	  		
		// The range codes are written to the device before the scan configuration is built and
		// sent.
		aInConfig(lowChan, highChan, chanMode, range);
	  //setup scan config array
		ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, chanMode, samplesPerChan, rate, options);
	  //create the scan thread
	  mAInScanThread = new Ai_BthScanThread(daqDev());
	  mAInScanThread.setPriority(Thread.MAX_PRIORITY);
	  mAInScanThread.setScanInfo(chanCount, samplesPerChan, rate,
	  		getSampleSize(), getResolution(), options, calCoefs, data, unit);	  
	  //start the scan thread and wait until it is ready to transfer
	  mAInScanThread.start();
	  // Polls every millisecond; the pacer starts only after the thread says it can take data.
	  while(!mAInScanThread.readyToTransfer()) {
		  try {
			  Thread.sleep(1);
		  } catch(InterruptedException e) {
			  e.printStackTrace();
		  }
	  }
	  //Start the PACER
	  errorInfo = pacerStart(scanCfg);
	  if (errorInfo == ErrorInfo.NOERROR) {
		  mAInScanThread.startTransfer();
	  	setScanState(1);
			// This rate was computed by calcPacerPeriod while scanConfigArray ran.
			return actualScanRate();
	  } else {
	  	// A pacer start failure stops the background thread before throwing.
	  	stopBackground();
	  	throw new ULException(getAppContext(), errorInfo);
		}
	}
	
	//do ain config 
	private void aInConfig(int lowChan, int highChan, AiChanMode chanMode,
			Range range) throws ULException {
		  ErrorInfo errorInfo = ErrorInfo.NOERROR;
		  int chan = 0;
		  int rangeCount = 0;
		  int rangeCode = 0;
	  		
		  rangeCount = getNumChans(chanMode);  	  
		  // One range byte per channel of the mode: 8 for single-ended, 4 for differential.
		  ByteBuffer rangeBuffer = DaqDevice.createByteBuffer(rangeCount);
		  if (!queueEnabled()) {
	  		rangeCode = mapRangeCode(chanMode, range);
				for (int i = 0 ; i < rangeCount; ++i)
		  		rangeBuffer.put((byte)rangeCode);
			}
		  else {
		    for (int i = 0 ; i < queueLength(); ++i) {
		    	chan = mAQueue.get(i).channel;
		    	rangeCode = mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
		    	// Absolute put indexed by channel number, not queue position.
		    	rangeBuffer.put(chan, (byte)rangeCode);
		    }
		    // Absolute puts leave the position unchanged, so it is moved to rangeCount to match
		    // the other branch, where relative puts end there.
		    rangeBuffer.position(rangeCount);
		  }
		  errorInfo = daqDev().query_async(CMD_AINCONFIG_W, rangeBuffer, null, null, BthDaqDevice.DEFAULT_IO_TO, (byte)0);
		  if (errorInfo != ErrorInfo.NOERROR)
		    throw new ULException(getAppContext(), errorInfo);
	}
	
	ByteBuffer scanConfigArray(int lowChan, int highChan, AiChanMode chanMode,
	  		int numPoints, double rate, EnumSet<AiScanOption> options) {	  	
	  	// Layout: scan count (4 bytes), retrigger count (4), pacer period (4), channel mask (1),
	  	// option byte (1).
	  	ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);
	  	byte channelMask = getChannelMask(lowChan, highChan);
	  	int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
	  	// aLoadQueue rejects mixed modes, so the first element's mode holds for the whole queue.
	  	AiChanMode mode = queueEnabled() ? mAQueue.get(0).mode : chanMode;
	  	int scanCount = numPoints * chanCount;
	  	// The int cast keeps the low 32 bits, so a period up to the unsigned maximum is written
	  	// unchanged by putInt.
	  	int period = (int) calcPacerPeriod(rate, chanCount, options);
	  	byte optionCode = getOptionsCode(mode, options);
	  	int retrigCount = 0;
	  	
	  	// Samples per trigger, e.g. numPoints 100 and 4 channels: mRetrigCount 0 gives 400, 10
	  	// gives 40, and 200 gives 400 unless CONTINUOUS, where it gives 800.
	  	if (options.contains(AiScanOption.RETRIGGER)) {
	  		if (mRetrigCount <= 0)
	  			retrigCount = numPoints * chanCount;
	  		else if (!options.contains(AiScanOption.CONTINUOUS)) {
	  			retrigCount = (mRetrigCount > numPoints) ? numPoints * chanCount :
	  				mRetrigCount * chanCount;
	  		}
	  		else
	  			retrigCount = mRetrigCount * chanCount;
	  	}
	  	// A scan count of 0 marks a continuous scan.
	  	if (options.contains(AiScanOption.CONTINUOUS))
	  		scanCount = 0;
	  	scanCfg.putInt(scanCount);
	  	scanCfg.putInt(retrigCount);
	  	scanCfg.putInt(period);
	  	scanCfg.put(channelMask);
	  	scanCfg.put(optionCode);
	  	return scanCfg;
	  }

	private ErrorInfo pacerStart(ByteBuffer scanCfg) {
	  	return daqDev().query_async(CMD_AINSCAN_START, scanCfg, null, null, BthDaqDevice.DEFAULT_IO_TO, (byte)0);
	  }	
	
	 /**
	  * One bit per channel, e.g. channels 2..5 give 0x3C and a queue of channels 0 and 3 gives
	  * 0x09.
	  */
	 byte getChannelMask(int lowChan, int highChan) {
		  byte chanMask = 0x0;
		  if (!queueEnabled()) {
		    for (int chan = lowChan;  chan <= highChan; ++chan)
		    	chanMask |= 1  << chan;
		    return chanMask;
		  }
		  else {
		    for (int i = 0; i < queueLength(); ++i)
		    	chanMask |= 0x1 << mAQueue.get(i).channel;
		    return chanMask;
		  }
	  }
	  
		long calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options) {
	  	long period = 0;
	  	double actualRate = rate;	  	
	  	// With an external clock no pacer period is used, and the requested rate is reported as
	  	// the actual rate.
	  	if (options.contains(AiScanOption.EXTCLOCK)) {
	  		period = 0;
	  		actualRate = rate;
	  	} else {
	  		double clockFreq = daqDev().getClockFreq();
	  		// Example with a clock of 1,000,000, rate 100 and 4 channels: period 2500 drops to
	  		// 2499, and the actual rate is 1e6/((2499+1)*4), 100.
	  		period = (long)(clockFreq / (rate * chanCount));
	  		if (period > 0) period--;
	  		actualRate = clockFreq / ((period + 1L) * chanCount);
	  		// Raises the period until the per-channel rate no longer exceeds the limit
	  		// getMaxScanRate gives for these options.
	  		while (actualRate > getMaxScanRate(options) / chanCount) {
	  			period++;
	  			actualRate = clockFreq / ((period + 1.0) * chanCount);
	  		}
	      //if period > maximum counter value, set to max counter value. 
	      if (period > MAX_PACER_PERIOD)
	      	period = MAX_PACER_PERIOD;
	  	}
	  	setActualScanRate(actualRate);
	    return period;
	  }
	  
	 /**
	  * Bit 1 holds the mode, bits 2..4 the trigger mode and bit 5 retrigger; e.g. differential,
	  * RETRIGGER and falling edge give 0x02|0x08|0x20 = 0x2A.
	  */
	 private byte getOptionsCode(AiChanMode chanMode, EnumSet<AiScanOption> options) {
		 byte optcode=0x0;
		 byte chanModeCode = (byte)((chanMode==AiChanMode.SINGLE_ENDED) ? 0:1);
		 optcode = (byte)(chanModeCode<<1);
		 
		 if (options.contains(AiScanOption.RETRIGGER)) {
		 	optcode |= 0x20;
		 	optcode |= mTrigMode<<2;
		 }
		 else if (options.contains(AiScanOption.EXTTRIGGER)) {
		 	optcode |= mTrigMode<<2;
		 }
		 return optcode;
	 }
	 
	/**
	 * Single-ended supports only BIP10VOLTS (code 0). Differential codes run from 0 for BIP20VOLTS
	 * to 7 for BIP1VOLTS, and any other range throws BADRANGE.
	 */
	private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException {
		int rangeCode;
		if (chanMode == AiChanMode.SINGLE_ENDED) {
			switch(range) {
				case BIP10VOLTS:
		    	rangeCode = 0x0;
		    	break;
		    default:
		    	throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
	  } else {
			switch(range) {
				case BIP20VOLTS:
					rangeCode = 0x0;
		    	break;
		  	case BIP10VOLTS:
		    	rangeCode = 0x1;
		    	break;
		  	case BIP5VOLTS:
		    	rangeCode = 0x2;
		    	break;
		  	case BIP4VOLTS:
		    	rangeCode = 0x3;
		    	break;
		  	case BIP2PT5VOLTS:
		    	rangeCode = 0x4;
		    	break;
		  	case BIP2VOLTS:
		    	rangeCode = 0x5;
		    	break;
		  	case BIP1PT25VOLTS:
		    	rangeCode = 0x6;
		    	break;
		  	case BIP1VOLTS:
		    	rangeCode = 0x7;
		    	break;
		  	default:
		    	throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}
		return rangeCode;
	}
	
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		int gainIndex;
		check_GetCalCoefIndex_Args(channel, chanMode, range);
		if (chanMode == AiChanMode.SINGLE_ENDED) {
			switch(range) {
				case BIP10VOLTS:
					gainIndex = 8;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		} else {
			switch(range) {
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
		// Differential channel 2 at BIP5VOLTS gives 4*2+2 = 10; single-ended channel 7 uses gain
		// index 8, giving 4*8+7 = 39, the last of 40.
		return getNumChans(AiChanMode.DIFFERENTIAL)*gainIndex + channel;
	}
	
	synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold,
			double highThreshold, ThresholdUnit unit, long retriggerCount) throws ULException {
		if (type == null)
			throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		// Of the arguments, only type and retriggerCount change state here.
		switch (type) {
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
		// Counts above Integer.MAX_VALUE are rejected. Counts of zero or below are stored, and
		// scanConfigArray treats them as one full scan per trigger.
		if (retriggerCount > Integer.MAX_VALUE) {
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}
		mRetrigCount = (int) retriggerCount;
	}
	
	synchronized void aLoadQueue(AQueueElement [] queue) throws ULException {
		// A null or empty array clears the queue.
		if (queue == null || queue.length == 0) {
			mAQueue = null;
			return;
		}
		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
	  int rangeCode = 0;
	  AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
	  EnumSet<AiChanMode> supportedChanModes = getChanModes();
	        
	  for (int i = 0 ; i < queue.length; ++i) {
	  	if (queue[i] == null)
	  		throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);        
	  	if (queue[i].mode == null || !supportedChanModes.contains(queue[i].mode))
	  		throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);        
	  	// The whole queue's length is checked against the limit for each element's mode.
	  	if (queue.length > getMaxQueueLength(queue[i].mode))
	  		throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);	  
	  	if (chanMode != queue[i].mode)
	  		throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);	          	        
	  	// Requiring each channel to exceed the previous one enforces the UNIQUE and ASCENDING
	  	// queue limitations.
	  	if (queue[i].channel >=  getNumChans(chanMode) || 
	  			(i > 0 && queue[i].channel <= queue[i-1].channel)) {
	  			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
	  	}
	  	// Throws BADRANGE when the range is not valid for the mode.
	  	rangeCode = mapRangeCode(chanMode, queue[i].range);
	  	tempAQueue.add(queue[i]);
	  }
		// The stored queue is replaced only after every element passes, so a rejected load leaves
		// the previous queue in place.
		mAQueue = tempAQueue;
	}
	
	/**
	 * Registers the same ranges that mapRangeCode and getCalCoefIndex accept for each mode.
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
}
