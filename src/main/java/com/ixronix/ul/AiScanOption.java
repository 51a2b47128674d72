package com.ixronix.ul;

/** Analog input scan options. */
public enum AiScanOption {
	DEFAULTIO, SINGLEIO, BLOCKIO, BURSTIO, CONTINUOUS, EXTCLOCK, EXTTRIGGER, RETRIGGER, BURSTMODE, NOCALIBRATEDATA
}
