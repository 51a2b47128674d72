package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Digital I/O of one 8-bit, bit-configurable port (AUXPORT), used by Usb1608g, Usb1608fs_Plus and
 * Usb20x. The device has three registers per port: the tristate register (a set bit is an input),
 * the port pins and the output latch. The devices with more or wider ports of the same kind build
 * on this class with their own port list.
 */
class Dio_Usb1608g extends Dio_Module
{
	/**
	 * Each command carries the port number in wIndex. A write carries the value in wValue and no
	 * data; a read returns the value little-endian, one byte per 8 bits of the port.
	 */
	private static final int CMD_DTRISTATE = 0x00;
	private static final int CMD_DPORT = 0x01;
	private static final int CMD_DLATCH = 0x02;

	Dio_Usb1608g(UsbDaqDevice daqDevice)
	{
		this(daqDevice, new DigitalPortType[] {DigitalPortType.AUXPORT}, 8);
	}

	/**
	 * Sets up the given ports, in order, each with bitCount bits and configurable by bit. Every bit
	 * starts as input until initialize reads the tristate registers.
	 */
	Dio_Usb1608g(UsbDaqDevice daqDevice, DigitalPortType[] portTypes, int bitCount)
	{
		super(daqDevice);

		setNumPorts(portTypes.length);

		for (int portNum = 0; portNum < portTypes.length; portNum++)
		{
			setPortType(portNum, portTypes[portNum]);
			setPortNumBits(portNum, bitCount);
			setPortIOType(portNum, DigitalPortIOType.BITIO);
		}
	}

	UsbDaqDevice daqDev()
	{
		return (UsbDaqDevice) mDaqDevice;
	}

	/**
	 * Reads each port's tristate register so that the kept directions match the device. A failed
	 * read is printed and leaves that port's directions as they were.
	 */
	@Override
	void initialize()
	{
		for (int portNum = 0; portNum < getNumPorts(); portNum++)
		{
			try
			{
				long tristate = readPort(CMD_DTRISTATE, portNum);

				for (int bitNum = 0; bitNum < getPortNumBits(portNum); bitNum++)
				{
					setBitDirection(getPortType(portNum), bitNum,
							((tristate >> bitNum) & 1) == 1 ? DigitalDirection.INPUT : DigitalDirection.OUTPUT);
				}
			}
			catch (ULException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException
	{
		check_DConfigPort_Args(portType, direction);

		int portNum = getPortNum(portType);
		long tristate = (direction == DigitalDirection.INPUT) ? (1L << getPortNumBits(portNum)) - 1 : 0;

		writePort(CMD_DTRISTATE, portNum, tristate);
		setPortDirection(portType, direction);
	}

	@Override
	void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException
	{
		check_DConfigBit_Args(portType, bitNum, direction);

		int portNum = getPortNum(portType);
		long tristate = readPort(CMD_DTRISTATE, portNum);

		if (direction == DigitalDirection.INPUT)
			tristate |= (1L << bitNum);
		else
			tristate &= ~(1L << bitNum);

		writePort(CMD_DTRISTATE, portNum, tristate);
		setBitDirection(portType, bitNum, direction);
	}

	@Override
	long dIn(DigitalPortType portType) throws ULException
	{
		check_DIn_Args(portType);

		return readPort(CMD_DPORT, getPortNum(portType));
	}

	@Override
	void dOut(DigitalPortType portType, long dataValue) throws ULException
	{
		check_DOut_Args(portType, dataValue);

		writePort(CMD_DLATCH, getPortNum(portType), dataValue);
	}

	@Override
	boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException
	{
		check_DBitIn_Args(portType, bitNum);

		long value = readPort(CMD_DPORT, getPortNum(portType));

		return ((value >> bitNum) & 1) == 1;
	}

	/**
	 * Reads the output latch, changes the one bit and writes the latch back, so the other output
	 * bits keep their state.
	 */
	@Override
	void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException
	{
		check_DBitOut_Args(portType, bitNum);

		int portNum = getPortNum(portType);
		long latch = readPort(CMD_DLATCH, portNum);

		if (bitValue)
			latch |= (1L << bitNum);
		else
			latch &= ~(1L << bitNum);

		writePort(CMD_DLATCH, portNum, latch);
	}

	@Override
	long[] dInArray(DigitalPortType lowPort, DigitalPortType highPort) throws ULException
	{
		check_DInArray_Args(lowPort, highPort);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);
		long[] data = new long[highPortNum - lowPortNum + 1];

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++)
			data[portNum - lowPortNum] = readPort(CMD_DPORT, portNum);

		return data;
	}

	@Override
	void dOutArray(DigitalPortType lowPort, DigitalPortType highPort, long[] data) throws ULException
	{
		check_DOutArray_Args(lowPort, highPort, data);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++)
			writePort(CMD_DLATCH, portNum, data[portNum - lowPortNum]);
	}

	private long readPort(int cmd, int portNum) throws ULException
	{
		int byteCount = (getPortNumBits(portNum) + 7) / 8;
		ByteBuffer buf = DaqDevice.createByteBuffer(byteCount);

		ErrorInfo errInfo = daqDev().query(cmd, 0, portNum, buf.array(), buf.capacity(), 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		long value = 0;

		for (int i = byteCount - 1; i >= 0; i--)
			value = (value << 8) | (buf.get(i) & 0xFF);

		return value;
	}

	private void writePort(int cmd, int portNum, long value) throws ULException
	{
		ErrorInfo errInfo = daqDev().send(cmd, (int) value, portNum, null, 0, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
