/*
 * Stand-in for the hardware: the system's USB permission dialog. Robolectric's ShadowUsbManager lists
 * devices and keeps grants but does not answer requestPermission; this shadow answers it at once with
 * the grant the device holds (SimUsbDevice.attach grants it; revokePermission takes it back).
 */
package com.ixronix.ul.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowSimUsbManager extends ShadowUsbManager
{
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent)
	{
		Intent answer = new Intent();
		answer.putExtra(UsbManager.EXTRA_DEVICE, device);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
		try {
			pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			// a cancelled request gets no answer, as on a device
		}
	}
}
