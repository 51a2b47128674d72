package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
* This class represents the Usb101 DAQ Device. 
*/
class Usb101 extends UsbDaqDevice {

	/**
	 * Class constructor.
	 * @param daqDeviceDescriptor The descriptor of the daq device.
	 * @param context The application context.
	 */
	Usb101(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);
		
		setCmd_BlinkLED(0x41); // Blink LED command
		setCmd_ResetDev(0x42); // Reset device command	
		setCmd_Status(0x44); // Read status command

		// The clock is 12 MHz on this device, while the other device here sets 60 MHz.
		setClockFreq(12E6); // Internal Clock Frequency
		setAiModule(new Ai_Usb101(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN, DaqEventType.ON_AI_SCAN_ERROR));
		setMultiCmdMem(true);  // The device supports multiple mem cmd per region percall. 

		// The calibration region allows reading only; the user region allows both reading and
		// writing.
		addMemRegion(MemoryRegion.CAL, 0, 160, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0, 96, MemAccessType.READ_WRITE);
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
			initializeIOModules();
	}
}
