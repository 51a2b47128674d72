/*
 * Runs the library end to end against a simulated device that Robolectric's USB shadows serve in
 * place of hardware. The simulated inputs and calibration memory are set first, and only then does
 * the app side create the manager and look for devices. The calls then go in a fixed order: pick a
 * device, ask for permission, connect, read the analog inputs, configure and use the digital
 * ports, then disconnect and release.
 */
package com.ixronix.ul.example;

import android.content.Context;
import android.os.Looper;

import com.ixronix.ul.AiChanMode;
import com.ixronix.ul.AiUnit;
import com.ixronix.ul.DaqDevice;
import com.ixronix.ul.DaqDeviceConnectionPermissionListener;
import com.ixronix.ul.DaqDeviceDescriptor;
import com.ixronix.ul.DaqDeviceManager;
import com.ixronix.ul.DigitalDirection;
import com.ixronix.ul.DigitalPortType;
import com.ixronix.ul.Range;
import com.ixronix.ul.stubs.ShadowSimUsbDeviceConnection;
import com.ixronix.ul.stubs.ShadowSimUsbManager;
import com.ixronix.ul.stubs.ShadowSimUsbRequest;
import com.ixronix.ul.stubs.SimUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the library: what an app does with it, played under Robolectric (the Android host)
 * with a simulated USB-1208FS-Plus from stubs/ attached in place of the hardware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class UlExample
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();

		// the hardware: a simulated device with 1.25 V on channel 0, -3.5 V on channel 1, 0x3C on port B
		SimUsbDevice sim = SimUsbDevice.attach(context, 232, "01F2E3D4");
		sim.setVoltage(0, 1.25);
		sim.setVoltage(1, -3.5);
		sim.setDigitalIn(1, 0x3C);
		// Each entry is one 8-byte slope/offset pair, so the pairs sit at offsets 0, 8, … 312;
		// with slope 1 and offset 0, calData gives floor(1·raw + 0 + 0.5) = raw, so the counts
		// stay unchanged.
		for (int i = 0; i < 40; i++)	// its calibration memory: slope 1, offset 0 per channel and range
			sim.putFloats(SimUsbDevice.Mem.CAL, 8 * i, 1.0f, 0.0f);

		// the app
		DaqDeviceManager manager = new DaqDeviceManager(context);
		System.out.println("Supported devices:");
		for (DaqDeviceDescriptor descriptor : manager.getSupportedDaqDevices())
			System.out.println("  " + descriptor.productName);

		System.out.println("Inventory:");
		DaqDeviceDescriptor found = null;
		for (DaqDeviceDescriptor descriptor : manager.getDaqDeviceInventory())
		{
			System.out.println("  " + descriptor.productName + " (" + descriptor.devInterface + ", " + descriptor.uniqueId + ")");
			// Only the first descriptor in the inventory is kept and used.
			if (found == null)
				found = descriptor;
		}

		DaqDevice device = manager.createDaqDevice(found);
		device.requestConnectionPermission(new DaqDeviceConnectionPermissionListener() {
			public void onDaqDevicePermission(DaqDeviceDescriptor descriptor, boolean permissionGranted)
			{
				System.out.println("Permission for " + descriptor.productName + ": " + permissionGranted);
			}
		});
		// Runs the work that the permission request posted to the main looper, so the listener
		// reports before connect is called.
		shadowOf(Looper.getMainLooper()).idle();
		device.connect();

		for (int channel = 0; channel < 2; channel++)
		{
			// aIn checks the connection before anything else, so this read needs the connect call
			// above.
			double volts = device.getAiDev().aIn(channel, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS);
			System.out.printf("Analog input channel %d: %.3f V%n", channel, volts);
		}

		// Each port is configured before use: A as output before it is written, and B as input
		// before it is read.
		device.getDioDev().dConfigPort(DigitalPortType.FIRSTPORTA, DigitalDirection.OUTPUT);
		device.getDioDev().dOut(DigitalPortType.FIRSTPORTA, 0xA5);
		device.getDioDev().dConfigPort(DigitalPortType.FIRSTPORTB, DigitalDirection.INPUT);
		System.out.printf("Port A written 0xA5, read back 0x%X; port B read 0x%X%n",
				device.getDioDev().dIn(DigitalPortType.FIRSTPORTA), device.getDioDev().dIn(DigitalPortType.FIRSTPORTB));

		// Disconnects before the manager releases the device.
		device.disconnect();
		manager.releaseDaqDevice(device);
	}
}
