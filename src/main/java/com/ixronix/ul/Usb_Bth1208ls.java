package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * This class represents the BTH-1208LS reached over USB. Its analog inputs have the channel,
 * range and calibration layout of the USB-1208FS-Plus and answer the same commands, so it uses
 * that device's analog-input module.
 */
class Usb_Bth1208ls extends UsbDaqDevice {

	/**
	 * Class constructor.
	 * @param daqDeviceDescriptor The descriptor of the daq device.
	 * @param context The application context.
	 */
	Usb_Bth1208ls(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);

		setCmd_BlinkLED(0x41); // Blink LED command
		setCmd_ResetDev(0x42); // Reset device command
		setCmd_Status(0x44); // Read status command

		// The same pacer clock as over Bluetooth.
		setClockFreq(1E6);
		setAiModule(new Ai_Usb1208fs_Plus(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
				DaqEventType.ON_AI_SCAN_ERROR));
		setMultiCmdMem(true);  // The device supports multiple mem cmd per region percall.

		addMemRegion(MemoryRegion.CAL, 0, 1024, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0, 1024, MemAccessType.READ_WRITE);
	}

	@Override
	public void connect() throws ULException {
		super.connect();

		// The IO modules are initialized only after a successful connect.
		if (isConnected()) {
			initializeIOModules();
		}
	}
}
