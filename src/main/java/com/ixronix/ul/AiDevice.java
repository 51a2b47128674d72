package com.ixronix.ul;

import java.util.Date;
import java.util.EnumSet;

/**
 * Provides access to the analog input subsystem of a DAQ device. Get it with
 * {@link DaqDevice#getAiDev()}. Every method first checks that the device is connected
 * (ErrorInfo.DEVNOTCONNECTED) and then hands the call to the device's analog input module, which
 * checks the arguments and talks to the device.
 */
public class AiDevice
{
	private Ai_Module mAiModule;

	AiDevice(Ai_Module aiModule)
	{
		mAiModule = aiModule;
	}

	/**
	 * Reads one value from an analog input channel.
	 *
	 * @return The value in the asked unit, calibrated with the device's stored coefficients.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADCHANMODE, BADADCHAN, BADRANGE,
	 * BADUNIT or a transfer error.
	 */
	public double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
	{
		mAiModule.daqDev().checkConnection();
		return mAiModule.aIn(channel, chanMode, range, unit);
	}

	/**
	 * Starts a paced input scan of the channels lowChan..highChan (or of the loaded queue) in the
	 * background. data gets one row per channel, each with at least samplesPerChan values.
	 *
	 * @return The actual per-channel rate the device's pacer runs at.
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDEVICETYPE (no pacer),
	 * ALREADYACTIVE, BADCHANMODE, BADADCHAN, BADARG, BADRANGE, BADOPTION, BADCOUNT, BADRATE,
	 * BADDATARRAY, BADDATARRAYSIZE, USBTRANSFERTHREADNOTALIVE or a transfer error.
	 */
	public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate,
			EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException
	{
		mAiModule.daqDev().checkConnection();
		mAiModule.check_AInScan_Args(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, data);
		return mAiModule.aInScan(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, unit, data);
	}

	/**
	 * Loads the channel queue that the next scans use; null or an empty array removes it.
	 */
	public void aLoadQueue(AQueueElement[] queue) throws ULException
	{
		mAiModule.daqDev().checkConnection();
		mAiModule.aLoadQueue(queue);
	}

	/**
	 * Sets the trigger that scans with AiScanOption.EXTTRIGGER or RETRIGGER wait for, and the
	 * number of samples per trigger for RETRIGGER.
	 */
	public void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold,
			ThresholdUnit unit, long retriggerCount) throws ULException
	{
		mAiModule.daqDev().checkConnection();
		mAiModule.setTrigger(trigChan, type, lowThreshold, highThreshold, unit, retriggerCount);
	}

	/**
	 * Gets the state of the input scan: running (1) or idle (0), samples per channel received, the
	 * index of the last sample written and the scan's error.
	 */
	public Status getStatus() throws ULException
	{
		mAiModule.daqDev().checkConnection();
		return mAiModule.getStatus();
	}

	/** Stops the input scan. */
	public void stopBackground() throws ULException
	{
		mAiModule.daqDev().checkConnection();
		mAiModule.stopBackground();
	}

	/**
	 * Reads one temperature channel in the asked scale.
	 *
	 * @throws ULException Thrown with ErrorInfo.DEVNOTCONNECTED, BADDEVICETYPE (no temperature
	 * input), BADADCHAN, OPENCONNECTION, NOTREADY or a transfer error.
	 */
	public double tIn(int channel, TempScale scale) throws ULException
	{
		mAiModule.daqDev().checkConnection();
		return mAiModule.tIn(channel, scale);
	}

	/** Reads the temperature channels lowChan..highChan into data, one value each. */
	public void tInScan(int lowChan, int highChan, TempScale scale, double[] data) throws ULException
	{
		mAiModule.daqDev().checkConnection();
		mAiModule.tInScan(lowChan, highChan, scale, data);
	}

	/** The thermocouple configuration of one temperature channel. */
	public TcConfig getTcConfig(int channel)
	{
		return new TcConfig(mAiModule, channel);
	}

	/** Calibrates the analog inputs and stores the new coefficients and date on the device. */
	public void calibrate() throws ULException
	{
		mAiModule.daqDev().checkConnection();
		mAiModule.calibrate();
	}

	/** The date of the device's last calibration. */
	public Date getCalDate() throws ULException
	{
		mAiModule.daqDev().checkConnection();
		return mAiModule.getCalDate();
	}
}
