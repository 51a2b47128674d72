package com.ixronix.ul;

/**
 * Power sources from which a device charges its battery.
 */
public enum ChargingCriteria {
	/**
	 * The battery charges while the device is powered over USB.
	 */
	USB_POWER
}
