/*
 * Runs the Ethernet path against a SimNetDevice, started on loopback as an E-1608 before each test
 * and closed after it. One test finds the device through the manager's discovery and checks that a
 * wrong connection code is refused. It then exercises the LED and user memory with transfers
 * larger than one request. The other test looks the device up by host and port, reads and writes
 * network settings, and changes the connection code, which the next connect must then supply.
 */
package com.ixronix.ul;

import static com.ixronix.ul.TempTest.assertError;
import static org.junit.Assert.*;

import com.ixronix.ul.stubs.SimNetDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** Discovery, lookup by host and port, connection codes and network config of the Ethernet device on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetDeviceTest
{
	static final String MAC = "00:80:2F:11:22:33";
	SimNetDevice sim;

	@Before
	public void start() throws Exception
	{
		sim = SimNetDevice.start(DaqDeviceId.E_1608, MAC, "E-1608-112233", "01D2E3F4");
	}

	@After
	public void stop()
	{
		sim.close();
	}

	@Test
	public void discoveryFindsTheDeviceAndConnectWantsItsCode() throws Exception
	{
		DaqDeviceManager manager = new DaqDeviceManager(UsbDeviceTest.context());
		DaqDeviceDescriptor found = null;
		for (DaqDeviceDescriptor d : manager.getDaqDeviceInventory())
			if (d.devInterface == DaqDeviceInterface.ETHERNET)
				found = d;
		assertNotNull("discovery lists the device", found);
		assertEquals(MAC, found.uniqueId);
		assertEquals(DaqDeviceId.E_1608, found.productId);

		DaqDevice device = manager.createDaqDevice(found);
		// Code 5 is refused and leaves the device disconnected, yet connect() with no code
		// succeeds right after.
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> device.connect(5, 1000));
		assertFalse(device.isConnected());
		device.connect();
		assertTrue(device.isConnected());
		assertEquals("01D2E3F4", device.getConfig().getSerialNumber());
		device.flashLed(2);
		// flashLed(2) must show as one blink count on the sim.
		assertEquals(1, sim.ledBlinks());
		// more than one request each way: writes go in 253-byte pieces, reads in 255-byte ones
		byte[] bytes = new byte[600];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		assertEquals(600, device.memWrite(MemoryRegion.USER, 100, ByteBuffer.wrap(bytes), 600));
		ByteBuffer back = ByteBuffer.allocate(600);
		assertEquals(600, device.memRead(MemoryRegion.USER, 100, back, 600));
		assertArrayEquals(bytes, back.array());
		device.disconnect();
		assertFalse(device.isConnected());
	}

	@Test
	public void lookupByHostAndNetworkConfig() throws Exception
	{
		DaqDeviceManager manager = new DaqDeviceManager(UsbDeviceTest.context());
		// Port 70000 is past 65535, the largest 16-bit port number.
		assertError(ErrorInfo.INVALIDNETPORT, () -> manager.getNetDaqDeviceDescriptor(null, "127.0.0.1", 70000, 1000));
		DaqDeviceDescriptor descriptor = manager.getNetDaqDeviceDescriptor(null, "127.0.0.1", SimNetDevice.PORT, 1000);
		assertEquals(MAC, descriptor.uniqueId);
		DaqDevice device = manager.createDaqDevice(descriptor);
		device.connect();

		NetConfig net = device.getConfig().getNetConfig();
		assertEquals(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), net.getIPAddress());
		assertEquals(InetAddress.getByAddress(new byte[] {(byte) 255, 0, 0, 0}), net.getSubnetMask());
		net.setIPAddressSetting(IPAddressSetting.STATIC);
		assertEquals(IPAddressSetting.STATIC, net.getIPAddressSetting());
		InetAddress stored = InetAddress.getByAddress(new byte[] {10, 1, 2, 3});
		net.setDefaultIPAddress(stored);
		assertEquals(stored, net.getDefaultIPAddress());

		// a new code takes effect through the reset that follows it
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> net.setConnectionCode(1000000000));
		net.setConnectionCode(1234);
		assertEquals(1, sim.resets());
		device.disconnect();
		// Waits up to 100 * 10 ms for the sim to see the host gone before connecting again.
		for (int t = 0; t < 100 && sim.hostConnected(); t++)
			Thread.sleep(10);
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> device.connect());
		device.connect(1234, 1000);
		assertEquals(1234, device.getConfig().getNetConfig().getConnectionCode());
		device.disconnect();
	}
}
