/*
 * Checks temperature and voltage input on simulated USB-TC, USB-TEMP and USB-7202 devices. It also
 * holds expectError and assertError, which the other test classes import statically. Each test
 * attaches a sim, stages readings on it, connects through UsbDeviceTest.connect and compares tIn
 * or aIn with the staged values in the scale asked for.
 */
package com.ixronix.ul;

import static org.junit.Assert.*;

import com.ixronix.ul.stubs.ShadowSimUsbDeviceConnection;
import com.ixronix.ul.stubs.ShadowSimUsbManager;
import com.ixronix.ul.stubs.ShadowSimUsbRequest;
import com.ixronix.ul.stubs.SimUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Temperature input of USB-TC and USB-TEMP, thermocouple config, and analog input of USB-7202. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class TempTest
{
	static DaqDevice connect(SimUsbDevice sim) throws ULException
	{
		return UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), sim.productId());
	}

	@Test
	public void usbTcTemperatureInScales() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_TC, "0001A2B3");
		sim.setTemperature(2, 25.0);
		sim.setCjc(0, 23.5);
		sim.setSensorValue(5, 0.00125);
		AiDevice ai = connect(sim).getAiDev();
		// 25 °C * 9 / 5 + 32 = 77 °F.
		assertEquals(25.0, ai.tIn(2, TempScale.CELSIUS), 1e-4);
		assertEquals(77.0, ai.tIn(2, TempScale.FAHRENHEIT), 1e-4);
		assertEquals(23.5, ai.tIn(Ai_UsbTc.CJC0, TempScale.CELSIUS), 1e-4);
		// NOSCALE must return the staged sensor value 0.00125 as it is.
		assertEquals(0.00125, ai.tIn(5, TempScale.NOSCALE), 1e-7);
	}

	@Test
	public void usbTempTemperatureIn() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_TEMP, "0001A2B4");
		sim.setTemperature(0, 100.0);
		sim.setTemperature(1, -40.0);
		AiDevice ai = connect(sim).getAiDev();
		// 100 °C + 273.15 = 373.15 K; -40 reads the same in Celsius and Fahrenheit.
		assertEquals(373.15, ai.tIn(0, TempScale.KELVIN), 1e-3);
		assertEquals(-40.0, ai.tIn(1, TempScale.FAHRENHEIT), 1e-4);
	}

	@Test
	public void tcConfigSetThenGet() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_TC, "0001A2B3");
		DaqDevice device = connect(sim);
		TcConfig config = device.getAiDev().getTcConfig(3);
		config.setTcType(TcType.K);
		assertEquals(TcType.K, config.getTcType());
		// Setting channel 2 must leave the TcConfig of channel 3 at K.
		device.getAiDev().getTcConfig(2).setTcType(TcType.N);
		assertEquals(TcType.K, config.getTcType());
	}

	@Test
	public void usb7202AnalogIn() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_7202, "0001A2B5");
		// Writes 32 pairs of 1.0f, 0.0f into CAL memory, each pair 8 bytes after the last,
		// starting at 0xB0; with these, the readings below must equal the staged voltages.
		for (int i = 0; i < 32; i++)
			sim.putFloats(SimUsbDevice.Mem.CAL, 0xB0 + 8 * i, 1.0f, 0.0f);
		sim.setVoltage(3, 2.5);
		sim.setVoltage(6, -0.75);
		AiDevice ai = connect(sim).getAiDev();
		// The tolerances are one count of each span: 10.0 / 4096 for BIP5VOLTS and 2.0 / 4096 for
		// BIP1VOLTS.
		assertEquals(2.5, ai.aIn(3, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, AiUnit.VOLTS), 10.0 / 4096);
		assertEquals(-0.75, ai.aIn(6, AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS, AiUnit.VOLTS), 2.0 / 4096);
	}

	@Test
	public void badChannelsAndModesThrow() throws Exception
	{
		SimUsbDevice tc = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_TC, "0001A2B3");
		tc.setTemperature(4, -8888.0);		// the device's open-thermocouple value
		AiDevice ai = connect(tc).getAiDev();
		// Channels 9 and -1 are out of range for tIn on the USB-TC.
		assertError(ErrorInfo.BADADCHAN, () -> ai.tIn(9, TempScale.CELSIUS));
		assertError(ErrorInfo.BADADCHAN, () -> ai.tIn(-1, TempScale.CELSIUS));
		// The staged -8888.0 must become OPENCONNECTION rather than a temperature.
		assertError(ErrorInfo.OPENCONNECTION, () -> ai.tIn(4, TempScale.CELSIUS));
		// Once the sim refuses the calibrate command, calibrate() must throw DEADDEV.
		tc.refuse(Ai_UsbTc.CMD_CALIBRATE);
		assertError(ErrorInfo.DEADDEV, () -> ai.calibrate());

		SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_7202, "0001A2B5");
		AiDevice ai7202 = UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), DaqDeviceId.USB_7202).getAiDev();
		assertError(ErrorInfo.BADADCHAN, () -> ai7202.aIn(8, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADRANGE, () -> ai7202.aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP20VOLTS, AiUnit.VOLTS));
		// Differential mode on the USB-7202 must throw, though no particular ErrorInfo is
		// asserted.
		assertNotNull(expectError(() -> ai7202.aIn(0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.VOLTS)));
	}

	// Unlike Runnable, this lets a lambda throw the checked ULException.
	interface Call { void run() throws ULException; }

	// Returns the ULException the call throws. If it throws none, fail raises an AssertionError,
	// so the return null after it is reached only to satisfy the compiler.
	static ULException expectError(Call call)
	{
		try {
			call.run();
		} catch (ULException e) {
			return e;
		}
		fail("no ULException");
		return null;
	}

	static void assertError(ErrorInfo expected, Call call)
	{
		assertEquals(expected, expectError(call).getErrorInfo());
	}
}
