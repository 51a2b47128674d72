package com.ixronix.ul;

/** Regions of a device's memory. */
public enum MemoryRegion {
	CAL, USER, SETTINGS
}
