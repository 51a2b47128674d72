package com.ixronix.ul;

/**
 * Enumerates the trigger source types.
 * <p>
 *
 */
public enum TriggerSourceType{
	/**
	* Analog trigger type
	*/
	ANALOG,
	
	/**
	* Digital trigger type
	*/
	DIGITAL
}
