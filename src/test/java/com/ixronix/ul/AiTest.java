/*
 * Checks analog input against simulated USB devices under Robolectric, with shadows for the USB
 * manager, connection and request. Each test attaches a simulated device with calibration
 * coefficients and channel voltages, connects through a new DaqDeviceManager, and compares the
 * library's readings with values recomputed here by expected. Scans run in the background, so
 * tests poll getStatus or wait on an event latch with a bounded timeout, and end each scan with
 * stopBackground before the data is checked.
 */
package com.ixronix.ul;

import static com.ixronix.ul.TempTest.assertError;
import static org.junit.Assert.*;

import com.ixronix.ul.stubs.ShadowSimUsbDeviceConnection;
import com.ixronix.ul.stubs.ShadowSimUsbManager;
import com.ixronix.ul.stubs.ShadowSimUsbRequest;
import com.ixronix.ul.stubs.SimUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Analog input of every USB AI family: single values with calibration, scans with status, stop and events, and the argument rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class AiTest
{
	static final AiChanMode SE = AiChanMode.SINGLE_ENDED, DIFF = AiChanMode.DIFFERENTIAL;
	// SLOPE is the float 1.01f widened to double, so it equals exactly what calibrated stores with
	// its float cast and what the device reads back, which lets expected match to 1e-9.
	static final double SLOPE = 1.01f, OFFSET = -3;

	/** Attaches the device, stores the same slope/offset for each of its calibration coefficients and connects. */
	static DaqDevice calibrated(int pid, int calAddr, int calCount, double slope, double offset, double... volts) throws ULException
	{
		// The serial differs per pid, and the calibration block holds calCount pairs of two
		// floats, slope then offset, 8 bytes apart from calAddr.
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), pid, "01AB" + pid);
		for (int i = 0; i < calCount; i++)
			sim.putFloats(SimUsbDevice.Mem.CAL, calAddr + 8 * i, (float) slope, (float) offset);
		for (int ch = 0; ch < volts.length; ch++)
			sim.setVoltage(ch, volts[ch]);
		DaqDeviceManager manager = new DaqDeviceManager(UsbDeviceTest.context());
		return UsbDeviceTest.connect(manager, pid);
	}

	/** What the library returns: the device's counts, calibrated, rounded and clamped, then scaled over the range. */
	static double expected(double volts, double lo, double hi, int bits)
	{
		// full is 2^bits counts and lsb the volts per count; for the USB_101 on UNI5VOLTS, 10 bits
		// over 0..5 V gives lsb 5/1024.
		double full = 1L << bits, lsb = (hi - lo) / full;
		// The device's raw count is the nearest count clamped to 0..full-1; 1.5 V there gives
		// round(307.2) = 307.
		long raw = Math.max(0, Math.min((long) full - 1, Math.round((volts - lo) / lsb)));
		// Calibration applies slope and offset, rounds half up and clamps again: floor(1.01f*307 -
		// 3 + 0.5) = floor(307.57) = 307, so the result is 307*5/1024 = 1.4990234375 V.
		double cal = Math.max(0, Math.min(full - 1, Math.floor(SLOPE * raw + OFFSET + 0.5)));
		return cal * lsb + lo;
	}

	@Test
	public void aInOnEveryFamilyAppliesCalibration() throws Exception
	{
		// Each family keeps its coefficients at its own address and count and has its own
		// resolution; lo and hi are the limits of the range tested.
		Object[][] table = {	// pid, cal address, cal count, mode, range, bits, lo, hi
				{DaqDeviceId.USB_101, 0, 16, SE, Range.UNI5VOLTS, 10, 0.0, 5.0},
				{DaqDeviceId.USB_1208FS_PLUS, 0, 40, DIFF, Range.BIP2VOLTS, 12, -2.0, 2.0},
				{DaqDeviceId.USB_1408FS_PLUS, 0, 40, SE, Range.BIP10VOLTS, 14, -10.0, 10.0},
				{DaqDeviceId.USB_1608FS_PLUS, 0, 64, SE, Range.BIP5VOLTS, 16, -5.0, 5.0},
				{DaqDeviceId.USB_201, 0, 8, SE, Range.BIP10VOLTS, 12, -10.0, 10.0},
				{DaqDeviceId.USB_205, 0, 8, SE, Range.BIP10VOLTS, 12, -10.0, 10.0},
				{DaqDeviceId.USB_1208HS, 0x4000, 16, SE, Range.BIP5VOLTS, 13, -5.0, 5.0},
				{DaqDeviceId.USB_1608G, 0x7000, 4, SE, Range.BIP2VOLTS, 16, -2.0, 2.0},
				{DaqDeviceId.USB_2633, 0x7500, 4, SE, Range.BIP10VOLTS, 16, -10.0, 10.0},
				{DaqDeviceId.USB_7204, 0xB0, 40, DIFF, Range.BIP4VOLTS, 12, -4.0, 4.0},
		};
		for (Object[] row : table)
		{
			Range range = (Range) row[4];
			// Channel 0 is driven to 30% of the span, channel 1 to 0 V and channel 2 to 85%, so
			// the two readings fall at different counts.
			double lo = (Double) row[6], hi = (Double) row[7], v0 = lo + (hi - lo) * 0.3, v2 = lo + (hi - lo) * 0.85;
			AiDevice ai = calibrated((Integer) row[0], (Integer) row[1], (Integer) row[2], SLOPE, OFFSET, v0, 0, v2).getAiDev();
			String name = "pid " + row[0];
			AiChanMode mode = (AiChanMode) row[3];
			int bits = (Integer) row[5];
			assertEquals(name, expected(v0, lo, hi, bits), ai.aIn(0, mode, range, AiUnit.VOLTS), 1e-9);
			assertEquals(name, expected(v2, lo, hi, bits), ai.aIn(2, mode, range, AiUnit.VOLTS), 1e-9);
			// Since expected is cal*lsb+lo, scaling it back over the span recovers the calibrated
			// count itself, which COUNTS must return.
			assertEquals(name, Math.round((expected(v2, lo, hi, bits) - lo) / (hi - lo) * (1L << bits)), ai.aIn(2, mode, range, AiUnit.COUNTS), 1e-9);
		}
	}

	@Test(timeout = 60000)
	public void finiteScanPostsEndEventAndContinuousScanStops() throws Exception
	{
		// Slope 1 and offset 0 leave the counts unchanged, so the data is compared only with the
		// voltages set: 1.25 V on channel 0 and -3.5 V on channel 1.
		DaqDevice device = calibrated(DaqDeviceId.USB_1608G, 0x7000, 4, 1, 0, 1.25, -3.5);
		AiDevice ai = device.getAiDev();
		CountDownLatch end = new CountDownLatch(1);
		long[] endCount = new long[1];
		// The event data is the scan's sample count per channel, recorded before the latch is
		// released.
		device.enableEvent(EnumSet.of(DaqEventType.ON_END_OF_AI_SCAN), null, (d, type, data, err) -> {
			endCount[0] = ((Number) data).longValue();
			end.countDown();
		});
		double[][] data = new double[2][128];	// 512 bytes: the data fills the scan's first request, the device ends it with a zero-length packet
		ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 128, 2000, EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS, data);
		assertTrue("end-of-scan event", end.await(10, TimeUnit.SECONDS));
		assertEquals(128, endCount[0]);
		waitIdle(ai);
		assertEquals(128, ai.getStatus().currentCount);
		ai.stopBackground();	// a finished background scan is ended by the app, as Ai_Usb1608g.calAdc does
		for (int s = 0; s < 128; s++)
		{
			// The tolerance of 20/65536 V is one count of the 16-bit ±10 V range.
			assertEquals(1.25, data[0][s], 20.0 / 65536);
			assertEquals(-3.5, data[1][s], 20.0 / 65536);
		}

		// The continuous scan writes into a 1000-sample ring per channel at 10000 Hz; the loop
		// polls up to 5 s until 2000 samples, twice around the ring, are counted.
		double[][] ring = new double[2][1000];
		ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 1000, 10000, EnumSet.of(AiScanOption.CONTINUOUS), AiUnit.VOLTS, ring);
		for (int t = 0; t < 500 && ai.getStatus().currentCount < 2000; t++)
			Thread.sleep(10);
		// currentStatus reads 1 while a scan runs and 0 once idle, and a second scan is refused
		// while this one runs.
		assertEquals(1, ai.getStatus().currentStatus);
		assertTrue(ai.getStatus().currentCount >= 2000);
		assertError(ErrorInfo.ALREADYACTIVE, () -> ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 1000, 1000, EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS, ring));
		ai.stopBackground();
		waitIdle(ai);
		// By then the last ring slot of channel 1 has been filled and holds -3.5 V.
		assertEquals(-3.5, ring[1][999], 20.0 / 65536);
	}

	@Test
	public void calibrateFitsTheReferencesAndStoresCoefficientsAndDate() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_2633, "01AB2633");
		sim.putFloats(SimUsbDevice.Mem.CAL, 0x7500, 1, 0);
		sim.setReferenceVoltages(0.001f, 0, 0, 0, 0, 0, 0, 8.5f, -8.5f);	// outputs 0, 7 and 8 serve the +-10 V range
		// Identity coefficients at 0x7500 let the simulated ADC error through uncorrected: 3 V
		// with gain 1.02 and offset 0.05 reads 3*1.02 + 0.05 = 3.11 V.
		sim.setAdcError(1.02, 0.05);
		sim.setVoltage(0, 3);
		AiDevice ai = UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), DaqDeviceId.USB_2633).getAiDev();
		assertEquals(3.11, ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 0.001);
		// before is truncated to whole seconds, so a calibration date kept to the second still
		// falls at or after it.
		long before = System.currentTimeMillis() / 1000 * 1000;
		ai.calibrate();
		// After calibrate the same input reads back as 3 V within two counts.
		assertEquals(3, ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 2 * 20.0 / 65536);
		long date = ai.getCalDate().getTime();
		assertTrue(date >= before && date <= System.currentTimeMillis());
	}

	@Test(timeout = 60000)
	public void countScansRoundCalibratedCountsAtTheRequestedRate() throws Exception
	{
		Object[][] table = {	// pid, cal address, cal count, mode, range, low channel
				{DaqDeviceId.USB_1208FS_PLUS, 0, 40, DIFF, Range.BIP2VOLTS, 0},
				{DaqDeviceId.USB_201, 0, 8, SE, Range.BIP10VOLTS, 0},
				{DaqDeviceId.USB_7204, 0xB0, 40, DIFF, Range.BIP4VOLTS, 0},
				{DaqDeviceId.USB_101, 0, 16, SE, Range.UNI5VOLTS, 8},	// channels in the mask's second byte
		};
		for (Object[] row : table)
		{
			int low = (Integer) row[5];
			// volts is indexed by channel, so channels below low stay at 0 and the scanned pair
			// gets 0.3 and 1.7 V.
			double[] volts = new double[low + 2];
			volts[low] = 0.3;
			volts[low + 1] = 1.7;
			AiDevice ai = calibrated((Integer) row[0], (Integer) row[1], (Integer) row[2], SLOPE, OFFSET, volts).getAiDev();
			String name = "pid " + row[0];
			AiChanMode mode = (AiChanMode) row[3];
			Range range = (Range) row[4];
			double[][] data = new double[2][20];
			// aInScan returns the rate it runs at, which must be the 500 Hz asked for.
			assertEquals(name, 500, ai.aInScan(low, low + 1, mode, range, 20, 500, EnumSet.noneOf(AiScanOption.class), AiUnit.COUNTS, data), 1e-6);
			// The scan is polled for up to 5 s until all 20 samples are in, then stopped.
			for (int t = 0; t < 500 && ai.getStatus().currentCount < 20; t++)
				Thread.sleep(10);
			ai.stopBackground();
			// A scanned count must equal the single reading exactly, so the scan calibrates and
			// rounds counts the way aIn does.
			for (int c = 0; c < 2; c++)
				assertEquals(name, ai.aIn(low + c, mode, range, AiUnit.COUNTS), data[c][19], 0);
		}
	}

	// Polls for up to 5 s for the scan status to return to 0 and fails otherwise.
	static void waitIdle(AiDevice ai) throws Exception
	{
		for (int t = 0; t < 500 && ai.getStatus().currentStatus != 0; t++)
			Thread.sleep(10);
		assertEquals("scan idle", 0, ai.getStatus().currentStatus);
	}

	@Test
	public void argumentRules() throws Exception
	{
		// Channel 0 sits at +10 V and channel 1 at -10 V, the two ends of the ±10 V range.
		AiDevice ai = calibrated(DaqDeviceId.USB_1608FS_PLUS, 0, 64, SLOPE, OFFSET, 10, -10).getAiDev();
		// Channel 8, the 5 V unipolar range, differential mode and a null unit are each refused in
		// single reads.
		assertError(ErrorInfo.BADADCHAN, () -> ai.aIn(8, SE, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADRANGE, () -> ai.aIn(0, SE, Range.UNI5VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADCHANMODE, () -> ai.aIn(0, DIFF, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADUNIT, () -> ai.aIn(0, SE, Range.BIP10VOLTS, null));
		double[][] data = new double[2][10];
		EnumSet<AiScanOption> none = EnumSet.noneOf(AiScanOption.class);
		// A rate of 1e7 or 0 is refused, as are 11 samples in a 10-sample row and channels 0 to 2
		// with only two rows.
		assertError(ErrorInfo.BADRATE, () -> ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 10, 1e7, none, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADRATE, () -> ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 10, 0, none, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 11, 100, none, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ai.aInScan(0, 2, SE, Range.BIP10VOLTS, 10, 100, none, AiUnit.VOLTS, data));
		// full scale in: the calibrated count is kept within 0..65535
		assertEquals(10 - 20.0 / 65536, ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-9);
		// 10 V gives raw round(65536) clamped to 65535, and calibration gives floor(1.01f*65535 -
		// 2.5) = 66187, clamped to 65535, which reads as 10 - 20/65536 V.
		assertEquals(65535, ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.COUNTS), 0);
		// -10 V gives raw 0 and calibrated floor(-2.5) = -3, clamped to 0, so it reads exactly -10
		// V.
		assertEquals(-10, ai.aIn(1, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-9);
	}
}
