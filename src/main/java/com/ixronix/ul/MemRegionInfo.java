package com.ixronix.ul;

/** The start address, size and access type of one memory region. */
public class MemRegionInfo {
	long mAddress;
	long mSize;
	MemAccessType mAccessType;

	MemRegionInfo(long address, long size, MemAccessType accessType) {
		mAddress = address;
		mSize = size;
		mAccessType = accessType;
	}
}
