package com.ixronix.ul;

/** The pacer's prescaler index and period for a scan rate. */
class PacerParams {
	int prescale_index;
	int period;
}
