package com.ixronix.ul;

/** Receives the events that an application enabled on a device. */
public interface DaqEventListener {
	void onDaqEvent(DaqDevice daqDevice, DaqEventType eventType, Object eventData, ErrorInfo errorInfo);
}
