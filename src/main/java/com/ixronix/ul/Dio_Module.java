/*
 * Holds the digital I/O state of one device and checks the arguments of each digital operation
 * before it runs. Port layout, pacer, rate limits and scan options live in the DioInfo held here
 * and are reached through thin setters and getters, while a per-port BitSet mask records which
 * bits are set to output. Each check_ method reads that layout and mask and throws ULException
 * with a specific ErrorInfo code at the first rule that fails. The I/O, scan, trigger and alarm
 * operations all throw BADDEVICETYPE here, so real I/O needs an override. The layout must be
 * filled in order: setNumPorts first, then setPortNumBits for each port, before any check or
 * direction call.
 */
package com.ixronix.ul;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;

/**
  A private internal class for the DaqDevice.IoType.DIO type (Digital IO devices)
  
 */

class Dio_Module extends IO_Module
{
   private DioDevice  mDev;
	
   private  DioInfo mInfo;
   private  DioConfig mConfig;
   /**
    * One BitSet per port, indexed by port number; a set bit means that bit is output and a clear
    * bit means input. setNumPorts sizes the array and setPortNumBits creates each entry, so both
    * must run before any direction call or check reads it.
    */
   private  BitSet[] mPortDirectionMask;
   /**
    * Input and output scans keep separate states; the scan checks treat 1 as running and reject a
    * new scan in that direction.
    */
   private  int       mScanInState = 0;
   private  int       mScanOutState = 0;
   protected TransferMode mTransferInMode;
   protected TransferMode mTransferOutMode;
   /**
    * Stored and returned as given; nothing shown here reads it.
    */
   private int mSampleSize = 0;
   /**
    * Set per direction through setActualScanRate and read back through actualScanRate.
    */
   private double mActualScanInRate = 0;
   private double mActualScanOutRate = 0;


	/**
	 * Builds the info, the config and the device object, and hands this module to both config and
	 * device; the port mask array stays null until setNumPorts runs.
	 */
	Dio_Module(DaqDevice daqDevice)
	{		
		super(daqDevice);
        mInfo = new DioInfo();
        mConfig = new DioConfig(this);

  		mDev = new DioDevice(this);

	}
	
	DioDevice getDev() { return mDev;	}
	
	DioInfo getInfo() { return mInfo;}
	
	DioConfig getConfig() { return mConfig;}

	/**
	 * Any direction other than INPUT, null included, writes the output state.
	 */
	void setScanState(ScanDirection direction, int state)
	{
		if (direction == ScanDirection.INPUT)
			mScanInState = state;
		else
			mScanOutState = state;
	}
	
	int getScanState(ScanDirection direction)
	{
		return (direction == ScanDirection.INPUT) ? mScanInState : mScanOutState;
	}
	
	void setSampleSize(int size)
	{
		mSampleSize = size;
	}
	
	int getSampleSize()
	{
		return mSampleSize;
	}
	
	/**
	 * The single-state form is refused because this module tracks input and output scans apart;
	 * callers must use the overloads that take a ScanDirection.
	 */
	@Override
	void setScanState(int state)
	{
		throw new UnsupportedOperationException("This setScanState() not supported, use the setScanState function with ScanDirection parameter ");
	}

	@Override
	int getScanState()
	{
		throw new UnsupportedOperationException("This setScanState() not supported, use the setScanState function with ScanDirection parameter ");
	}

	/**
	 * As with the scan state, any direction other than INPUT stores the output rate.
	 */
	void setActualScanRate(ScanDirection direction, double rate)
	{
		if (direction == ScanDirection.INPUT)
			mActualScanInRate = rate;
		else
			mActualScanOutRate = rate;
	}
	
	double actualScanRate(ScanDirection direction)
	{
		return (direction == ScanDirection.INPUT) ? mActualScanInRate : mActualScanOutRate;
	}

	/**
	 * Refused for the same reason as the single-state form: a rate with no direction cannot be
	 * stored in either field.
	 */
	@Override
	void setActualScanRate(double rate)
	{
		throw new UnsupportedOperationException("This setActualScanRate() not supported, use the setScanState function with ScanDirection parameter ");
	}
	
