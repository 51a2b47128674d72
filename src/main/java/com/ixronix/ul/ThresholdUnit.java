package com.ixronix.ul;

/** Units of the thresholds of a level trigger. */
public enum ThresholdUnit {
	VOLTS, COUNTS
}
