package com.ixronix.ul;

import java.util.EnumMap;
import java.util.EnumSet;

/** The memory regions of a device. */
public class MemInfo {
	private final EnumMap<MemoryRegion, MemRegionInfo> mRegions = new EnumMap<MemoryRegion, MemRegionInfo>(MemoryRegion.class);

	void addMemRegion(MemoryRegion region, long address, long size, MemAccessType accessType) {
		mRegions.put(region, new MemRegionInfo(address, size, accessType));
	}

	/** @return the regions that the device has */
	public EnumSet<MemoryRegion> getMemRegions() {
		return mRegions.isEmpty() ? EnumSet.noneOf(MemoryRegion.class) : EnumSet.copyOf(mRegions.keySet());
	}

	/** @return the address, size and access of a region, or null when the device lacks it */
	public MemRegionInfo getMemRegionInfo(MemoryRegion region) {
		return mRegions.get(region);
	}
}