	@Override
	double actualScanRate()
	{
		throw new UnsupportedOperationException("This setActualScanRate() not supported, use the setScanState function with ScanDirection parameter ");
	}

	////***********************************************DioDevice***********************************************///

	void stopBackground(ScanDirection direction) throws ULException
	{
		// Each operation from here through dOutArray only throws BADDEVICETYPE, so calling one on
		// this class alone always fails; a subclass must override it to do any I/O.
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	Status getStatus(ScanDirection direction) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	//************************************DioConfig****************************************///

	void dConfigPort(DigitalPortType portType, DigitalDirection  direction) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}



	long dIn(DigitalPortType portType) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}
	
	void dOut(DigitalPortType portType, long dataValue) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}
	
	boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);


	}
	
	void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}
	
	BitSet dBitSetIn(DigitalPortType portType) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}
	
	void  dBitSetOut(DigitalPortType portType, BitSet bitSet) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}
	
	
	void setTrigger(TriggerType type,DigitalPortType trigPortType,BitSet pattern,BitSet mask,long retriggerCount) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}
	
	double dInScan(DigitalPortType lowPort, 
	                  DigitalPortType highPort, 
	                  int samplesPerPort, 
	                  double rate, 
	                  EnumSet<DioScanOption> options,                  
	                  long[][] data) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}

	
	public double dOutScan(DigitalPortType lowPort, DigitalPortType highPort,
			int samplesPerPort, double rate, EnumSet<DioScanOption> options,
			long[][] data) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	long [] dInArray(DigitalPortType lowPort, DigitalPortType highPort) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

	}

	void dOutArray(DigitalPortType lowPort, DigitalPortType highPort, long[] data) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	/**
	 * Only the port is checked; any direction value passes.
	 */
	void check_DConfigPort_Args(DigitalPortType portType, DigitalDirection direction) throws ULException
	{

		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

	}
	
	/**
	 * The port number comes from getPortNum and the width from DioInfo, and a bit number equal to
	 * or above the width fails. On an 8-bit port, bit 7 passes and bit 8 throws BADBITNUMBER.
	 */
	void check_DConfigBit_Args(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException
	{
		int portNum;
		int bitCount;

		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		


		portNum = getPortNum(portType);		
			
		bitCount = getPortNumBits(portNum);		
			
		if(bitCount <= bitNum)  
		{
			throw new ULException(getAppContext(), ErrorInfo.BADBITNUMBER);
		}
				
	}

	/**
	 * Input is refused only on ports fixed as OUT; IN, IO, BITIO and other types pass, whatever
	 * the direction mask holds.
	 */
	void check_DIn_Args(DigitalPortType portType) throws ULException
	{
		int portNum;
		DigitalPortIOType ioType;

		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

  		portNum = getPortNum(portType);
		
		ioType = getPortIOType(portNum);

		if(ioType == DigitalPortIOType.OUT)
		{
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		}

	}


	/**
	 * Checks run in this order: the port is known, the port is not fixed as IN, every bit is
	 * output on a configurable port, and the value is in range.
	 */
	void check_DOut_Args(DigitalPortType portType, long dataValue) throws ULException
	{
		int portNum;
		int bitCount;
		DigitalPortIOType ioType;
		long maxVal;

		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		
			

  		portNum = getPortNum(portType);
			
		bitCount = getPortNumBits(portNum);
			
		ioType = getPortIOType(portNum);

		if(ioType == DigitalPortIOType.IN)
		{
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		}

		// On IO and BITIO ports the whole port must be output, so the mask's count of set bits
		// must equal the width. An 8-bit port with one bit left as input has cardinality 7 and
		// fails.
		if(ioType == DigitalPortIOType.IO || ioType == DigitalPortIOType.BITIO)
		{
			if(mPortDirectionMask[portNum].cardinality() != bitCount)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}
		}
			
		// Largest value the port width holds: 8 bits gives (1 << 8) - 1 = 255, so 255 passes and
		// 256 throws BADPORTVALUE.
		maxVal = (1 << bitCount) - 1;
			
		if(dataValue > maxVal)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTVALUE);
		}

	}

	/**
	 * Applies the same all-output rule as check_DOut_Args, but the value is a BitSet, so its size
	 * is judged by its highest set bit.
	 */
	void check_DBitSetOut_Args(DigitalPortType portType, BitSet bitSet) throws ULException
	{
		int portNum;
		int bitCount;
		DigitalPortIOType ioType;

		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

  		portNum = getPortNum(portType);
			
		bitCount = getPortNumBits(portNum);
			
		ioType = getPortIOType(portNum);

		if(ioType == DigitalPortIOType.IO || ioType == DigitalPortIOType.BITIO)
		{
			if(mPortDirectionMask[portNum].cardinality() != bitCount)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}
		}
			
		// BitSet.length() is the index of the highest set bit plus one, or zero when no bit is
		// set. On an 8-bit port, setting bit 8 gives length 9 and fails, while an empty set
		// passes.
		if(bitSet.length() > bitCount)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTVALUE);
		}

	}

	/**
	 * Only the port and the bit range are checked; the direction of the bit plays no part in a
	 * read.
	 */
	void check_DBitIn_Args(DigitalPortType portType, int bitNum) throws ULException
	{
		int portNum;
		int bitCount;
		
		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

		portNum = getPortNum(portType);		

		bitCount = getPortNumBits(portNum);		
			
		if(bitCount <= bitNum)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADBITNUMBER);
		}
		
	}


	void check_DBitOut_Args(DigitalPortType portType, int bitNum) throws ULException
	{
		int portNum;
		int bitCount;
		DigitalPortIOType ioType;

		if(isPortSupported(portType) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

  		portNum = getPortNum(portType);
			
		bitCount = getPortNumBits(portNum);
			
		ioType = getPortIOType(portNum);

		if(ioType == DigitalPortIOType.IO || ioType == DigitalPortIOType.BITIO)
		{
			// On a configurable port this one bit must be marked output in the mask. BitSet.get
			// returns false past the set's end, so on these ports a bit number beyond the width
			// fails here with WRONGDIGCONFIG before the range check below is reached.
			if(mPortDirectionMask[portNum].get(bitNum) == false)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}
		}
			
		if(bitCount <= bitNum)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADBITNUMBER);
		}

	}
	
	/**
	 * Relies on getPortNum returning -1 for a port type that is absent from the device's port
	 * table.
	 */
	boolean isPortSupported(DigitalPortType portType)
	{
		boolean ret = false;
		if (getPortNum(portType) != -1)
		{
			ret = true;
		}
		return ret;
	}
	

	/**
	 * Checks run in this order: both ports are known, the range is not reversed, no port in the
	 * range is fixed as OUT, the device has a pacer, no input scan is running, the options do not
	 * conflict, the data array has the right shape, the device supports the options, and then the
	 * rate.
	 */
	void check_DInScan_Args(DigitalPortType lowPort, DigitalPortType highPort, 
		int samplesPerPort, double rate, EnumSet<DioScanOption> options, long[][] data) throws ULException
	{
		int lowPortNum, highPortNum;
		int portNum;
		int numOfScanPort;
		DigitalPortIOType ioType;
		int dataArrayChanCount = 0;

		if(isPortSupported(lowPort) == false ||
		   isPortSupported(highPort) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

		lowPortNum = getPortNum(lowPort);
			
		highPortNum = getPortNum(highPort);
			
		if(highPortNum < lowPortNum)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		// Ports are counted by port number, both ends included: low port 0 and high port 2 give 3
		// ports.
		numOfScanPort = (highPortNum - lowPortNum) + 1;

		for(portNum=lowPortNum;portNum <= highPortNum;++portNum)
		{
			ioType = getPortIOType(portNum);

			if(ioType == DigitalPortIOType.OUT)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}

		}		

		if(hasPacer() == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
		}

		// 1 = scan running
		if(getScanState(ScanDirection.INPUT) == 1)
		{
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
		}

		// At most one of SINGLEIO, BLOCKIO and BURSTIO may be chosen; any pair of them throws
		// BADOPTION.
		if((options.contains(DioScanOption.SINGLEIO) && options.contains(DioScanOption.BLOCKIO)) ||
		   (options.contains(DioScanOption.SINGLEIO) && options.contains(DioScanOption.BURSTIO)) || 
		   (options.contains(DioScanOption.BLOCKIO) && options.contains(DioScanOption.BURSTIO)))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
		}

		if(data == null)
		{

			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);
		}

		dataArrayChanCount = data.length;

		// numOfScanPort is at least 1, so data[0] is only read once data has at least one row. The
		// row count must cover every port, and only the first row's length is checked against
		// samplesPerPort.
		if((dataArrayChanCount < numOfScanPort) || (data[0].length < samplesPerPort)) 
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
        }

		// Each requested option must be among those DioInfo lists for input scans; an empty
		// options set always passes this test.
		if(getScanOptions(ScanDirection.INPUT).containsAll(options) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
		}

		// Total rate over all scanned ports: 1000 samples per second on 3 ports gives 3000.
		double throughput = rate * numOfScanPort;
		if(!options.contains(AiScanOption.EXTCLOCK))
		{
			if(!options.contains(AiScanOption.BURSTIO))
			{
				if(rate > mInfo.getMaxScanRate(ScanDirection.INPUT) ||
						throughput > mInfo.getMaxThroughput(ScanDirection.INPUT))
				{
					throw new ULException(getAppContext(), ErrorInfo.BADRATE);
				}
			}
		}


	}
	
	/**
	 * Mirrors the input scan check for output: ports fixed as IN fail, configurable ports must be
	 * all output, and the rate is checked before the data array.
	 */
	void check_DOutScan_Args(DigitalPortType lowPort, DigitalPortType highPort, 
		int samplesPerPort, double rate, EnumSet<DioScanOption> options, long[][] data) throws ULException
	{
		int lowPortNum, highPortNum;
		int portNum;
		int numOfScanPort;
		DigitalPortIOType ioType;
		int dataArrayChanCount = 0;
		int bitCount;

		if(isPortSupported(lowPort) == false ||
			   isPortSupported(highPort) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		} 

		lowPortNum = getPortNum(lowPort);
		highPortNum = getPortNum(highPort);

		if(highPortNum < lowPortNum)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		numOfScanPort = (highPortNum - lowPortNum) + 1;

		for(portNum=lowPortNum;portNum <= highPortNum;++portNum)
		{
			ioType = getPortIOType(portNum);
			
			bitCount = getPortNumBits(portNum);

			if(ioType == DigitalPortIOType.IN)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}
			
			if(ioType == DigitalPortIOType.IO || ioType == DigitalPortIOType.BITIO)
			{
				if(mPortDirectionMask[portNum].cardinality() != bitCount)
				{
					throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
				}
			}
		}

		if(hasPacer() == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
		}

		// 1 = scan running
		if(getScanState(ScanDirection.OUTPUT) == 1)
		{
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
		}

		// For output scans only the SINGLEIO and BLOCKIO pair is rejected.
		if(options.contains(DioScanOption.SINGLEIO) && options.contains(DioScanOption.BLOCKIO))
		{
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
		}

		double throughput = rate * numOfScanPort;
		if(!options.contains(AoScanOption.EXTCLOCK))
		{
			if(rate > getMaxScanRate(ScanDirection.OUTPUT) ||
					throughput > mInfo.getMaxThroughput(ScanDirection.OUTPUT))
			{
				throw new ULException(getAppContext(), ErrorInfo.BADRATE);
			}
		}

		if(data == null)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);
		}

		dataArrayChanCount = data.length;

		// As for input, the row count must cover all ports and the first row must hold at least
		// samplesPerPort values.
		if(dataArrayChanCount < numOfScanPort || (data[0].length < samplesPerPort)) 
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
        }

		if(getScanOptions(ScanDirection.OUTPUT).containsAll(options) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
		}

		
	}

	/**
	 * Checks only the port range and that no port in it is fixed as OUT; there is no data array to
	 * size.
	 */
	void check_DInArray_Args(DigitalPortType lowPort, DigitalPortType highPort) throws ULException
	{
		int lowPortNum, highPortNum;
		int portNum;
		DigitalPortIOType ioType;

		if(isPortSupported(lowPort) == false ||
		   isPortSupported(highPort) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		


		lowPortNum = getPortNum(lowPort);
			
		highPortNum = getPortNum(highPort);
			
		if(highPortNum < lowPortNum)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		for(portNum=lowPortNum;portNum <= highPortNum;++portNum)
		{
			ioType = getPortIOType(portNum);
			
			if(ioType == DigitalPortIOType.OUT)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}
		}
		
	}
	
	/**
	 * Each port in the range must accept output in the same way check_DOut_Args requires for a
	 * single port.
	 */
	void check_DOutArray_Args(DigitalPortType lowPort, DigitalPortType highPort, long[] data) throws ULException
	{
		int lowPortNum, highPortNum;
		int portNum;
		int numOfPorts;
		DigitalPortIOType ioType;
		int dataArrayChanCount = 0;
		int bitCount;


		if(isPortSupported(lowPort) == false ||
		   isPortSupported(highPort) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

		lowPortNum = getPortNum(lowPort);
			
		highPortNum = getPortNum(highPort);
			
		if(highPortNum < lowPortNum)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		} 

		numOfPorts = (highPortNum - lowPortNum) + 1;

		for(portNum=lowPortNum;portNum <= highPortNum;++portNum)
		{
			ioType = getPortIOType(portNum);
			
			bitCount = getPortNumBits(portNum);

			if(ioType == DigitalPortIOType.IN)
			{
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			}
			
			if(ioType == DigitalPortIOType.IO || ioType == DigitalPortIOType.BITIO)
			{
				if(mPortDirectionMask[portNum].cardinality() != bitCount)
				{
					throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
				}
			}
		}

		if(data == null)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);
		}

		dataArrayChanCount = data.length;

		// One value per port: ports 1 to 3 need a data length of at least 3, and extra entries
		// pass.
		if(dataArrayChanCount < numOfPorts) 
		{
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
        } 
		
	}
	
	//*************************************DioInfo*****************************************//

	void setNumPorts(int numPorts)
	{
		// The mask array is replaced by a new one with null entries, so any directions set before
		// are dropped and setPortNumBits must run again for each port.
		mInfo.setNumPorts(numPorts);
		mPortDirectionMask=new BitSet[numPorts];
	}
	
	int getNumPorts()
	{
		return mInfo.getNumPorts();
	}
	
	/**
	 * Linear search of the port table: null entries are skipped, the first matching port number
	 * wins, and -1 means the type is absent.
	 */
	int getPortNum(DigitalPortType portType)
	{
		int i;
		int portIndex = -1;

		for(i = 0; i < getNumPorts(); i++)
		{
			DigitalPortType t = getPortType(i);
			if (t != null)
			{
				if(t == portType)
				{
					portIndex = i;
					break;
				}
			}
		}
		
		return portIndex;
	}

	void setPortType(int portNum, DigitalPortType type)
	{
		mInfo.setPortType(portNum, type);
	}

	
	DigitalPortType getPortType(int portNum)
	{
		return mInfo.getPortType(portNum);
	}
	
	/**
	 * Creates a fresh mask with every bit clear, so the port starts as all input, and calling it
	 * again resets any directions already set. setNumPorts must run first, and portNum must be
	 * below that count.
	 */
	void setPortNumBits(int portNum, int bitCount)
	{
		mInfo.setNumBits(portNum, bitCount);
		mPortDirectionMask[portNum] = new BitSet(bitCount);
	}
	
	int getPortNumBits(int portNum)
	{
		return mInfo.getNumBits(portNum);
	}
	
	void setPortIOType(int portNum, DigitalPortIOType ioType)
	{
		mInfo.setPortIOType(portNum, ioType);
	}
	
	DigitalPortIOType getPortIOType(int portNum)
	{
		return mInfo.getPortIOType(portNum);
	}
	
	boolean hasPacer()
	{
		return mInfo.hasPacer();
	}
	
	void hasPacer(boolean hasPacer)
	{
		mInfo.hasPacer(hasPacer);
	}
	
	/**
	 * Precondition: portType must be supported, because an absent type yields index -1 and the
	 * array access throws.
	 */
	BitSet getPortDirection(DigitalPortType portType)
	{
		int portNum = getPortNum(portType);
		return mPortDirectionMask[portNum];
	}
	
	/**
	 * INPUT clears every bit; any other direction sets bits 0 through width-1. For an 8-bit port,
	 * OUTPUT leaves a cardinality of 8, which the output checks require.
	 */
	void setPortDirection(DigitalPortType portType, DigitalDirection direction)
	{
		int portNum;
		int bitCount;

		portNum = getPortNum(portType);
		
		bitCount = getPortNumBits(portNum);
		
		if(direction == DigitalDirection.INPUT)
		{
			mPortDirectionMask[portNum].clear();
		}
		else // direction == DigitalDirection.OUTPUT
		{
			mPortDirectionMask[portNum].set(0, bitCount);
		}
	}
	
	/**
	 * Only the one bit changes; the other bits keep their directions.
	 */
	void setBitDirection(DigitalPortType portType, int bitNum, DigitalDirection direction)
	{
		int portNum;

		portNum = getPortNum(portType);

		if(direction == DigitalDirection.INPUT)
		{
			mPortDirectionMask[portNum].clear(bitNum);
		}
		else // direction == DigitalDirection.OUTPUT
		{
			mPortDirectionMask[portNum].set(bitNum);
		}
	}
	
	/**
	 * Builds one direction set per bit, in bit order. Fixed IN and OUT ports give the same set for
	 * every bit, and IO_NONCONFIG gives both directions. Other types read the mask, so a 4-bit
	 * BITIO port with bits 0 and 2 set yields OUTPUT, INPUT, OUTPUT, INPUT.
	 */
	public ArrayList<EnumSet<DigitalDirection>> getDirection(DigitalPortType portType)
	    throws ULException 
	{
		int portNum = getPortNum(portType);
		
		// The port is checked here before the mask is read, so an unknown port gives BADPORTTYPE
		// rather than the index error getPortDirection would raise.
		if (portNum < 0)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}
		DigitalPortIOType portIOType = getPortIOType(portNum);
		BitSet mask = getPortDirection(portType);
		int numBits = getPortNumBits(portNum);
		ArrayList<EnumSet<DigitalDirection>> direction = new ArrayList<EnumSet<DigitalDirection>>();

		for (int i = 0; i < numBits; i++)
		{
			EnumSet<DigitalDirection> bitDir;

			if (portIOType == DigitalPortIOType.IN)
			{
				bitDir = EnumSet.of(DigitalDirection.INPUT);
			}
			else if (portIOType == DigitalPortIOType.OUT)
			{
				bitDir = EnumSet.of(DigitalDirection.OUTPUT);
			}
			else if (portIOType == DigitalPortIOType.IO_NONCONFIG)
			{
				bitDir = EnumSet.of(DigitalDirection.INPUT, DigitalDirection.OUTPUT);
			}
			else if (mask.get(i))
			{
				bitDir = EnumSet.of(DigitalDirection.OUTPUT);
			}
			else
			{
				bitDir = EnumSet.of(DigitalDirection.INPUT);
			}
		    
			direction.add(bitDir);
		}

		return direction;
	}
	

	
	/**
	 * The rate, throughput, trigger, FIFO and option limits below are only stored in or read from
	 * DioInfo; the scan checks read the maximum rate, throughput and options back.
	 */
	void setMinScanRate(ScanDirection direction, double minRate)
	{
		mInfo.setMinScanRate(direction, minRate);
	}
	
	double getMinScanRate(ScanDirection direction)
	{
		return mInfo.getMinScanRate(direction);
	}
	
	void setMaxScanRate(ScanDirection direction, double maxRate)
	{
		mInfo.setMaxScanRate(direction, maxRate);
	}
	
	double getMaxScanRate(ScanDirection direction)
	{
		return mInfo.getMaxScanRate(direction);
	}
	
	void setMaxThroughput(ScanDirection direction, double maxThroughput)
	{
		mInfo.setMaxThroughput(direction,maxThroughput);
	}
	
	double getMaxThroughput(ScanDirection direction)
	{
		return mInfo.getMaxThroughput(direction);
	}
	
	void setMaxBurstThroughput(double maxThroughput)
	{
		mInfo.setMaxBurstThroughput(maxThroughput);
	}
	

	
	void setTriggerTypes(ScanDirection direction, EnumSet<TriggerType> triggerTypes)
	{
		mInfo.setTriggerTypes(direction, triggerTypes);
	}
	
	EnumSet<TriggerType> getTriggerTypes(ScanDirection direction)
	{
		return mInfo.getTriggerTypes(direction);
	}
	
	void setMaxBurstRate(double maxRate)
	{
		mInfo.setMaxBurstRate(maxRate);
	}
	
	void setFifoSize(ScanDirection direction, int size)
	{
		mInfo.setFifoSize(direction,size);
	}
	
	int getFifoSize(ScanDirection direction)
	{
		return mInfo.getFifoSize(direction);
	}
	
	void setScanOptions(ScanDirection direction, EnumSet<DioScanOption> options)
	{
		mInfo.setScanOptions(direction, options);
	}
	
	EnumSet<DioScanOption> getScanOptions(ScanDirection direction)
	{
		return mInfo.getScanOptions(direction);
	}

