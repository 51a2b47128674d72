/*
 * Sets up the USB-1608FS-Plus on plain UsbDaqDevice, with no FPGA step. The constructor fixes
 * command codes, clock and memory map and attaches Ai, Dio and Cio modules. connect() initializes
 * those modules once the base connect succeeds.
 */
package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

class Usb1608fs_Plus extends UsbDaqDevice
{
	@SuppressWarnings("unused")
	private static final String TAG = "UL->" + Usb1608fs_Plus.class.getSimpleName();

	Usb1608fs_Plus(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context);

		setMinimumFirmwareVersion(1.07f);

		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setCmd_Status(0x44);

		setClockFreq(40e6d);

		setAiModule(new Ai_Usb1608fs_Plus(this));
		setDioModule(new Dio_Usb1608g(this));
		setCioModule(new Cio_Usb1208hs(this, 1));

		setSupportedEventTypes(EnumSet.of(
				DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
					DaqEventType.ON_AI_SCAN_ERROR));

		// Both memory regions start at address 0, paired with setMultiCmdMem(true); the other
		// devices here pass false and give the regions separate address ranges.
		setMultiCmdMem(true);
		addMemRegion(MemoryRegion.CAL, 0, 768, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0, 256, MemAccessType.READ_WRITE);
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
			initializeIOModules();
	}
}
