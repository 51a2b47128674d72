package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * The analog input part of a device. A device class creates one per-device module (for example
 * Ai_Usb1608g) that declares the channels, ranges, rates, queue limits and calibration layout here;
 * the module builds the public AiDevice that hands the application's calls back to it. The checks
 * and the scaling here run before and after the per-device module talks to the device.
 */
abstract class Ai_Module extends IO_Module
{
	/**
	 * The calibration date is stored as six bytes: year offset from 2000, month, day, hours,
	 * minutes, seconds.
	 */
	private static final int CAL_DATE_SIZE = 6;
	// Calibration coefficients
	static final int CAL_COEF_SIZE = 8;

	private AiDevice mDev;

	/** The loaded channel queue; null when no queue is loaded. */
	protected ArrayList<AQueueElement> mAQueue = null;
	/** Samples per trigger for RETRIGGER scans, set by setTrigger; 0 or less means the whole scan. */
	protected int mRetrigCount = 0;
	/** Slope/offset pairs in the order of getCalCoefIndex; null or empty until loaded. */
	protected ArrayList<CalCoef> mCalCoefs = null;
	protected TransferMode mTransferMode = TransferMode.BLOCKIO;

	private boolean mCalModeEnabled = false;
	private EnumSet<AiScanOption> mScanOptions = EnumSet.noneOf(AiScanOption.class);
	private boolean mHasPacer = false;
	private boolean mHasTempChan = false;
	private int mTotalNumChans = 0;
	private EnumMap<AiChanMode, Integer> mNumChans = new EnumMap<AiChanMode, Integer>(AiChanMode.class);
	private HashMap<Integer, AiChanType> mChanTypes = new HashMap<Integer, AiChanType>();
	private HashMap<Integer, EnumSet<TcType>> mTcTypes = new HashMap<Integer, EnumSet<TcType>>();
	private int mResolution = 0;
	private double mMinScanRate = 0;
	private double mMaxScanRate = 0;
	private double mMaxThroughput = 0;
	private double mMaxBurstRate = 0;
	private double mMaxBurstThroughput = 0;
	private int mFifoSize = 0;
	private EnumSet<AiChanMode> mChanModes = EnumSet.noneOf(AiChanMode.class);
	private EnumMap<AiChanMode, EnumSet<Range>> mRanges = new EnumMap<AiChanMode, EnumSet<Range>>(AiChanMode.class);
	private EnumSet<AiUnit> mUnits = EnumSet.noneOf(AiUnit.class);
	private EnumSet<TriggerType> mTriggerTypes = EnumSet.noneOf(TriggerType.class);
	private EnumMap<AiChanMode, Integer> mMaxQueueLength = new EnumMap<AiChanMode, Integer>(AiChanMode.class);
	private EnumSet<AiQueueType> mQueueTypes = EnumSet.noneOf(AiQueueType.class);
	private EnumSet<AiChanQueueLimitation> mChanQueueLimitations = EnumSet.noneOf(AiChanQueueLimitation.class);
	private int mCalCoefsStartAddr = -1;
	private int mCalCoefCount = 0;
	private int mCalDateAddr = -1;
	private int mSampleSize = 2;

	Ai_Module(DaqDevice daqDevice)
	{
		super(daqDevice);
		mDev = new AiDevice(this);
	}

	AiDevice getDev() { return mDev; }

	//***********************************************AiDevice***********************************************///