//*****************************************************************************************//
	
	void enableAlarm(DigitalPortType alarmPort, AlarmType  alarmType, DoAlarmSettings alarmSettings)
		    throws ULException
	{
		// Like the I/O operations above, each alarm call only throws BADDEVICETYPE unless
		// overridden.
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void disableAlarm(DigitalPortType alarmPort, AlarmType  alarmType)
		    throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	DoAlarmSettings getAlarmSettings(DigitalPortType alarmPort, AlarmType  alarmType)
		    throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	boolean isAlarmEnabled(DigitalPortType alarmPort, AlarmType  alarmType)
		    throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Checks the port, then that alarm type and settings are not null, then both output patterns.
	 * Each pattern must be present and fit the port width: on an 8-bit port, a pattern with bit 8
	 * set has length 9 and throws BADPORTVALUE.
	 */
	void check_EnableAlarm_Args(DigitalPortType alarmPort, AlarmType  alarmType,  
								 DoAlarmSettings alarmSettings) throws ULException
	{
		int portNum;
		int bitCount;
		BitSet normalStateOutput;
		BitSet alarmStateOutput;
		

		if(isPortSupported(alarmPort) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

		if(alarmType == null)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
        }

		if(alarmSettings == null)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADALARMCONFIG);
		}

  		portNum = getPortNum(alarmPort);
			
		bitCount = getPortNumBits(portNum);

		normalStateOutput = alarmSettings.normalStateOutput;
		alarmStateOutput = alarmSettings.alarmStateOutput;

		if(normalStateOutput == null || alarmStateOutput == null || 
			normalStateOutput.length() > bitCount || 
			alarmStateOutput.length() > bitCount)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTVALUE);
		}
	}
	
	/**
	 * Makes the same port and alarm-type checks as check_EnableAlarm_Args, with no settings to
	 * check.
	 */
	void check_GetAlarmSettings_Args(DigitalPortType alarmPort, AlarmType  alarmType)
		    throws ULException
	{
		if(isPortSupported(alarmPort) == false)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
		}		

		if(alarmType == null)
		{
			throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
        }

	}

}
