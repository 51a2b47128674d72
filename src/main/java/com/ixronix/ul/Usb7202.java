/*
 * Sets up the USB-7202 with its command codes, clock, Ai, Dio and Cio modules, a read-only CAL
 * region and a read-write USER region. connect() initializes the modules after a successful base
 * connect.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb7202 extends UsbDaqDevice
{
	@SuppressWarnings("unused")
	private static final String TAG = "UL->" + Usb7202.class.getSimpleName();

	Usb7202(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context);

		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);

		setClockFreq(1e7d);

		setAiModule(new Ai_Usb7202(this));
		setDioModule(new Dio_Usb7202(this));
		setCioModule(new Cio_Usb1208hs(this, 1));

		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
				DaqEventType.ON_END_OF_AI_SCAN, DaqEventType.ON_AI_SCAN_ERROR));

		setMultiCmdMem(false);
		addMemRegion(MemoryRegion.CAL, 0xB0, 0x100, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x300, 0x100, MemAccessType.READ_WRITE);
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
			initializeIOModules();
	}

	void check_MemRW_Args(MemoryRegion memRegion, int address,
			ByteBuffer buffer, int bufLen) throws ULException
	{
		// A CAL access at exactly the Ai module's calibration date address returns at once and
		// skips every base-class argument check. Any other region or address goes through the
		// normal checks.
		if ((memRegion == MemoryRegion.CAL)
				&& (address == getAiModule().getCalDateAddr()))
			return;
		else
			super.check_MemRW_Args(memRegion, address, buffer, bufLen);
	}
}
