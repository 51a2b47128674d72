package com.ixronix.ul;

/** Units that analog input values are returned in. */
public enum AiUnit {
	COUNTS, VOLTS
}
