package com.ixronix.ul;

/** Limits that a device puts on the channels of an analog input queue. */
public enum AiChanQueueLimitation {
	UNIQUE, ASCENDING
}
