package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
* This class represents the Usb1208fs_Plus DAQ Device. 
*/
class Usb1208fs_Plus extends UsbDaqDevice {
    private static final String TAG = new StringBuilder("UL->").append( 
    		Usb1208fs_Plus.class.getSimpleName()).toString();
    
	
	/**
	 * Class constructor. 
	 * @param daqDeviceDescriptor The descriptor of the daq device.
	 * @param context The application context.
	 */
	Usb1208fs_Plus(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		// Commands, modules, events and memory regions are set here, before connect, which relies
		// on them.
		super(daqDeviceDescriptor, context);
		
		setCmd_BlinkLED(0x41); // Blink LED command
		setCmd_ResetDev(0x42); // Reset device command	
		setCmd_Status(0x44); // Read status command

		// 60 MHz clock, five times the 12 MHz of Usb101.
		setClockFreq(60E6); // Internal Clock Frequency
		setAiModule(new Ai_Usb1208fs_Plus(this));
		setAoModule(new Ao_Usb1208fs_Plus(this, 2));
		setDioModule(new Dio_Usb1208fs_Plus(this));
		setCioModule(new Cio_Usb1208hs(this, 1));
		// Unlike Usb101, the analog output scan events are supported here as well.
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN, 
				DaqEventType.ON_AI_SCAN_ERROR, DaqEventType.ON_AO_SCAN_ERROR, DaqEventType.ON_END_OF_AO_SCAN));
	    setMultiCmdMem(true);  // The device supports multiple mem cmd per region percall. 

		addMemRegion(MemoryRegion.CAL, 0, 768, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0, 256, MemAccessType.READ_WRITE);
	}
	
	@Override
	public void connect() throws ULException{
		super.connect();
		
		// The IO modules are initialized only after a successful connect, so a failed connect
		// skips them.
		if(isConnected()){
			initializeIOModules();
		}

	}
	
}
