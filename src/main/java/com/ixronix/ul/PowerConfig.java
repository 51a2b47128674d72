package com.ixronix.ul;

/**
 * Represents the power settings of a battery-powered DAQ device: auto shutdown and battery
 * charging. Devices without them throw ULException with ErrorInfo.BADDEVICETYPE.
 */
public class PowerConfig {

	private final DaqDevice mDaqDevice;

	PowerConfig(DaqDevice daqDevice) {
		mDaqDevice = daqDevice;
	}

	/**
	 * Enables the device's auto shutdown for the criteria.
	 * @param criteria The condition that shuts the device down.
	 * @param delay How long, in seconds (0 to 65535), the condition must hold.
	 * @throws ULException Thrown upon a failure.
	 */
	public void enableAutoShutdown(AutoShutdownCriteria criteria, int delay) throws ULException {
		mDaqDevice.enableAutoShutdown(criteria, delay);
	}

	/**
	 * Disables the device's auto shutdown for the criteria.
	 * @param criteria The condition that no longer shuts the device down.
	 * @throws ULException Thrown upon a failure.
	 */
	public void disableAutoShutdown(AutoShutdownCriteria criteria) throws ULException {
		mDaqDevice.disableAutoShutdown(criteria);
	}

	/**
	 * @param criteria The condition to ask about.
	 * @return True if auto shutdown is enabled for the criteria.
	 * @throws ULException Thrown upon a failure.
	 */
	public boolean isAutoShutdownEnabled(AutoShutdownCriteria criteria) throws ULException {
		return mDaqDevice.isAutoShutdownEnabled(criteria);
	}

	/**
	 * @param criteria The condition to ask about.
	 * @return The auto shutdown delay for the criteria, in seconds.
	 * @throws ULException Thrown upon a failure.
	 */
	public int getAutoShutdownDelay(AutoShutdownCriteria criteria) throws ULException {
		return mDaqDevice.getAutoShutdownDelay(criteria);
	}

	/**
	 * Lets the device charge its battery from the given source.
	 * @param criteria The power source.
	 * @throws ULException Thrown upon a failure.
	 */
	public void enableCharging(ChargingCriteria criteria) throws ULException {
		mDaqDevice.enableCharging(criteria);
	}

	/**
	 * Stops the device from charging its battery from the given source.
	 * @param criteria The power source.
	 * @throws ULException Thrown upon a failure.
	 */
	public void disableCharging(ChargingCriteria criteria) throws ULException {
		mDaqDevice.disableCharging(criteria);
	}

	/**
	 * @param criteria The power source to ask about.
	 * @return True if the device charges its battery from the source.
	 * @throws ULException Thrown upon a failure.
	 */
	public boolean isChargingEnabled(ChargingCriteria criteria) throws ULException {
		return mDaqDevice.isChargingEnabled(criteria);
	}
}
