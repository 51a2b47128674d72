package com.ixronix.ul;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A bulk request that owns its data buffer (little-endian, large enough for the largest stage of
 * 16384 bytes) and knows its index in its transfer's request pool.
 */
class McUsbRequest extends UsbRequest
{
	private static final int MAX_STAGE_SIZE = 16384;

	private final ByteBuffer mBuffer;
	@SuppressWarnings("unused")
	private int mIndex;

	McUsbRequest()
	{
		mBuffer = DaqDevice.createByteBuffer(MAX_STAGE_SIZE);
	}

	ByteBuffer getBuffer()
	{
		return mBuffer;
	}

	void setIndex(int index)
	{
		mIndex = index;
	}
}
