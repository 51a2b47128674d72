/*
 * Sets up the USB-7204 much like the USB-7202, but with its own Ai and Dio modules, a larger CAL
 * region, and a two-channel Ao module attached on every unit. It also applies its own scaling for
 * one input range.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb7204 extends UsbDaqDevice
{
	@SuppressWarnings("unused")
	private static final String TAG = "UL->" + Usb7204.class.getSimpleName();

	Usb7204(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context);

		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);

		setClockFreq(1e7d);

		setAiModule(new Ai_Usb7204(this));
		setAoModule(new Ao_Usb7204(this, 2));
		setDioModule(new Dio_Usb7204(this));
		setCioModule(new Cio_Usb1208hs(this, 1));

		// No AO scan events are listed here, even though an Ao module is always attached.
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
				DaqEventType.ON_END_OF_AI_SCAN, DaqEventType.ON_AI_SCAN_ERROR));

		setMultiCmdMem(false);
		addMemRegion(MemoryRegion.CAL, 0xB0, 0x140, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x300, 0x100, MemAccessType.READ_WRITE);
	}

	public void connect() throws ULException
	{
		super.connect();

		if (isConnected() == true)
			initializeIOModules();
	}

	EUScale getEUScaling(Range range)
	{
		EUScale eScale;

		// UNI4VOLTS gets an offset of 0.0 and a scale of 4.096 built here; every other range keeps
		// the base-class scaling.
		if (range == Range.UNI4VOLTS)
		{
			eScale = new EUScale();
			eScale.offset = 0.0;
			eScale.scale = 4.096;
		}
		else
			eScale = super.getEUScaling(range);

		return eScale;
	}

	void check_MemRW_Args(MemoryRegion memRegion, int address,
			ByteBuffer buffer, int bufLen) throws ULException
	{
		if ((memRegion == MemoryRegion.CAL)
				&& (address == getAiModule().getCalDateAddr()))
			return;
		else
			super.check_MemRW_Args(memRegion, address, buffer, bufLen);
	}
}
