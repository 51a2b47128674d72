package com.ixronix.ul;

/** Units that analog output values are given in. */
public enum AoUnit {
	VOLTS
}
