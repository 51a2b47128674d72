/*
 * Stand-in for the hardware: a queued bulk transfer to a SimUsbDevice. A Robolectric shadow of
 * UsbRequest; queue() hands the request to the simulated device, which completes it from
 * UsbDeviceConnection.requestWait().
 */
package com.ixronix.ul.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Shadows UsbRequest, handing queued buffers and cancels to the simulated device behind the
 * connection.
 */
@Implements(UsbRequest.class)
public class ShadowSimUsbRequest
{
	@RealObject
	private UsbRequest mReal;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mEndpoint;
	private ByteBuffer mBuffer;
	private int mLength;

	UsbRequest real() { return mReal; }
	boolean isIn() { return mEndpoint.getDirection() == UsbConstants.USB_DIR_IN; }
	ByteBuffer buffer() { return mBuffer; }
	int length() { return mLength; }

	private SimUsbDevice sim()
	{
		return ShadowSimUsbDeviceConnection.of(mConnection).sim();
	}

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint)
	{
		mConnection = connection;
		mEndpoint = endpoint;
		// Always true here; Android's initialize can return false when setup fails.
		return true;
	}

	@Implementation
	protected UsbEndpoint getEndpoint()
	{
		return mEndpoint;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length)
	{
		if (mConnection == null || ShadowSimUsbDeviceConnection.of(mConnection).isClosed())
			return false;
		mBuffer = buffer;
		mLength = length;
		sim().submit(this);
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer)
	{
		return queue(buffer, buffer.remaining());
	}

	@Implementation
	protected boolean cancel()
	{
		if (mConnection != null)
			sim().cancel(this);
		return true;
	}

	@Implementation
	protected void close()
	{
		cancel();
		mConnection = null;
	}
}
