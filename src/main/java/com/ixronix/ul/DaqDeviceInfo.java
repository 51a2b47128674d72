/*
 * Holds what a device reports about itself: a product id, one flag per function module and a
 * memory-info object. Package-level setters fill it in and public getters read it back, so
 * applications can only read the id and flags.
 */
package com.ixronix.ul;

/** What a DAQ device has: its product id, its function modules and its memory regions. */
public class DaqDeviceInfo {
	private int mProductId;
	private boolean mHasAiDev;
	private boolean mHasAoDev;
	private boolean mHasDioDev;
	private boolean mHasCioDev;
	private boolean mHasTmrDev;
	/**
	 * Created once with the object and never replaced, so every getMemInfo call returns this same
	 * instance.
	 */
	private final MemInfo mMemInfo = new MemInfo();

	DaqDeviceInfo(DaqDevice daqDevice) {
	}

	void setProductId(int productId) { mProductId = productId; }
	public int getProductId() { return mProductId; }

	void hasAiDev(boolean hasAiDev) { mHasAiDev = hasAiDev; }
	void hasAoDev(boolean hasAoDev) { mHasAoDev = hasAoDev; }
	void hasDioDev(boolean hasDioDev) { mHasDioDev = hasDioDev; }
	void hasCioDev(boolean hasCioDev) { mHasCioDev = hasCioDev; }
	void hasTmrDev(boolean hasTmrDev) { mHasTmrDev = hasTmrDev; }

	public boolean hasAiDev() { return mHasAiDev; }
	public boolean hasAoDev() { return mHasAoDev; }
	public boolean hasDioDev() { return mHasDioDev; }
	public boolean hasCioDev() { return mHasCioDev; }
	public boolean hasTmrDev() { return mHasTmrDev; }

	public MemInfo getMemInfo() { return mMemInfo; }
}
