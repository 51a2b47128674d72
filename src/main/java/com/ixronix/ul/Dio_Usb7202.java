package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Digital I/O of the Usb7202: two 8-bit ports, A and B, each configurable as a whole port. Bits
 * are read and written with their own commands; a bit cannot be configured on its own.
 */
class Dio_Usb7202 extends Dio_Module
{
	/**
	 * Each command carries the port number in wValue. DCONFIG: wIndex 1 = input, 0 = output.
	 * DIN: one reply byte. DOUT: the value in wIndex. DIN_BIT: the bit in wIndex, one reply byte
	 * (0 or 1). DOUT_BIT: the bit in wIndex and one data byte (0 or 1).
	 */
	private static final int CMD_DCONFIG = 0x01;
	private static final int CMD_DIN = 0x02;
	private static final int CMD_DOUT = 0x03;
	private static final int CMD_DIN_BIT = 0x04;
	private static final int CMD_DOUT_BIT = 0x05;

	Dio_Usb7202(UsbDaqDevice daqDevice)
	{
		super(daqDevice);

		setNumPorts(2);

		setPortType(0, DigitalPortType.FIRSTPORTA);
		setPortNumBits(0, 8);
		setPortIOType(0, DigitalPortIOType.IO);

		setPortType(1, DigitalPortType.FIRSTPORTB);
		setPortNumBits(1, 8);
		setPortIOType(1, DigitalPortIOType.IO);
	}

	UsbDaqDevice daqDev()
	{
		return (UsbDaqDevice) mDaqDevice;
	}

	@Override
	void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException
	{
		check_DConfigPort_Args(portType, direction);

		int dir = (direction == DigitalDirection.INPUT) ? 1 : 0;

		ErrorInfo errInfo = daqDev().send(CMD_DCONFIG, getPortNum(portType), dir, null, 0, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		setPortDirection(portType, direction);
	}

	@Override
	long dIn(DigitalPortType portType) throws ULException
	{
		check_DIn_Args(portType);

		return readPort(getPortNum(portType));
	}

	@Override
	void dOut(DigitalPortType portType, long dataValue) throws ULException
	{
		check_DOut_Args(portType, dataValue);

		writePort(getPortNum(portType), dataValue);
	}

	@Override
	boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException
	{
		check_DBitIn_Args(portType, bitNum);

		ByteBuffer buf = DaqDevice.createByteBuffer(1);

		ErrorInfo errInfo = daqDev().query(CMD_DIN_BIT, getPortNum(portType), bitNum, buf.array(), buf.capacity(), 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		return buf.get(0) != 0;
	}

	@Override
	void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException
	{
		check_DBitOut_Args(portType, bitNum);

		byte[] data = new byte[] {(byte) (bitValue ? 1 : 0)};

		ErrorInfo errInfo = daqDev().send(CMD_DOUT_BIT, getPortNum(portType), bitNum, data, data.length, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	@Override
	long[] dInArray(DigitalPortType lowPort, DigitalPortType highPort) throws ULException
	{
		check_DInArray_Args(lowPort, highPort);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);
		long[] data = new long[highPortNum - lowPortNum + 1];

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++)
			data[portNum - lowPortNum] = readPort(portNum);

		return data;
	}

	@Override
	void dOutArray(DigitalPortType lowPort, DigitalPortType highPort, long[] data) throws ULException
	{
		check_DOutArray_Args(lowPort, highPort, data);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++)
			writePort(portNum, data[portNum - lowPortNum]);
	}

	private long readPort(int portNum) throws ULException
	{
		ByteBuffer buf = DaqDevice.createByteBuffer(1);

		ErrorInfo errInfo = daqDev().query(CMD_DIN, portNum, 0, buf.array(), buf.capacity(), 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		return buf.get(0) & 0xFF;
	}

	private void writePort(int portNum, long value) throws ULException
	{
		ErrorInfo errInfo = daqDev().send(CMD_DOUT, portNum, (int) value, null, 0, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
