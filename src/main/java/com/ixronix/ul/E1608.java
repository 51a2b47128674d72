package com.ixronix.ul;

import android.content.Context;

/**
 * This class represents the E-1608 DAQ device reached over Ethernet. Connection, commands and
 * memory go through NetDaqDevice; this class gives the device's memory layout. The library holds
 * no I/O modules for it.
 */
class E1608 extends NetDaqDevice {

	/** The last 8 bytes of the calibration memory hold the serial number. */
	private static final int SERIAL_NUM_ADDR = 0x1F8;

	/**
	 * Class constructor.
	 * @param daqDeviceDescriptor The descriptor of the daq device.
	 * @param context The application context.
	 */
	E1608(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);

		setSerialNumAddr(SERIAL_NUM_ADDR);

		addMemRegion(MemoryRegion.CAL, 0, 512, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0, 1024, MemAccessType.READ_WRITE);
		// The network settings (address setting, default address, mask and gateway, connection
		// code) sit in the first 22 bytes.
		addMemRegion(MemoryRegion.SETTINGS, 0, 256, MemAccessType.READ_WRITE);
	}
}
