package com.ixronix.ul;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Asks the user for the permission to open a USB device and hands the answer to a
 * {@link DaqDeviceConnectionPermissionListener}. Devices on other interfaces need no such
 * permission and are answered at once.
 */
class DaqDeviceConnectionPermission
{
	private static final String ACTION_USB_PERMISSION = "com.ixronix.ul.USB_PERMISSION";

	/** Set by every USB device when it is built, so a request always has the app context. */
	private static Context mContext;

	private DaqDeviceDescriptor mDescriptor;
	private DaqDeviceConnectionPermissionListener mListener;

	static void setContext(Context context)
	{
		mContext = context;
	}

	ErrorInfo requestPermission(DaqDeviceDescriptor descriptor, DaqDeviceConnectionPermissionListener listener)
	{
		if (descriptor.devInterface != DaqDeviceInterface.USB)
		{
			listener.onDaqDevicePermission(descriptor, true);
			return ErrorInfo.NOERROR;
		}

		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = usbManager.getDeviceList().get(descriptor.devString);
		if (usbDevice == null)
			return ErrorInfo.DEVNOTFOUND;

		mDescriptor = descriptor;
		mListener = listener;

		// The system adds the device and the answer to the intent, so it must stay mutable.
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
		PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		if (Build.VERSION.SDK_INT >= 33)
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(mUsbReceiver, filter);

		usbManager.requestPermission(usbDevice, permissionIntent);
		return ErrorInfo.NOERROR;
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!ACTION_USB_PERMISSION.equals(intent.getAction()))
				return;

			boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			context.unregisterReceiver(this);
			mListener.onDaqDevicePermission(mDescriptor, granted);
		}
	};
}
