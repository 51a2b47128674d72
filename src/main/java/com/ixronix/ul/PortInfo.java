package com.ixronix.ul;

/**
 * Provides information about one digital port: its type, its number of bits and its I/O type.
 */
public class PortInfo
{
	private int mPortNum;
	private DigitalPortType mType;
	private int mNumBits = 0;
	private DigitalPortIOType mPortIOType;

	PortInfo(int portNum)
	{
		mPortNum = portNum;
	}

	void setType(DigitalPortType type)
	{
		mType = type;
	}

	/**
	 * Gets the port type.
	 *
	 * @return Returns the digital port type, or null if it is not set.
	 */
	public DigitalPortType getType()
	{
		return mType;
	}

	void setNumBits(int numBits)
	{
		mNumBits = numBits;
	}

	/**
	 * Gets the number of bits on the port.
	 *
	 * @return Returns the number of bits.
	 */
	public int getNumBits()
	{
		return mNumBits;
	}

	void setPortIOType(DigitalPortIOType ioType)
	{
		mPortIOType = ioType;
	}

	/**
	 * Gets the I/O type of the port.
	 *
	 * @return Returns the port I/O type (fixed input, fixed output, port- or bit-configurable).
	 */
	public DigitalPortIOType getPortIOType()
	{
		return mPortIOType;
	}
}
