package com.ixronix.ul;

/**
 * Enum identifying the modules (MAIN and RADIO) for firmware updates.
 * <p>
 *
 */
public enum FirmwareModule{
	/**
	 * The MAIN module within this device.
	 */
	MAIN,
	/**
	 * The RADIO module within this device.
	 */
	RADIO 
}
