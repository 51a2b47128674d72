package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * This class represents the BTH-1208LS DAQ device reached over Bluetooth.
 */
class Bth1208ls extends BthDaqDevice {

	/** The last 8 bytes of the calibration memory hold the serial number. */
	private static final int SERIAL_NUM_ADDR = 0x3F8;

	/**
	 * Class constructor.
	 * @param daqDeviceDescriptor The descriptor of the daq device.
	 * @param context The application context.
	 */
	Bth1208ls(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);

		// The pacer clock; Ai_Bth1208ls derives its pacer periods from it.
		setClockFreq(1E6);
		setAiModule(new Ai_Bth1208ls(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
				DaqEventType.ON_AI_SCAN_ERROR));
		setSerialNumAddr(SERIAL_NUM_ADDR);

		addMemRegion(MemoryRegion.CAL, 0, 1024, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0, 1024, MemAccessType.READ_WRITE);
		addMemRegion(MemoryRegion.SETTINGS, 0, 256, MemAccessType.READ_WRITE);
	}
}
