package com.ixronix.ul;

/** Types of a device's memory. */
public enum MemoryType {
	EEPROM
}
