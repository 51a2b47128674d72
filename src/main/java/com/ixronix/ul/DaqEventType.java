package com.ixronix.ul;

/** Events that an application can enable. */
public enum DaqEventType {
	ON_DATA_AVAILABLE, ON_AI_SCAN_ERROR, ON_END_OF_AI_SCAN, ON_AO_SCAN_ERROR, ON_END_OF_AO_SCAN
}
