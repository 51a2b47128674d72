package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * The analog output part of a device. A device class creates one per-device module (for example
 * Ao_Usb1208hs) with the number of output channels it has; the module builds the public AoDevice
 * that hands the application's calls back to it. The checks here run before the per-device module
 * talks to the device.
 */
abstract class Ao_Module extends IO_Module
{
	/** A calibration coefficient is a slope and an offset, each a 4-byte float. */
	static final int CAL_COEF_SIZE = 8;

	private AoDevice mDev;

	private int mNumChans;
	private int mResolution;
	private EnumSet<Range> mRanges = EnumSet.noneOf(Range.class);
	private EnumSet<AoUnit> mUnits = EnumSet.of(AoUnit.VOLTS);
	private boolean mHasPacer = false;
	private double mMinScanRate = 0;
	private double mMaxScanRate = 0;
	private double mMaxThroughput = 0;
	private EnumSet<AoScanOption> mScanOptions = EnumSet.noneOf(AoScanOption.class);
	private int mSampleSize = 2;
	/** EEPROM address of the first slope/offset pair, one pair per channel; -1 means none stored. */
	private int mCalCoefsStartAddr = -1;
	/** One coefficient per channel; the ideal pair (slope 1, offset 0) until initialize loads them. */
	protected CalCoef[] mCalCoefs;

	Ao_Module(DaqDevice daqDevice, int numChans)
	{
		super(daqDevice);
		mNumChans = numChans;

		mCalCoefs = new CalCoef[numChans];
		for (int chan = 0; chan < numChans; chan++)
		{
			mCalCoefs[chan] = new CalCoef();
			mCalCoefs[chan].slope = 1.0;
			mCalCoefs[chan].offset = 0.0;
		}

		mDev = new AoDevice(this);
	}

	AoDevice getDev() { return mDev; }

	/**
	 * Failures are only printed, as in the analog input modules, so a device without stored
	 * coefficients still connects and keeps the ideal ones.
	 */
	@Override
	void initialize()
	{
		try
		{
			loadDacCoefficients();
		}
		catch (ULException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads one slope/offset float pair per channel, in channel order, from the CAL region.
	 */
	void loadDacCoefficients() throws ULException
	{
		if (mCalCoefsStartAddr == -1 || getScanState() != 0)
			return;

		int calBlockSize = mNumChans * CAL_COEF_SIZE;
		ByteBuffer buffer = DaqDevice.createByteBuffer(calBlockSize);

		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, mCalCoefsStartAddr, buffer, calBlockSize);
		buffer.rewind();

		for (int chan = 0; chan < mNumChans; chan++)
		{
			CalCoef calCoef = new CalCoef();
			calCoef.slope = buffer.getFloat();
			calCoef.offset = buffer.getFloat();
			mCalCoefs[chan] = calCoef;
		}
	}

	//***********************************************AoDevice***********************************************///

	abstract void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException;

	double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
			EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	Status getStatus() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void stopBackground() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	//***********************************************scaling***********************************************///

	/**
	 * Turns a value into DAC counts for one channel: volts are scaled over the range
	 * (daqDev().getEUScaling, so a device may override a range's span), then the channel's
	 * calibration is applied and the result is clamped to 0..2^resolution - 1.
	 */
	long toCounts(int channel, Range range, AoUnit unit, double dataValue)
	{
		CalCoef coef = getScanCalCoef(channel, range, unit, true);
		long fullScale = (1L << mResolution) - 1;
		long counts = (long) (coef.slope * dataValue + coef.offset + 0.5D);

		if (counts > fullScale)
			counts = fullScale;
		else if (counts < 0)
			counts = 0;

		return counts;
	}

	/**
	 * One coefficient that does scaling and calibration at once, in the form UsbTransferOut uses:
	 * counts = slope * value + offset. Without calibration the channel's pair counts as the ideal
	 * (1, 0).
	 */
	CalCoef getScanCalCoef(int channel, Range range, AoUnit unit, boolean calibrate)
	{
		double calSlope = calibrate ? mCalCoefs[channel].slope : 1.0;
		double calOffset = calibrate ? mCalCoefs[channel].offset : 0.0;
		double lsbPerUnit = 1.0;
		double unitOffset = 0.0;

		if (unit == AoUnit.VOLTS)
		{
			EUScale euScale = daqDev().getEUScaling(range);
			lsbPerUnit = (1L << mResolution) / euScale.scale;
			unitOffset = euScale.offset;
		}

		CalCoef coef = new CalCoef();
		coef.slope = calSlope * lsbPerUnit;
		coef.offset = calOffset - calSlope * lsbPerUnit * unitOffset;
		return coef;
	}

	/** Coefficients for the channels lowChan..highChan, in scan order. */
	CalCoef[] getScanCalCoefs(int lowChan, int highChan, Range range, EnumSet<AoScanOption> options, AoUnit unit)
	{
		boolean calibrate = !options.contains(AoScanOption.NOCALIBRATEDATA);
		CalCoef[] coefs = new CalCoef[highChan - lowChan + 1];

		for (int chan = lowChan; chan <= highChan; chan++)
			coefs[chan - lowChan] = getScanCalCoef(chan, range, unit, calibrate);

		return coefs;
	}

	//***********************************************checks***********************************************///

	void check_AOut_Args(int channel, Range range, AoUnit unit, double dataValue) throws ULException
	{
		if (channel < 0 || channel >= mNumChans)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);
		}

