package com.ixronix.ul;

/** Analog input channel types. */
public enum AiChanType {
	VOLTAGE, TC
}
