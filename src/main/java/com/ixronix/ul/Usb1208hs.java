/*
 * Models the USB-1208HS on top of UsbFpgaDevice. The constructor fixes its command codes, clock,
 * FPGA image name and memory map, and attaches its Ai, Dio, Cio and Tmr modules, adding an Ao
 * module only for the two AO products. connect() loads the FPGA image when the status word shows
 * it absent, then initializes the I/O modules.
 */
package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

class Usb1208hs extends UsbFpgaDevice
{
	Usb1208hs(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context, "USB_1208HS.rbf");

		setMinimumFirmwareVersion(1.07f);

		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);

		setClockFreq(40e6d);

		setAiModule(new Ai_Usb1208hs(this));

		// Only the USB-1208HS-2AO and USB-1208HS-4AO get an analog output module, with 2 and 4
		// channels; any other ID leaves the device without one.
		if (getProductId() == DaqDeviceId.USB_1208HS_2AO)
			setAoModule(new Ao_Usb1208hs(this, 2));
		else if (getProductId() == DaqDeviceId.USB_1208HS_4AO)
			setAoModule(new Ao_Usb1208hs(this, 4));

		setDioModule(new Dio_Usb1208hs(this));
		setCioModule(new Cio_Usb1208hs(this, 2));
		setTmrModule(new Tmr_Usb1208hs(this, 1));

		// The AO scan end and error events are offered only when an Ao module was attached above,
		// so this test has to come after that step.
		if (hasAoDev() == true)
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
										DaqEventType.ON_END_OF_AI_SCAN,
											DaqEventType.ON_END_OF_AO_SCAN,
												DaqEventType.ON_AI_SCAN_ERROR,
													DaqEventType.ON_AO_SCAN_ERROR));
		else
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
											DaqEventType.ON_END_OF_AI_SCAN,
												DaqEventType.ON_AI_SCAN_ERROR));

		setMultiCmdMem(false);
		addMemRegion(MemoryRegion.CAL, 0x4000, 0x1000, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x5000, 0x3000, MemAccessType.READ_WRITE);
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
		{
			ErrorInfo errInfo = ErrorInfo.NOERROR;

			if (isFpgaLoaded(errInfo) == false)
				loadFpga();

			initializeIOModules();
		}
	}
}