		if (range == null || !mRanges.contains(range))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}

		if (unit == null || !mUnits.contains(unit))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
		}

		if (unit == AoUnit.VOLTS && (dataValue < range.getMinValue() || dataValue > range.getMaxValue()))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDAVAL);
		}
	}

	void check_AOutScan_Args(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
			EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException
	{
		if (lowChan < 0 || lowChan >= mNumChans || highChan < 0 || highChan >= mNumChans)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);
		}

		if (highChan < lowChan)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		int chanCount = highChan - lowChan + 1;

		if (range == null || !mRanges.contains(range))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}

		if (unit == null || !mUnits.contains(unit))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
		}

		if (hasPacer() == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
		}

		// 1 = scan running
		if (getScanState() == 1)
		{
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
		}

		if (options == null || !mScanOptions.containsAll(options))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
		}

		if (samplesPerChan <= 0)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}

		// The rate is the per-channel rate; the throughput is the rate times the channel count.
		// With an external clock the device is paced from outside and the limits are skipped.
		if (rate <= 0)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADRATE);
		}

		if (!options.contains(AoScanOption.EXTCLOCK))
		{
			if (rate < mMinScanRate || rate > mMaxScanRate || rate * chanCount > mMaxThroughput)
			{
				throw new ULException(getAppContext(), ErrorInfo.BADRATE);
			}
		}

		if (data == null)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);
		}

		// One row per channel, each with at least samplesPerChan values.
		if (data.length < chanCount || data[0] == null || data[0].length < samplesPerChan)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
		}
	}

	//*************************************info*****************************************//

	int getNumChans() { return mNumChans; }

	void setResolution(int resolution) { mResolution = resolution; }

	int getResolution() { return mResolution; }

	void addRange(Range range) { mRanges.add(range); }

	EnumSet<Range> getRanges() { return mRanges.clone(); }

	EnumSet<AoUnit> getUnits() { return mUnits.clone(); }

	boolean hasPacer() { return mHasPacer; }

	void hasPacer(boolean hasPacer) { mHasPacer = hasPacer; }

	void setMinScanRate(double minRate) { mMinScanRate = minRate; }

	double getMinScanRate() { return mMinScanRate; }

	void setMaxScanRate(double maxRate) { mMaxScanRate = maxRate; }

	double getMaxScanRate() { return mMaxScanRate; }

	void setMaxThroughput(double maxThroughput) { mMaxThroughput = maxThroughput; }

	void setScanOptions(EnumSet<AoScanOption> options) { mScanOptions = options; }

	EnumSet<AoScanOption> getScanOptions() { return mScanOptions.clone(); }

	void setSampleSize(int size) { mSampleSize = size; }

	int getSampleSize() { return mSampleSize; }

	void setCalCoefsStartAddr(int addr) { mCalCoefsStartAddr = addr; }
}
