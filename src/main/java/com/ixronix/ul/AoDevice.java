package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Provides access to the analog output subsystem of a DAQ device. Get it with
 * {@link DaqDevice#getAoDev()}. Every method first checks that the device is connected
 * (ErrorInfo.DEVNOTCONNECTED) and then hands the call to the device's analog output module, which
 * checks the arguments and talks to the device.
 */
public class AoDevice
{
	private Ao_Module mAoModule;

	AoDevice(Ao_Module aoModule)
	{
		mAoModule = aoModule;
	}

	/**
	 * Writes one value to an analog output channel.
	 *
	 * @param channel The output channel, from 0.
	 * @param range The output range.
	 * @param unit The unit of dataValue.
	 * @param dataValue The value to write, within the range.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDACHAN, BADRANGE, BADUNIT,
	 * BADDAVAL (outside the range) or a transfer error.
	 */
	public void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException
	{
		mAoModule.daqDev().checkConnection();
		mAoModule.aOut(channel, range, unit, dataValue);
	}

	/**
	 * Starts a paced output scan of the channels lowChan..highChan in the background. data holds
	 * one row per channel (data[0] is lowChan), each with at least samplesPerChan values; with
	 * AoScanOption.CONTINUOUS the rows are sent again and again until stopBackground.
	 *
	 * @return The actual per-channel rate the device's pacer runs at.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDACHAN, BADARG (highChan below
	 * lowChan), BADRANGE, BADUNIT, BADDEVICETYPE (no paced output), ALREADYACTIVE, BADOPTION,
	 * BADCOUNT, BADRATE, BADDATARRAY, BADDATARRAYSIZE, USBTRANSFERTHREADNOTALIVE, NOFPGA or a
	 * transfer error.
	 */
	public double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
			EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException
	{
		mAoModule.daqDev().checkConnection();
		return mAoModule.aOutScan(lowChan, highChan, range, samplesPerChan, rate, options, unit, data);
	}

	/**
	 * Gets the state of the output scan: running (1) or idle (0), samples per channel sent, the
	 * index of the last sample sent and the scan's error.
	 *
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED or BADDEVICETYPE (no paced output).
	 */
	public Status getStatus() throws ULException
	{
		mAoModule.daqDev().checkConnection();
		return mAoModule.getStatus();
	}

	/**
	 * Stops the output scan.
	 *
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDEVICETYPE (no paced output),
	 * NOFPGA or a transfer error.
	 */
	public void stopBackground() throws ULException
	{
		mAoModule.daqDev().checkConnection();
		mAoModule.stopBackground();
	}
}
