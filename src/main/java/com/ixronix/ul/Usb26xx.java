/*
 * Models the USB-26xx family on top of UsbFpgaDevice. The constructor fixes command codes, clock,
 * memory map and the Ai, Dio, Cio and Tmr modules. connect() loads the FPGA image if the status
 * word shows it missing, then initializes the modules. setCalOutput() sends a one-byte calibration
 * output mode.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb26xx extends UsbFpgaDevice
{
	private static final int CMD_CALCFG = 0x44;

	Usb26xx(DaqDeviceDescriptor devDescriptor, Context context)
	{
		super(devDescriptor, context, "USB_26xx.rbf");

		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);

		setClockFreq(64e6d);

		setAiModule(new Ai_Usb26xx(this));
		setDioModule(new Dio_Usb26xx(this));
		setCioModule(new Cio_Usb1208hs(this, 4));
		setTmrModule(new Tmr_Usb1208hs(this, 4));

		// Only the 2627 and 2637, in plain and MR form, get a four-channel Ao module, and the
		// event set chosen next depends on whether one was attached.
		if ((getProductId() == DaqDeviceId.USB_2627) || (getProductId() == DaqDeviceId.USB_2637) ||
			(getProductId() == DaqDeviceId.USB_2627_MR) || (getProductId() == DaqDeviceId.USB_2637_MR))
				setAoModule(new Ao_Usb26xx(this, 4));

		if (hasAoDev() == true)
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
					DaqEventType.ON_END_OF_AO_SCAN, DaqEventType.ON_AI_SCAN_ERROR, DaqEventType.ON_AO_SCAN_ERROR));
		else
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN,
					DaqEventType.ON_AI_SCAN_ERROR));

		setMultiCmdMem(false);
		setMemUnlockAddr(0x8000);
		setMemUnlockCode(0xAA55);
		addMemRegion(MemoryRegion.CAL, 0x7500, 0x100, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x7940, 0x6B8, MemAccessType.READ_WRITE);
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

		// For example, outMode 3 goes out as the single byte 0x03, while outMode 11 throws BADARG
		// before anything is sent.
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
