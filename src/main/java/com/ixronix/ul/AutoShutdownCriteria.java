package com.ixronix.ul;

/**
 * Conditions under which a battery-powered device shuts itself down after a delay.
 */
public enum AutoShutdownCriteria {
	/**
	 * No host has been connected to the device for the delay.
	 */
	NO_CONNECTION
}
