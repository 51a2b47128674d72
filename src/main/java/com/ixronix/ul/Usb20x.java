package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

class Usb20x extends UsbDaqDevice
{

	Usb20x(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context);

		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setCmd_Status(0x44);

		setClockFreq(70e6d);

		setAiModule(new Ai_Usb20x(this));
		setDioModule(new Dio_Usb1608g(this));
		setCioModule(new Cio_Usb1208hs(this, 1));

		 // The USB-202 and USB-205 get a 2-channel AO module, but the event set below has no
		 // AO scan events either way.
		 if ((getProductId() == DaqDeviceId.USB_202) || (getProductId() == DaqDeviceId.USB_205))
			setAoModule(new Ao_Usb20x(this, 2));

		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
				DaqEventType.ON_AI_SCAN_ERROR));

		setMultiCmdMem(true);
		addMemRegion(MemoryRegion.CAL, 0x0, 0x300, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x00, 0x100, MemAccessType.READ_WRITE);
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
			initializeIOModules();
	}
}
