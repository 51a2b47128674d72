package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Provides information about the device's digital I/O capabilities.
 * 
 */
public class DioInfo
{
	/**
	 * Null until setNumPorts runs. getNumPorts reports 0 in that state, and every per-port
	 * accessor then does nothing or returns its default.
	 */
	private PortInfo mPortInfo[];

	private double mDiMinScanRate = 0.0;
	private double mDiMaxScanRate = 0.0;
	private double mDiMaxThroughput = 0.0;
	private EnumSet<DioScanOption> mDiScanOptions;
	private int mDiFifoSize = 0;
	
	private double mDoMinScanRate = 0.0;
	private double mDoMaxScanRate = 0.0;
	private double mDoMaxThroughput = 0.0;
	private EnumSet<DioScanOption> mDoScanOptions;
	private int mDoFifoSize = 0;

	private EnumSet<TriggerType> mDiTriggerTypes;
	private EnumSet<TriggerType> mDoTriggerTypes;
	
	private boolean mHasPacer;

	DioInfo()
	{
		// The scan option and trigger sets start empty, not null, so their getters return an empty
		// set before anything is set.
		mHasPacer = false;
		mDiScanOptions = EnumSet.noneOf(DioScanOption.class);
		mDiTriggerTypes = EnumSet.noneOf(TriggerType.class);
		
		mDoScanOptions = EnumSet.noneOf(DioScanOption.class);
		mDoTriggerTypes = EnumSet.noneOf(TriggerType.class);
	}

	void setNumPorts(int numPorts)
	{
		// Replaces the array, discarding any earlier port data. Each slot stays null until a
		// setter fills that port.
		mPortInfo = new PortInfo[numPorts];
	}

	/**
	 * Gets the number of ports that are available.
	 * 
	 * @return Returns the number of supported ports.
	 */
	public int getNumPorts()
	{
		int numPorts = 0;
		
		if(mPortInfo != null)
			numPorts = mPortInfo.length;
		
		return numPorts;
	}

	/**
	 * Provides detailed information about a digital port at the given index.
	 * 
	 * @param portNum Index of the port to retrieve information for.
	 * @return null if the portNum is invalid otherwise information about the digital port at 
	 * supplied index.
	 */
	public PortInfo getPortInfo(int portNum)
	{
		PortInfo portInfo = null;
		
		// Only the upper bound is checked, so a negative portNum throws
		// ArrayIndexOutOfBoundsException. Callers must pass 0 or more.
		if(portNum < this.getNumPorts())
		{
			// A slot that no setter has filled gives null.
			if(mPortInfo[portNum] != null)
				portInfo = mPortInfo[portNum];
		}
		
		return portInfo;
	}

	void setPortType(int portNum, DigitalPortType type)
	{
		if(portNum < this.getNumPorts())
		{
			// Each setter creates the PortInfo on first use, so type, bit count and IO type may be
			// set in any order.
			if(mPortInfo[portNum] == null )
				mPortInfo[portNum] = new PortInfo(portNum);
			
			mPortInfo[portNum].setType(type);
		}
	}

	DigitalPortType getPortType(int portNum)
	{
		DigitalPortType type = null;
		
		if(portNum < this.getNumPorts())
		{
			if(mPortInfo[portNum] != null)
				type = mPortInfo[portNum].getType();
		}
		
		return type;
	}

	void setNumBits(int portNum, int bitCount)
	{
		if(portNum < this.getNumPorts())
		{
			if(mPortInfo[portNum] == null )
				mPortInfo[portNum] = new PortInfo(portNum);
			
			mPortInfo[portNum].setNumBits(bitCount);
		}
	}

	int getNumBits(int portNum)
	{
		int bitCount = 0;
		
		if(portNum < this.getNumPorts())
		{
			if(mPortInfo[portNum] != null)
				bitCount = mPortInfo[portNum].getNumBits();
		}
		
		return bitCount;
	}

	void setPortIOType(int portNum, DigitalPortIOType ioType)
	{
		if(portNum < this.getNumPorts())
		{
			if(mPortInfo[portNum] == null )
				mPortInfo[portNum] = new PortInfo(portNum);
			
			mPortInfo[portNum].setPortIOType(ioType);
		}
	}

	DigitalPortIOType getPortIOType(int portNum)
	{
		DigitalPortIOType ioType = null;
		
		if(portNum < this.getNumPorts())
		{
			if(mPortInfo[portNum] != null)
				ioType = mPortInfo[portNum].getPortIOType();
		}
		
		return ioType;
	}
	
	/**
	 * Gets a value indicating whether the board can perform timed or externally clocked operations.
	 * 
	 * @return Returns True if the device can perform a timed operation; otherwise False.
	 */
	public boolean hasPacer()
	{
		return mHasPacer;
	}

	void hasPacer(boolean hasPacer)
	{
		mHasPacer = hasPacer;
	}
	
