package com.ixronix.ul;

/** Analog input channel modes. */
public enum AiChanMode {
	DIFFERENTIAL, SINGLE_ENDED
}