	public double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate,
			EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public double tIn(int channel, TempScale scale) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public void tInScan(int lowChan, int highChan, TempScale scale, double[] data) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void aLoadQueue(AQueueElement[] queue) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit unit,
			long retriggerCount) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public Status getStatus() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void stopBackground() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void calibrate() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	Date getCalDate() throws ULException {
		int calDateAddr = getCalDateAddr();
		if (calDateAddr == -1)
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);

		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());
		calDateBuffer.rewind();

		// The year is masked as unsigned; the other fields are read signed and rejected by
		// isCalDateValid if out of range.
		int year = calDateBuffer.get() & 0xff;
		int month = calDateBuffer.get();
		int day = calDateBuffer.get();
		int hours = calDateBuffer.get();
		int minutes = calDateBuffer.get();
		int seconds = calDateBuffer.get();

		if (Utility.isCalDateValid(2000 + year, month, day, hours, minutes, seconds) == false)
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);

		// java.util.Date counts years from 1900 and months from 0, so 2000 + year becomes year +
		// 100 and month becomes month - 1.
		return new Date(year + 100, month - 1, day, hours, minutes, seconds);
	}

	/**
	 * Reads getCalCoefCount() slope/offset float pairs from EEPROM into mCalCoefs, one pair per
	 * channel, in channel order.
	 */
	void loadAdcCoefficients() throws ULException {

		// can't load coefficients while scanning...
		if (getScanState() != 0)
			return;

		if (mCalCoefs == null)
			mCalCoefs = new ArrayList<CalCoef>();
		else
			mCalCoefs.clear();

		// Each coefficient is two 4-byte floats, so 8 channels need 8 * 8 = 64 bytes.
		int calBlockSize = getCalCoefCount() * CAL_COEF_SIZE;
		ByteBuffer buffer = DaqDevice.createByteBuffer(calBlockSize);

		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), buffer, calBlockSize);

		// memRead leaves the position at the end of the data; rewind so the floats are read from
		// the start.
		buffer.rewind();

		for (int chan = 0; chan < getCalCoefCount(); chan++) {
			CalCoef calCoef = new CalCoef();

			calCoef.slope = buffer.getFloat();
			calCoef.offset = buffer.getFloat();
			mCalCoefs.add(calCoef);
		}

	}

	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setChanTcType(int chanNum, TcType tcType) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	TcType getChanTcType(int chanNum) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	//***********************************************scaling***********************************************///

	/**
	 * Turns one raw sample into the asked unit: the calibration coefficient of the channel and
	 * range is applied (not in calibration mode, nor before any are loaded), the counts are rounded
	 * and kept within 0..2^resolution - 1, and volts are scaled over the range.
	 */
	double calData(int channel, AiChanMode chanMode, Range range, long rawData, AiUnit unit) throws ULException
	{
		double data = rawData;

		if (!calModeEnabled() && mCalCoefs != null && !mCalCoefs.isEmpty())
		{
			CalCoef calCoef = mCalCoefs.get(getCalCoefIndex(channel, chanMode, range));
			long fullScale = (1L << mResolution) - 1;

			data = Math.floor(calCoef.slope * rawData + calCoef.offset + 0.5D);
			if (data > fullScale)
				data = fullScale;
			else if (data < 0)
				data = 0;
		}

		if (unit == AiUnit.VOLTS)
		{
			EUScale euScale = daqDev().getEUScaling(range);
			data = data * euScale.scale / (1L << mResolution) + euScale.offset;
		}

		return data;
	}

	/**
	 * One coefficient per scanned channel (the queue's elements when a queue is loaded), in the form
	 * the transfers use: value = slope * raw + offset. It joins the calibration (left out with
	 * NOCALIBRATEDATA, in calibration mode or before any are loaded) and the scaling to volts.
	 */
	CalCoef[] getScanCalCoefs(int lowChan, int highChan, AiChanMode chanMode, Range range, EnumSet<AiScanOption> options,
			AiUnit unit) throws ULException
	{
		boolean calibrate = !options.contains(AiScanOption.NOCALIBRATEDATA) && !calModeEnabled()
				&& mCalCoefs != null && !mCalCoefs.isEmpty();
		int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
		CalCoef[] coefs = new CalCoef[chanCount];

		for (int i = 0; i < chanCount; i++)
		{
			int chan = queueEnabled() ? mAQueue.get(i).channel : lowChan + i;
			AiChanMode mode = queueEnabled() ? mAQueue.get(i).mode : chanMode;
			Range chanRange = queueEnabled() ? mAQueue.get(i).range : range;

			CalCoef coef = new CalCoef();
			coef.slope = 1.0;
			coef.offset = 0.0;

			if (calibrate)
			{
				CalCoef calCoef = mCalCoefs.get(getCalCoefIndex(chan, mode, chanRange));
				coef.slope = calCoef.slope;
				coef.offset = calCoef.offset;
			}

			if (unit == AiUnit.VOLTS)
			{
				EUScale euScale = daqDev().getEUScaling(chanRange);
				double lsb = euScale.scale / (1L << mResolution);
				coef.slope *= lsb;
				coef.offset = coef.offset * lsb + euScale.offset;
			}
			coefs[i] = coef;
		}
		return coefs;
	}

	/** Degrees Celsius in the asked scale; NOSCALE keeps the value as the device gave it. */
	double convertTemp(double tempC, TempScale scale)
	{
		switch (scale)
		{
			case FAHRENHEIT:
				return tempC * 9.0 / 5.0 + 32.0;
			case KELVIN:
				return tempC + 273.15;
			default:
				return tempC;
		}
	}

	//***********************************************checks***********************************************///

	void check_AIn_Args(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
	{
		// mode, channel and range, as for a calibration coefficient
		check_GetCalCoefIndex_Args(channel, chanMode, range);

		if (unit == null || !mUnits.contains(unit))
			throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
	}

	void check_AInScan_Args(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate,
			EnumSet<AiScanOption> options, double[][] data) throws ULException
	{
		if (!mHasPacer)
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

		// 1 = scan running
		if (getScanState() == 1)
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

		// A loaded queue gives the channels, modes and ranges; they were checked when it was loaded.
		if (!queueEnabled())
		{
			if (chanMode == null || !mChanModes.contains(chanMode))
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

			int numChans = getNumChans(chanMode);
			if (lowChan < 0 || lowChan >= numChans || highChan < 0 || highChan >= numChans)
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			if (highChan < lowChan)
				throw new ULException(getAppContext(), ErrorInfo.BADARG);

			if (range == null || !mRanges.containsKey(chanMode) || !mRanges.get(chanMode).contains(range))
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}

		if (options == null || !mScanOptions.containsAll(options))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

		if (samplesPerChan <= 0)
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);

		int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;

		// The rate is per channel and the throughput is the rate times the channel count; with an
		// external clock the device is paced from outside and only a positive rate is asked for.
		if (rate <= 0)
			throw new ULException(getAppContext(), ErrorInfo.BADRATE);

		if (!options.contains(AiScanOption.EXTCLOCK))
		{
			double maxThroughput = options.contains(AiScanOption.BURSTIO) ? mMaxBurstThroughput : mMaxThroughput;

			if (rate < mMinScanRate || rate > getMaxScanRate(options) || rate * chanCount > maxThroughput)
				throw new ULException(getAppContext(), ErrorInfo.BADRATE);
		}

		if (data == null)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

		// One row per channel, each with at least samplesPerChan values.
		if (data.length < chanCount || data[0] == null || data[0].length < samplesPerChan)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
	}

	void check_GetCalCoefIndex_Args(int channel, AiChanMode chanMode, Range range) throws ULException
	{
		if (chanMode == null || !mChanModes.contains(chanMode))
			throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

		if (channel < 0 || channel >= getNumChans(chanMode))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		if (range == null || !mRanges.containsKey(chanMode) || !mRanges.get(chanMode).contains(range))
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
	}

	//*************************************info*****************************************//

	boolean queueEnabled() { return mAQueue != null && !mAQueue.isEmpty(); }

	int queueLength() { return mAQueue == null ? 0 : mAQueue.size(); }

	void enableCalMode(boolean enable) { mCalModeEnabled = enable; }

	boolean calModeEnabled() { return mCalModeEnabled; }

	TransferMode getTransferMode() { return mTransferMode; }

	void setScanOptions(EnumSet<AiScanOption> options) { mScanOptions = options; }

	void hasPacer(boolean hasPacer) { mHasPacer = hasPacer; }

	void hasTempChan(boolean hasTempChan) { mHasTempChan = hasTempChan; }

	void setTotalNumChans(int numChans) { mTotalNumChans = numChans; }

	int getTotalNumChans() { return mTotalNumChans; }

	void setNumChans(AiChanMode chanMode, int numChans) { mNumChans.put(chanMode, numChans); }

	int getNumChans(AiChanMode chanMode) { return mNumChans.containsKey(chanMode) ? mNumChans.get(chanMode) : 0; }

	void addChanType(int firstChan, int lastChan, AiChanType chanType)
	{
		for (int chan = firstChan; chan <= lastChan; chan++)
			mChanTypes.put(chan, chanType);
	}

	void addTcType(int firstChan, int lastChan, TcType tcType)
	{
		for (int chan = firstChan; chan <= lastChan; chan++)
		{
			if (!mTcTypes.containsKey(chan))
				mTcTypes.put(chan, EnumSet.noneOf(TcType.class));
			mTcTypes.get(chan).add(tcType);
		}
	}

	void setResolution(int resolution) { mResolution = resolution; }

	int getResolution() { return mResolution; }

	void setMinScanRate(double minRate) { mMinScanRate = minRate; }

	void setMaxScanRate(double maxRate) { mMaxScanRate = maxRate; }

	double getMaxScanRate() { return mMaxScanRate; }

	/** With BURSTIO the device's burst rate is the limit, else its scan rate. */
	double getMaxScanRate(EnumSet<AiScanOption> options)
	{
		return options.contains(AiScanOption.BURSTIO) ? mMaxBurstRate : mMaxScanRate;
	}

	void setMaxThroughput(double maxThroughput) { mMaxThroughput = maxThroughput; }

	void setMaxBurstRate(double maxRate) { mMaxBurstRate = maxRate; }

	void setMaxBurstThroughput(double maxThroughput) { mMaxBurstThroughput = maxThroughput; }

	void setFifoSize(int size) { mFifoSize = size; }

	void setChanModes(EnumSet<AiChanMode> chanModes) { mChanModes = chanModes; }

	EnumSet<AiChanMode> getChanModes() { return mChanModes.clone(); }

	void addRange(AiChanMode chanMode, Range range)
	{
		if (!mRanges.containsKey(chanMode))
			mRanges.put(chanMode, EnumSet.noneOf(Range.class));
		mRanges.get(chanMode).add(range);
	}

	void setUnits(EnumSet<AiUnit> units) { mUnits = units; }

	void setTriggerTypes(EnumSet<TriggerType> triggerTypes) { mTriggerTypes = triggerTypes; }

	void setMaxQueueLength(AiChanMode chanMode, int length) { mMaxQueueLength.put(chanMode, length); }

	int getMaxQueueLength(AiChanMode chanMode)
	{
		return mMaxQueueLength.containsKey(chanMode) ? mMaxQueueLength.get(chanMode) : 0;
	}

	void setQueueTypes(EnumSet<AiQueueType> queueTypes) { mQueueTypes = queueTypes; }

	void setChanQueueLimitations(EnumSet<AiChanQueueLimitation> limitations) { mChanQueueLimitations = limitations; }

	void setCalCoefsStartAddr(int addr) { mCalCoefsStartAddr = addr; }

	int getCalCoefsStartAddr() { return mCalCoefsStartAddr; }

	void setCalCoefCount(int count) { mCalCoefCount = count; }

	int getCalCoefCount() { return mCalCoefCount; }

	void setCalDateAddr(int addr) { mCalDateAddr = addr; }

	int getCalDateAddr() { return mCalDateAddr; }

	void setSampleSize(int size) { mSampleSize = size; }

	int getSampleSize() { return mSampleSize; }
}
