/*
 * Drives the BTH-1208LS through the library's public API as an app would. A SimBthDevice is paired
 * before each test and stopped after it. Most tests reach the device through connect(), which
 * picks the Bluetooth descriptor from the manager's inventory, creates the device and connects it.
 * Setters on the sim stage voltages, calibration coefficients, battery voltage, serial number and
 * firmware versions before connecting. Assertions then compare what the library returns with those
 * staged values, or read the sim back to see what the library sent. One test reads the USB variant
 * through AiTest.calibrated instead.
 */
package com.ixronix.ul;

import static com.ixronix.ul.TempTest.assertError;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.ixronix.ul.stubs.ShadowSimUsbDeviceConnection;
import com.ixronix.ul.stubs.ShadowSimUsbManager;
import com.ixronix.ul.stubs.ShadowSimUsbRequest;
import com.ixronix.ul.stubs.SimBthDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.EnumSet;

/** Inventory, connect, analog input, scan, power and Bluetooth config of the BTH-1208LS, against SimBthDevice; its USB side against SimUsbDevice. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class BthDeviceTest
{
	static final AiChanMode SE = AiChanMode.SINGLE_ENDED, DIFF = AiChanMode.DIFFERENTIAL;
	/** One count of the 12-bit ADC on a 20 V span. */
	static final double LSB10 = 20.0 / 4096;

	SimBthDevice sim;
	DaqDeviceManager manager;

	@Before
	public void pair()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The grant comes before pairing so that on SDK 35 nothing that needs BLUETOOTH_CONNECT is
		// refused, as bonded-device access is from API 31 on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		sim = SimBthDevice.pair(context, "BTH-1208LS-01A2B3");
		sim.setSerialNumber("01A2B3C4");
		// connectReadsConfigAndDisconnects expects 0x0105 to read back as 1.05 for MAIN and 0x0203
		// as 2.03 for RADIO.
		sim.setFirmwareVersions(0x0105, 0x0203);
		manager = new DaqDeviceManager(context);
	}

	// JUnit runs @After whether the test passed or failed, so every test stops its sim.
	@After
	public void unpair() { sim.stop(); }

	/** Finds the paired sim in the inventory, creates its device and connects, as an app does. */
	DaqDevice connect() throws ULException
	{
		// The last descriptor with the BTH-1208LS product id wins; the assertion below fails the
		// test rather than passing null to createDaqDevice.
		DaqDeviceDescriptor descriptor = null;
		for (DaqDeviceDescriptor d : manager.getDaqDeviceInventory())
			if (d.productId == DaqDeviceId.BTH_1208LS)
				descriptor = d;
		assertNotNull("inventory lists the paired device", descriptor);
		DaqDevice device = manager.createDaqDevice(descriptor);
		// No permission request step follows, so the device must report permission right away;
		// pair() granted BLUETOOTH_CONNECT for this.
		assertTrue(device.hasConnectionPermission());
		device.connect();
		assertTrue(device.isConnected());
		return device;
	}

	@Test
	public void inventoryListsThePairedDevice()
	{
		// Only Bluetooth descriptors are counted, and exactly one is expected, so a duplicate
		// entry for the one paired device also fails. uniqueId must equal the sim's Bluetooth
		// address.
		int found = 0;
		for (DaqDeviceDescriptor d : manager.getDaqDeviceInventory())
			if (d.devInterface == DaqDeviceInterface.BLUETOOTH)
			{
				found++;
				assertEquals(DaqDeviceId.BTH_1208LS, d.productId);
				assertEquals("BTH-1208LS", d.productName);
				assertEquals(sim.getBluetoothDevice().getAddress(), d.uniqueId);
			}
		assertEquals(1, found);
	}

	@Test
	public void connectReadsConfigAndDisconnects() throws Exception
	{
		DaqDevice device = connect();
		assertEquals("01A2B3C4", device.getConfig().getSerialNumber());
		assertEquals(1.05f, device.getConfig().getFirmwareVersion(FirmwareModule.MAIN), 1e-6);
		assertEquals(2.03f, device.getConfig().getFirmwareVersion(FirmwareModule.RADIO), 1e-6);
		// flashLed(3) must reach the sim as three flashes.
		device.flashLed(3);
		assertEquals(3, sim.getLedFlashCount());
		device.disconnect();
		assertFalse(device.isConnected());
		device.connect();	// the same object connects again
		assertTrue(device.isConnected());
		manager.releaseDaqDevice(device);
	}

	@Test
	public void aInAppliesCalibration() throws Exception
	{
		sim.setCalCoef(4 * 8 + 0, 1.0f, 40.0f);		// single-ended channel 0: offset of 40 counts
		sim.setCalCoef(4 * 2 + 2, 1.02f, 0.0f);		// differential channel 2 at BIP5VOLTS: slope 1.02
		sim.setVoltage(0, 2.5);
		sim.setVoltage(2, 1.0);
		sim.setBatteryVoltage(3.7);
		AiDevice ai = connect().getAiDev();
		// Expected 2.5 + 40 * 0.00488, about 2.695 V, within one count.
		assertEquals(2.5 + 40 * LSB10, ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.VOLTS), LSB10);
		assertEquals(0.0, ai.aIn(1, SE, Range.BIP10VOLTS, AiUnit.VOLTS), LSB10);	// no coefficient of its own set
		// (1.0 V + 5 V) * 1.02 - 5 V over the +/-5 V range
		assertEquals(1.12, ai.aIn(2, DIFF, Range.BIP5VOLTS, AiUnit.VOLTS), 10.0 / 4096);
		// The 1e-9 tolerance allows no ADC rounding for the battery reading.
		assertEquals(3.7, ai.aIn(128, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-9);	// battery
	}

	@Test
	public void finiteScanDeliversCalibratedData() throws Exception
	{
		sim.setCalCoef(4 * 8 + 0, 1.0f, 40.0f);
		sim.setVoltage(0, 2.5);
		sim.setVoltage(1, -4.0);
		AiDevice ai = connect().getAiDev();
		double[][] data = new double[2][50];
		// Scans channels 0 to 1 for 50 samples each at 200 Hz into data[channel][sample]. The
		// returned rate must equal the one asked for.
		double rate = ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 50, 200, EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS, data);
		assertEquals(200, rate, 1e-6);
		// Polls for up to 500 * 10 ms = 5 s, while 50 samples at 200 Hz take 0.25 s.
		for (int t = 0; t < 500 && ai.getStatus().currentStatus != 0; t++)
			Thread.sleep(10);
		assertEquals("scan idle", 0, ai.getStatus().currentStatus);
		assertEquals(50, ai.getStatus().currentCount);
		ai.stopBackground();	// a finished background scan is ended by the app
		assertFalse(sim.isScanRunning());
		for (int s = 0; s < 50; s++)
		{
			// Only channel 0 has the 40-count offset; channel 1 must read its staged -4.0 V
			// unchanged.
			assertEquals(2.5 + 40 * LSB10, data[0][s], LSB10);
			assertEquals(-4.0, data[1][s], LSB10);
		}
	}

	@Test
	public void powerAndBluetoothConfigSetThenRead() throws Exception
	{
		DaqDevice device = connect();
		// The settings written here are checked only after a disconnect and a fresh connect(), so
		// they must come back from the sim, not from cached objects.
		PowerConfig power = device.getConfig().getPowerConfig();
		power.enableAutoShutdown(AutoShutdownCriteria.NO_CONNECTION, 300);
		power.enableCharging(ChargingCriteria.USB_POWER);
		device.getConfig().getBthConfig().setPairingCode("4321");
		device.disconnect();

		device = connect();	// read back from the device, through a new device object
		power = device.getConfig().getPowerConfig();
		assertTrue(power.isAutoShutdownEnabled(AutoShutdownCriteria.NO_CONNECTION));
		assertEquals(300, power.getAutoShutdownDelay(AutoShutdownCriteria.NO_CONNECTION));
		assertTrue(power.isChargingEnabled(ChargingCriteria.USB_POWER));
		assertEquals("4321", device.getConfig().getBthConfig().getPairingCode());
		// Disabling then reading on the same PowerConfig must show the change at once.
		power.disableAutoShutdown(AutoShutdownCriteria.NO_CONNECTION);
		power.disableCharging(ChargingCriteria.USB_POWER);
		assertFalse(power.isAutoShutdownEnabled(AutoShutdownCriteria.NO_CONNECTION));
		assertFalse(power.isChargingEnabled(ChargingCriteria.USB_POWER));
	}

	@Test
	public void overUsbItReadsLikeTheUsb1208fsPlus() throws Exception
	{
		// The expected reading is the same 2.5 V plus 40 counts as in the Bluetooth test.
		AiDevice ai = AiTest.calibrated(DaqDeviceId.USB_BTH_1208LS, 0, 40, 1.0, 40, 2.5).getAiDev();
		assertEquals(2.5 + 40 * LSB10, ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.VOLTS), LSB10);
	}

	@Test
	public void rules() throws Exception
	{
		DaqDevice device = connect();
		AiDevice ai = device.getAiDev();
		BthConfig bth = device.getConfig().getBthConfig();
		// "12a4" has a non-digit and "12345" has five characters; "4321" was accepted in the test
		// above.
		assertError(ErrorInfo.BADPAIRINGCODE, () -> bth.setPairingCode("12a4"));
		assertError(ErrorInfo.BADPAIRINGCODE, () -> bth.setPairingCode("12345"));
		// Channel 8 single-ended and channel 4 differential are refused, so channels 0 to 7
		// single-ended and 0 to 3 differential are the valid ones checked here. BIP5VOLTS is
		// refused single-ended although differential channel 2 reads at it.
		assertError(ErrorInfo.BADADCHAN, () -> ai.aIn(8, SE, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aIn(4, DIFF, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADRANGE, () -> ai.aIn(0, SE, Range.BIP5VOLTS, AiUnit.VOLTS));
		// A delay of 70000 is refused where 300 was accepted.
		assertError(ErrorInfo.BADARG, () -> device.getConfig().getPowerConfig().enableAutoShutdown(AutoShutdownCriteria.NO_CONNECTION, 70000));
		device.disconnect();
		// The AiDevice obtained before disconnect must throw rather than read.
		assertError(ErrorInfo.DEVNOTCONNECTED, () -> ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.VOLTS));
	}
}
