package com.ixronix.ul;

/** One element of an analog input queue. */
public class AQueueElement {
	public int channel;
	public AiChanMode mode;
	public Range range;
}
