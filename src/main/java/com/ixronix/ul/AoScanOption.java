package com.ixronix.ul;

/** Analog output scan options. */
public enum AoScanOption {
	CONTINUOUS, EXTCLOCK, NOCALIBRATEDATA
}