	void setMinScanRate(ScanDirection direction, double minRate)
	{
		// Any direction other than INPUT, null included, goes to the output fields. The same split
		// applies in every direction-keyed accessor below.
		if(direction == ScanDirection.INPUT)
			mDiMinScanRate = minRate;
		else
			mDoMinScanRate = minRate;
	}
	
	/**
	 * The minimum allowed scan rate.
	 * 
	 * @param direction specify the scan direction.
	 * @return Returns The minimum scan rate.
	 */
	public double getMinScanRate(ScanDirection direction)
	{
		if(direction == ScanDirection.INPUT)
			return mDiMinScanRate;
		else
			return mDoMinScanRate;
	}
	
	void setMaxScanRate(ScanDirection direction, double maxRate)
	{
		if(direction == ScanDirection.INPUT)
			mDiMaxScanRate = maxRate;
		else
			mDoMaxScanRate = maxRate;
	}
	
	/**
	 * The maximum allowed scan rate.
	 * 
	 * @param direction specify the scan direction.
	 * @return Returns the maximum scan rate.
	 */
	public double getMaxScanRate(ScanDirection direction)
	{
		if(direction == ScanDirection.INPUT)
			return mDiMaxScanRate;
		else
			return mDoMaxScanRate;
	}
	
	void setMaxThroughput(ScanDirection direction, double maxThroughput)
	{
		if(direction == ScanDirection.INPUT)
			mDiMaxThroughput = maxThroughput;
		else
			mDoMaxThroughput = maxThroughput;
	}
	
	/**
	 * The maximum allowed throughput.
	 * 
	 * @param direction specify the scan direction.
	 * 
	 * @return Returns the max sustained digital throughput, in samples per second.
	 */
	public double getMaxThroughput(ScanDirection direction)
	{
		if(direction == ScanDirection.INPUT)
			return mDiMaxThroughput;
		else
			return mDoMaxThroughput;
	}
	
	void setMaxBurstThroughput(double maxThroughput)
	{}
	
	void setMaxBurstRate(double maxRate)
	{}
	
	void setFifoSize(ScanDirection direction, int size)
	{
		if(direction == ScanDirection.INPUT)
			mDiFifoSize = size;
		else
			mDoFifoSize = size;
	}
	
	/**
	 * Gets the size of the fifo on the device.
	 * 
	 * @param direction specify the scan direction.
	 * @return Returns the FIFO size in samples per element count.
	 */
	public int getFifoSize(ScanDirection direction)
	{
		if(direction == ScanDirection.INPUT)
			return mDiFifoSize;
		else
			return mDoFifoSize;
	}
	
	void setScanOptions(ScanDirection direction, EnumSet<DioScanOption> Options)
	{
		// Stores the caller's set itself. getScanOptions returns that same object, so later
		// changes by either side are shared.
		if(direction == ScanDirection.INPUT)
			mDiScanOptions = Options;
		else
			mDoScanOptions = Options;
	}
	
	/**
	 * Gets the scanning options for the device.
	 * 
	 * @param direction specify the scan direction.
	 * @return Returns the allowed scanning option flags.
	 */
	public EnumSet<DioScanOption> getScanOptions(ScanDirection direction)
	{
		if(direction == ScanDirection.INPUT)
			return mDiScanOptions;
		else
			return mDoScanOptions;
	}
	
	void setTriggerTypes(ScanDirection direction, EnumSet<TriggerType> triggerTypes)
	{
		// Merges into the existing set. Repeated calls accumulate types and never remove any.
		if(direction == ScanDirection.INPUT)
			mDiTriggerTypes.addAll(triggerTypes);
		else
			mDoTriggerTypes.addAll(triggerTypes);
	}
	
	/**
	 * Gets a value indicating the type of triggers that the device supports.
	 * 
	 * @param direction specify the scan direction.
	 * @return Returns the trigger types supported.
	 */
	public EnumSet<TriggerType> getTriggerTypes(ScanDirection direction)
	{
		
		// Returns a copy, so callers cannot change the stored trigger types.
		if(direction == ScanDirection.INPUT)
			return mDiTriggerTypes.clone();
		else
			return mDoTriggerTypes.clone();
	}
	
	/**
	 * Gets the trigger types for a specific trigger source.
	 * 
	 * @param direction specify the scan direction.
	 * @param sourceType specify the type of source the trigger is to be fired from.
	 * @return Returns the trigger types for a specific trigger source.
	 */
	public EnumSet<TriggerType> getTriggerTypes(ScanDirection direction, TriggerSourceType sourceType)
	{
		EnumSet<TriggerType> triggerTypes = EnumSet.noneOf(TriggerType.class);
		EnumSet<TriggerType> scanTriggerTypes;
		
		
		if(direction == ScanDirection.INPUT)
			scanTriggerTypes = mDiTriggerTypes.clone();
		else
			scanTriggerTypes = mDoTriggerTypes.clone();
		
		for(TriggerType triggerType : scanTriggerTypes)
		{
			// Keeps only types from the given source. The result is empty when none match.
			if (triggerType.getSourceType() == sourceType)
			{
				triggerTypes.add(triggerType);
			}
		}
		
		return triggerTypes;
    }
}
