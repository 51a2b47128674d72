/*
 * Counters of the USB devices that share one counter command set (USB-1208HS, USB-1208FS-Plus,
 * USB-1608FS-Plus, USB-1608G, USB-20x, USB-26xx, USB-7202, USB-7204). The device class passes the
 * number of counters. Each counter is a 32-bit count: a read queries it, a load or clear writes it.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;

class Cio_Usb1208hs extends Cio_Module {

	private static final String TAG = "UL->" + Cio_Usb1208hs.class.getSimpleName();

	/**
	 * Query: wValue is the counter number; the reply is the 4-byte little-endian count.
	 */
	private static final int CMD_COUNTER = 0x20;
	/**
	 * Send: wValue is the counter number; the data is the 4-byte little-endian value to load.
	 */
	private static final int CMD_COUNTER_LOAD = 0x21;

	Cio_Usb1208hs(UsbDaqDevice daqDev, int numCtrs) {
		super(daqDev, numCtrs);
	}

	@Override
	UsbDaqDevice daqDev() {
		return (UsbDaqDevice) mDaqDevice;
	}

	@Override
	synchronized long cIn(int counterNum) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		long count = 0;

		check_CounterNum_Args(counterNum);

		ByteBuffer buf = DaqDevice.createByteBuffer(4);
		errInfo = daqDev().query(CMD_COUNTER, counterNum, 0, buf.array(), buf.capacity(), 1000);
		if(errInfo == ErrorInfo.NOERROR) {
			// The count is unsigned, so 0xFFFFFFFF reads as 4294967295.
			count = buf.getInt() & 0xFFFFFFFFL;
		}
		else {
			throw new ULException(getAppContext(), errInfo);
		}
		return count;
	}

	@Override
	synchronized void cLoad(int counterNum, long value) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		check_CounterNum_Args(counterNum);

		// Only the low 32 bits reach the counter.
		ByteBuffer buf = DaqDevice.createByteBuffer(4);
		buf.putInt((int) value);
		errInfo = daqDev().send(CMD_COUNTER_LOAD, counterNum, 0, buf.array(), buf.capacity(), 1000);
		if(errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}
}
