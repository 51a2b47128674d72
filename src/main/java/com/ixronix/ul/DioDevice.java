package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Provides access to the digital I/O subsystem of a DAQ device. Get it with
 * {@link DaqDevice#getDioDev()}. Every I/O method first checks that the device is connected
 * (ErrorInfo.DEVNOTCONNECTED) and then hands the call to the device's digital module, which checks
 * the arguments and talks to the device.
 */
public class DioDevice
{
	private Dio_Module mDioModule;

	DioDevice(Dio_Module dioModule)
	{
		mDioModule = dioModule;
	}

	/**
	 * Gets the digital I/O capabilities of the device.
	 *
	 * @return The DioInfo object (ports, bits, I/O types, scan limits).
	 */
	public DioInfo getInfo()
	{
		return mDioModule.getInfo();
	}

	/**
	 * Gets the digital port configuration of the device.
	 *
	 * @return The DioConfig object.
	 */
	public DioConfig getConfig()
	{
		return mDioModule.getConfig();
	}

	/**
	 * Configures all bits of a port as input or output.
	 *
	 * @param portType The port to configure.
	 * @param direction The new direction.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, BADDEVICETYPE (the
	 * device cannot configure ports) or a transfer error.
	 */
	public void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		mDioModule.dConfigPort(portType, direction);
	}

	/**
	 * Configures one bit of a port as input or output.
	 *
	 * @param portType The port of the bit.
	 * @param bitNum The bit number within the port, from 0.
	 * @param direction The new direction.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, BADBITNUMBER,
	 * BADDEVICETYPE (the device cannot configure bits) or a transfer error.
	 */
	public void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		mDioModule.dConfigBit(portType, bitNum, direction);
	}

	/**
	 * Reads a digital port.
	 *
	 * @param portType The port to read.
	 * @return The port value.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, WRONGDIGCONFIG (an
	 * output-only port) or a transfer error.
	 */
	public long dIn(DigitalPortType portType) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		return mDioModule.dIn(portType);
	}

	/**
	 * Writes a value to a digital port.
	 *
	 * @param portType The port to write.
	 * @param dataValue The value to write.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, WRONGDIGCONFIG (not
	 * every bit of the port is an output), BADPORTVALUE or a transfer error.
	 */
	public void dOut(DigitalPortType portType, long dataValue) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		mDioModule.dOut(portType, dataValue);
	}

	/**
	 * Reads one bit of a digital port.
	 *
	 * @param portType The port of the bit.
	 * @param bitNum The bit number within the port, from 0.
	 * @return The bit state.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, BADBITNUMBER or a
	 * transfer error.
	 */
	public boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		return mDioModule.dBitIn(portType, bitNum);
	}

	/**
	 * Writes one bit of a digital port.
	 *
	 * @param portType The port of the bit.
	 * @param bitNum The bit number within the port, from 0.
	 * @param bitValue The bit state to write.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, WRONGDIGCONFIG (the
	 * bit is not an output), BADBITNUMBER or a transfer error.
	 */
	public void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		mDioModule.dBitOut(portType, bitNum, bitValue);
	}

	/**
	 * Reads a range of ports, one value per port.
	 *
	 * @param lowPort The first port.
	 * @param highPort The last port.
	 * @return The port values, from lowPort to highPort.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, BADARG (highPort
	 * before lowPort), WRONGDIGCONFIG or a transfer error.
	 */
	public long[] dInArray(DigitalPortType lowPort, DigitalPortType highPort) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		return mDioModule.dInArray(lowPort, highPort);
	}

	/**
	 * Writes a range of ports, one value per port.
	 *
	 * @param lowPort The first port.
	 * @param highPort The last port.
	 * @param data The port values, from lowPort to highPort.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADPORTTYPE, BADARG,
	 * WRONGDIGCONFIG, BADDATARRAY, BADDATARRAYSIZE or a transfer error.
	 */
	public void dOutArray(DigitalPortType lowPort, DigitalPortType highPort, long[] data) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		mDioModule.dOutArray(lowPort, highPort, data);
	}

	/**
	 * Starts a paced read of a range of ports.
	 *
	 * @return The actual scan rate.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDEVICETYPE (no digital scans)
	 * or the scan argument errors.
	 */
	public double dInScan(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
			EnumSet<DioScanOption> options, long[][] data) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		return mDioModule.dInScan(lowPort, highPort, samplesPerPort, rate, options, data);
	}

	/**
	 * Starts a paced write of a range of ports.
	 *
	 * @return The actual scan rate.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDEVICETYPE (no digital scans)
	 * or the scan argument errors.
	 */
	public double dOutScan(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
			EnumSet<DioScanOption> options, long[][] data) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		return mDioModule.dOutScan(lowPort, highPort, samplesPerPort, rate, options, data);
	}

	/**
	 * Gets the status of the input or output scan.
	 *
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED or BADDEVICETYPE.
	 */
	public Status getStatus(ScanDirection direction) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		return mDioModule.getStatus(direction);
	}

	/**
	 * Stops the input or output scan.
	 *
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED or BADDEVICETYPE.
	 */
	public void stopBackground(ScanDirection direction) throws ULException
	{
		mDioModule.daqDev().checkConnection();
		mDioModule.stopBackground(direction);
	}
}
