package com.ixronix.ul;

/** Queue element types that a device can vary from one element to the next. */
public enum AiQueueType {
	CHANNEL, GAIN
}
