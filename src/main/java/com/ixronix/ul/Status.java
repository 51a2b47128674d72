package com.ixronix.ul;

/** The state of a scan: running or idle, samples transferred, last index written and error. */
public class Status {
	public int currentStatus;
	public long currentCount;
	public long currentIndex;
	public ErrorInfo errorInfo = ErrorInfo.NOERROR;
}
