/*
 * Checks analog output against simulated USB devices. Each test attaches a device, optionally
 * stores two coefficient pairs in its calibration memory, connects, and reads back the counts the
 * device received: the last value set on a channel, or the raw bulk OUT data of a scan. Expected
 * counts are recomputed here from the range's span and the float coefficients, with one count of
 * tolerance.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Analog output: the counts each device is sent, with the stored calibration, and the argument rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class AoTest
{
	@Test
	public void aOutSendsCalibratedCountsOnEveryFamily() throws Exception
	{
		// A cal address of -1 stores nothing and the expected counts then use slope 1 and offset
		// 0; otherwise both channels get slope 1.01 and offset -3.
		Object[][] table = {	// pid, range, volts, bits, lo, span, cal address (-1: none stored)
				{DaqDeviceId.USB_1208HS_2AO, Range.BIP10VOLTS, 5.0, 12, -10.0, 20.0, 0x4100},
				{DaqDeviceId.USB_1208FS_PLUS, Range.UNI5VOLTS, 2.5, 12, 0.0, 5.0, -1},
				{DaqDeviceId.USB_205, Range.UNI5VOLTS, 1.0, 12, 0.0, 5.0, -1},
				{DaqDeviceId.USB_1608GX_2AO, Range.BIP10VOLTS, -2.5, 16, -10.0, 20.0, -1},
				{DaqDeviceId.USB_2637, Range.BIP10VOLTS, 7.0, 16, -10.0, 20.0, -1},
				{DaqDeviceId.USB_7204, Range.UNI4VOLTS, 2.048, 12, 0.0, 4.096, -1},
		};
		for (Object[] row : table)
		{
			int pid = (Integer) row[0], bits = (Integer) row[3], calAddr = (Integer) row[6];
			double volts = (Double) row[2], lo = (Double) row[4], span = (Double) row[5];
			double slope = (calAddr < 0) ? 1 : 1.01, offset = (calAddr < 0) ? 0 : -3;
			SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), pid, "01AB" + pid);
			if (calAddr >= 0)
				for (int ch = 0; ch < 2; ch++)
					sim.putFloats(SimUsbDevice.Mem.CAL, calAddr + 8 * ch, (float) slope, (float) offset);
			AoDevice ao = UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), pid).getAoDev();
			ao.aOut(1, (Range) row[1], AoUnit.VOLTS, volts);
			// The ideal count scales volts over the span to 2^bits counts, applies the float
			// coefficients and rounds half up; for the USB_1208HS_2AO, 5 V gives 4096/20*15 =
			// 3072, then 3072*1.01f - 3 + 0.5 = 3100.22, so 3100.
			long ideal = (long) ((1L << bits) / span * (volts - lo) * (float) slope + (float) offset + 0.5);
			// sim.analogOut(1) is the count the device last received for channel 1, allowed to
			// differ by one.
			assertEquals("pid " + pid, ideal, sim.analogOut(1), 1);
		}
	}

	@Test
	public void aOutRules() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_1208FS_PLUS, "01ABCDEF");
		AoDevice ao = UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), DaqDeviceId.USB_1208FS_PLUS).getAoDev();
		// Channel 2, the ±10 V range and 5.5 V, above the 5 V range, are each refused.
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOut(2, Range.UNI5VOLTS, AoUnit.VOLTS, 1));
		assertError(ErrorInfo.BADRANGE, () -> ao.aOut(0, Range.BIP10VOLTS, AoUnit.VOLTS, 1));
		assertError(ErrorInfo.BADDAVAL, () -> ao.aOut(0, Range.UNI5VOLTS, AoUnit.VOLTS, 5.5));
		ao.aOut(0, Range.UNI5VOLTS, AoUnit.VOLTS, 5.0);	// full scale is 4096 counts, kept at 4095
		assertEquals(4095, sim.analogOut(0));
	}

	@Test(timeout = 60000)
	public void finiteScanSendsEverySampleAndPostsItsEnd() throws Exception
	{
		SimUsbDevice sim = SimUsbDevice.attach(UsbDeviceTest.context(), DaqDeviceId.USB_1208HS_2AO, "01ABCDEF");
		for (int ch = 0; ch < 2; ch++)
			sim.putFloats(SimUsbDevice.Mem.CAL, 0x4100 + 8 * ch, 1.01f, -3f);
		DaqDevice device = UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), DaqDeviceId.USB_1208HS_2AO);
		AoDevice ao = device.getAoDev();
		CountDownLatch end = new CountDownLatch(1);
		device.enableEvent(EnumSet.of(DaqEventType.ON_END_OF_AO_SCAN), null, (d, type, data, err) -> end.countDown());
		// Channel 0 ramps up and channel 1 down by 0.03 V per sample, reaching ±8.97 V.
		double[][] data = new double[2][300];
		for (int s = 0; s < 300; s++)
		{
			data[0][s] = s * 0.03;
			data[1][s] = -s * 0.03;
		}
		ao.aOutScan(0, 1, Range.BIP10VOLTS, 300, 1000, EnumSet.noneOf(AoScanOption.class), AoUnit.VOLTS, data);
		assertTrue("end-of-scan event", end.await(10, TimeUnit.SECONDS));
		// By the end event all 300 samples per channel are counted.
		assertEquals(300, ao.getStatus().currentCount);
		ao.stopBackground();
		// The bulk OUT data is read as little-endian 16-bit words, channel 0 then channel 1 for
		// each sample.
		byte[] sent = sim.bulkOutData();
		ByteBuffer words = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN);
		for (int s = 0; s < 300; s++)
			for (int ch = 0; ch < 2; ch++)
			{
				// Each word follows the calibrated formula; for sample 0 on channel 0, 0 V gives
				// 2048*1.01f - 3 + 0.5 = 2065.98, so 2065.
				long ideal = (long) (4096 / 20.0 * (data[ch][s] + 10) * 1.01f - 3f + 0.5);
				assertEquals("sample " + s, ideal, words.getShort() & 0xFFFF, 1);
			}
		// With channels 0 to 2 on this two-output device and only two data rows, the channel error
		// is the one reported.
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOutScan(0, 2, Range.BIP10VOLTS, 300, 1000, EnumSet.noneOf(AoScanOption.class), AoUnit.VOLTS, data));
	}
}
