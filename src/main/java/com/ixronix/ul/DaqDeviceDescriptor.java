package com.ixronix.ul;

import android.content.Context;

/** Identifies a DAQ device: its product, the interface it is reached through and its unique id. */
public class DaqDeviceDescriptor implements Cloneable {
	public int productId;
	public String productName;
	public DaqDeviceInterface devInterface;
	public String devString;
	public String uniqueId;
	/** True for an entry of the supported-device list rather than a device that was found. */
	public boolean isTemplate;

	DaqDeviceDescriptor(int productId, String productName, DaqDeviceInterface devInterface,
			String devString, String uniqueId, boolean isTemplate) {
		this.productId = productId;
		this.productName = productName;
		this.devInterface = devInterface;
		this.devString = devString;
		this.uniqueId = uniqueId;
		this.isTemplate = isTemplate;
	}

	DaqDeviceDescriptor(Context context, int productId, DaqDeviceInterface devInterface,
			String devString, String uniqueId, boolean isTemplate) {
		this(productId, DaqDevice.getDaqDeviceName(context, productId), devInterface, devString, uniqueId, isTemplate);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return productName;
	}
}
