/*
 * Covers the life cycle of USB devices against SimUsbDevice sims attached through Robolectric
 * shadows. It also provides context() and connect(), which the other USB test classes reuse.
 * connect() walks the manager's inventory and creates the device. When permission is missing it
 * requests it and drains the main looper, so the shadowed answer reaches the listener before
 * connecting. Tests cover the supported-device list, FPGA loading at connect, serial and firmware
 * config, the LED and user memory.
 */
package com.ixronix.ul;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.ixronix.ul.stubs.ShadowSimUsbDeviceConnection;
import com.ixronix.ul.stubs.ShadowSimUsbManager;
import com.ixronix.ul.stubs.ShadowSimUsbRequest;
import com.ixronix.ul.stubs.SimUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Supported list, inventory, create and release, permission, connect, device config and memory of USB devices. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class UsbDeviceTest
{
	static Context context() { return RuntimeEnvironment.getApplication(); }

	/** Creates the manager, finds the attached device in the inventory, asks for permission and connects, as an app does. */
	static DaqDevice connect(DaqDeviceManager manager, int productId) throws ULException
	{
		DaqDeviceDescriptor descriptor = null;
		for (DaqDeviceDescriptor d : manager.getDaqDeviceInventory())
			if (d.productId == productId)
				descriptor = d;
		assertNotNull("inventory lists the device", descriptor);
		DaqDevice device = manager.createDaqDevice(descriptor);
		final boolean[] granted = new boolean[1];
		// ShadowSimUsbManager answers the request through its PendingIntent with the grant the
		// device holds.
		if (!device.hasConnectionPermission())
		{
			device.requestConnectionPermission(new DaqDeviceConnectionPermissionListener() {
				public void onDaqDevicePermission(DaqDeviceDescriptor d, boolean permissionGranted) { granted[0] = permissionGranted; }
			});
			// Running the main looper delivers the answer; without it granted[0] would still be
			// false at the assertion.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(granted[0]);
		}
		device.connect();
		assertTrue(device.isConnected());
		return device;
	}

	@Test
	public void supportedListHoldsEveryCreatableDevice() throws Exception
	{
		DaqDeviceManager manager = new DaqDeviceManager(context());
		ArrayList<DaqDeviceDescriptor> supported = manager.getSupportedDaqDevices();
		// The list must be non-empty, or the loop below would check nothing.
		assertFalse(supported.isEmpty());
		for (DaqDeviceDescriptor d : supported)
		{
			DaqDevice device = manager.createDaqDevice(d);
			assertNotNull(d.productName, device);
			manager.releaseDaqDevice(device);
		}
		// the 26xx MR variants too: an attached one is listed and connects
		for (int pid : new int[] {DaqDeviceId.USB_2623_MR, DaqDeviceId.USB_2627_MR, DaqDeviceId.USB_2633_MR, DaqDeviceId.USB_2637_MR})
		{
			// The serial "01AB" plus the product id gives each attached sim its own serial.
			SimUsbDevice.attach(context(), pid, "01AB" + pid);
			manager.releaseDaqDevice(connect(manager, pid));
		}
	}

	@Test
	public void connectLoadsFpgaAndDisconnects() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(context(), DaqDeviceId.USB_1608G_2, "01ABCDEF");
		// The FPGA is cleared so that connect must load it; 0x0132 must then read as 1.32.
		sim.setFpgaLoaded(false);
		sim.setFpgaVersion(0x0132);
		DaqDeviceManager manager = new DaqDeviceManager(context());
		DaqDevice device = connect(manager, DaqDeviceId.USB_1608G_2);
		assertTrue(sim.fpgaLoaded());
		assertEquals(1.32f, device.getConfig().getFpgaVersion(), 1e-6);
		// The byte count the sim received must equal available() on the asset stream, taken here
		// as the size of the FPGA file.
		assertEquals(context().getAssets().open("fpga/USB_1608G_2.rbf").available(), sim.fpgaBytesLoaded());
		device.disconnect();
		assertFalse(device.isConnected());
		manager.releaseDaqDevice(device);
	}

	@Test
	public void configAndLed() throws Exception
	{
		// Firmware 0x0108 must read as 1.08.
		SimUsbDevice sim = SimUsbDevice.attach(context(), DaqDeviceId.USB_1208HS, "01ABCDEF", 0x0108);
		DaqDevice device = connect(new DaqDeviceManager(context()), DaqDeviceId.USB_1208HS);
		assertEquals("01ABCDEF", device.getConfig().getSerialNumber());
		assertEquals(1.08f, device.getConfig().getFirmwareVersion(FirmwareModule.MAIN), 1e-6);
		device.flashLed(3);
		assertTrue(sim.ledBlinks() > 0);
	}

	@Test
	public void memoryWriteThenRead() throws Exception
	{
		SimUsbDevice.attach(context(), DaqDeviceId.USB_1208HS, "01ABCDEF");
		DaqDevice device = connect(new DaqDeviceManager(context()), DaqDeviceId.USB_1208HS);
		ByteBuffer out = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
		// Five bytes written at 0x5010 must read back unchanged from the same address.
		assertEquals(5, device.memWrite(MemoryRegion.USER, 0x5010, out, 5));
		ByteBuffer in = ByteBuffer.allocate(5);
		assertEquals(5, device.memRead(MemoryRegion.USER, 0x5010, in, 5));
		assertArrayEquals(out.array(), in.array());
	}
}
