/*
 * Models the USB-1608G family on top of UsbFpgaDevice. A constructor fixes command codes, clock,
 * memory map and the Ai, Dio, Cio and Tmr modules, and adds a two-channel Ao module only for the
 * 2AO product. connect() loads the FPGA image when it is absent, then initializes the modules.
 * setCalOutput() sends a calibration output mode to the device.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb1608g extends UsbFpgaDevice
{
	private static final int CMD_CALCFG = 0x44;

	Usb1608g(DaqDeviceDescriptor devDescriptor, Context context)
	{
		this(devDescriptor, context, "USB_1608G.rbf");
	}

	/**
	 * Takes the FPGA image file name from the caller and shares all remaining setup with the
	 * one-argument constructor; loadFpga() later opens that name under the fpga/ asset folder.
	 */
	Usb1608g(DaqDeviceDescriptor devDescriptor, Context context, String fpgaFileName)
	{
		super(devDescriptor, context, fpgaFileName);

		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);

		setClockFreq(64e6d);

		setAiModule(new Ai_Usb1608g(this));
		setDioModule(new Dio_Usb1608g(this));
		setCioModule(new Cio_Usb1208hs(this, 2));
		setTmrModule(new Tmr_Usb1208hs(this, 1));

		// Only the USB-1608GX-2AO gets an analog output module, with 2 channels.
		if (getProductId() == DaqDeviceId.USB_1608GX_2AO)
			setAoModule(new Ao_Usb1608g(this, 2));

		if (hasAoDev() == true)
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
											DaqEventType.ON_END_OF_AO_SCAN, DaqEventType.ON_AI_SCAN_ERROR, DaqEventType.ON_AO_SCAN_ERROR));
		else
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
											DaqEventType.ON_AI_SCAN_ERROR));

		setMultiCmdMem(false);
		setMemUnlockAddr(0x8000);
		setMemUnlockCode(0xAA55);
		addMemRegion(MemoryRegion.CAL, 0x7000, 0x100, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x7410, 0xBE8, MemAccessType.READ_WRITE);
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

	void setCalOutput(int outMode) throws ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// Only values above 10 are rejected, with BADARG. Any other value, negatives included, is
		// cast to one byte and sent with CMD_CALCFG, and any reply other than NOERROR becomes a
		// ULException.
		if (outMode <= 10)
		{
			ByteBuffer outBuffer = DaqDevice.createByteBuffer(1);
			outBuffer.put((byte)outMode);
			errInfo = send(CMD_CALCFG, 0, 0, outBuffer.array(), outBuffer.capacity(), 1000);

			if (errInfo != ErrorInfo.NOERROR)
				throw new ULException(getAppContext(), errInfo);
		}
		else
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
	}
}
