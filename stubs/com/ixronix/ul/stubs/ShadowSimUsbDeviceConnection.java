/*
 * Stand-in for the hardware: the USB connection to a SimUsbDevice. A Robolectric shadow of
 * UsbDeviceConnection that hands control, bulk and queued-request traffic to the simulated device.
 */
package com.ixronix.ul.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowSimUsbDeviceConnection
{
	@RealObject
	private UsbDeviceConnection mReal;
	private volatile boolean mClosed;

	SimUsbDevice sim()
	{
		UsbDevice device = ReflectionHelpers.getField(mReal, "mDevice");
		return SimUsbDevice.forDevice(device);
	}

	static ShadowSimUsbDeviceConnection of(UsbDeviceConnection connection)
	{
		return (ShadowSimUsbDeviceConnection) Shadow.extract(connection);
	}

	boolean isClosed()
	{
		return mClosed;
	}

	/**
	 * Ignores the interface and the force flag and succeeds unless closed, where the real call
	 * claims that interface from the kernel and can fail.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force)
	{
		return !mClosed;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf)
	{
		return true;
	}

	@Implementation
	protected boolean setInterface(UsbInterface intf)
	{
		return true;
	}

	/**
	 * A fixed 1 for every connection, where the real class returns the native file descriptor.
	 */
	@Implementation
	protected int getFileDescriptor()
	{
		return 1;
	}

	@Implementation
	protected String getSerial()
	{
		return sim().mUsbDevice.getSerialNumber();
	}

	/**
	 * The timeout is ignored here; the real transfer gives up after it.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
	{
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout)
	{
		if (mClosed)
			return -1;
		return sim().controlTransfer(requestType, request, value, index, buffer, offset, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		if (mClosed)
			return -1;
		return sim().bulkTransfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, offset, length);
	}

	@Implementation
	protected UsbRequest requestWait()
	{
		try {
			return requestWait(0);
		} catch (TimeoutException e) {
			return null;
		}
	}

	@Implementation
	protected UsbRequest requestWait(long timeout) throws TimeoutException
	{
		ShadowSimUsbRequest done = sim().waitRequest(this, timeout);
		return (done == null) ? null : done.real();
	}

	@Implementation
	protected void close()
	{
		mClosed = true;
		sim().connectionClosed();
	}
}
