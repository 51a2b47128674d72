/*
 * Checks digital ports, counters, the pulse timer and end-of-scan events of simulated USB devices
 * through the library's subdevices. Each test attaches a SimUsbDevice and connects through
 * UsbDeviceTest.connect with a new manager. It then compares library calls with state the sim
 * records: latch and direction values, counter registers, timer settings keyed by command code,
 * and commands the sim did not recognise. The event test also counts live event threads by class
 * name, to show that re-enabling from inside a listener leaves one thread. The last test checks
 * that refused arguments throw the expected ErrorInfo and change nothing on the device.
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

/** Digital I/O, counters, timer and events of USB devices, reached as an app does. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowSimUsbManager.class, ShadowSimUsbDeviceConnection.class, ShadowSimUsbRequest.class})
public class DioCioTmrTest
{
	static final DigitalPortType A = DigitalPortType.FIRSTPORTA, B = DigitalPortType.FIRSTPORTB;

	// The sim is handed back through the one-element array, because the return value is taken by
	// the connected device; callers read sim[0].
	static DaqDevice connect(int productId, SimUsbDevice[] sim) throws ULException
	{
		sim[0] = SimUsbDevice.attach(UsbDeviceTest.context(), productId, "01ABCDEF");
		return UsbDeviceTest.connect(new DaqDeviceManager(UsbDeviceTest.context()), productId);
	}

	@Test
	public void digitalPortsBitsAndArrays() throws Exception
	{
		// USB-1208FS-Plus has two 8-bit ports, USB-DIO32HS two 16-bit ports, both configurable by bit
		for (int[] dev : new int[][] {{DaqDeviceId.USB_1208FS_PLUS, 0xFF}, {DaqDeviceId.USB_DIO32HS, 0xFFFF}}) {
			SimUsbDevice[] s = new SimUsbDevice[1];
			DioDevice dio = connect(dev[0], s).getDioDev();
			SimUsbDevice sim = s[0];
			long full = dev[1];

			dio.dConfigPort(A, DigitalDirection.OUTPUT);
			// In the sim's direction value a cleared bit is an output: the whole port as output
			// reads 0.
			assertEquals(0, sim.digitalDirection(0));
			assertEquals(EnumSet.of(DigitalDirection.OUTPUT), dio.getConfig().getPortConfig(A).getPortDirection().get(0));
			dio.dOut(A, 0xA5);
			assertEquals(0xA5, sim.digitalOut(0));
			assertEquals(0xA5, dio.dIn(A));				// output pins read back the latch
			dio.dBitOut(A, 1, true);
			// Setting bit 1 (0x02) on 0xA5 gives 0xA7 and leaves the other bits as they were.
			assertEquals(0xA7, sim.digitalOut(0));

			dio.dConfigBit(B, 3, DigitalDirection.OUTPUT);
			// Only bit 3 becomes an output, so the direction is the full mask minus 0x08: 0xF7 or
			// 0xFFF7.
			assertEquals(full & ~0x08L, sim.digitalDirection(1));
			// 0x42 is binary 0100 0010, so bit 6 reads true and bit 0 false.
			sim.setDigitalIn(1, 0x42);
			assertEquals(0x42, dio.dIn(B));
			assertTrue(dio.dBitIn(B, 6));
			assertFalse(dio.dBitIn(B, 0));

			dio.dConfigPort(B, DigitalDirection.OUTPUT);
			// The array runs from port A through port B, one value per port; full sets every bit
			// of B.
			dio.dOutArray(A, B, new long[] {0x12, full});
			assertEquals(0x12, sim.digitalOut(0));
			assertEquals(full, sim.digitalOut(1));
			assertArrayEquals(new long[] {0x12, full}, dio.dInArray(A, B));
			// An empty list means every call above used a command the sim recognises.
			assertTrue(sim.unknownCommands().isEmpty());
		}
	}

	@Test
	public void countersReadClearAndLoad() throws Exception
	{
		SimUsbDevice[] s = new SimUsbDevice[1];
		CioDevice cio = connect(DaqDeviceId.USB_1608G, s).getCioDev();
		// The value sits 16 below the 32-bit top; after advancing by 5 it reads 0xFFFFFFF5.
		// Comparing as long shows it comes back unsigned, not as a negative int.
		s[0].setCounter(1, 0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, cio.cIn(1));
		s[0].advanceCounter(1, 5);
		assertEquals(0xFFFFFFF5L, cio.cIn(1));
		cio.cClear(1);
		assertEquals(0, s[0].counter(1));
		cio.cLoad(0, 1234567);
		assertEquals(1234567, s[0].counter(0));
		assertEquals(1234567, cio.cIn(0));
	}

	@Test
	public void timerPulseOutStartAndStop() throws Exception
	{
		SimUsbDevice[] s = new SimUsbDevice[1];
		TmrDevice tmr = connect(DaqDeviceId.USB_1208HS, s).getTmrDev();	// 40 MHz clock
		tmr.pulseOutStart(0, 1000, 0.25);
		// 40 MHz / 1000 Hz = 40000 ticks of period, and a duty of 0.25 gives 10000 ticks of pulse.
		// Comparing with Long.valueOf keeps a null setting distinct from 0.
		assertEquals(Long.valueOf(40000), s[0].timerSetting(0x29, 0));	// period in ticks
		assertEquals(Long.valueOf(10000), s[0].timerSetting(0x2A, 0));	// pulse width in ticks
		assertEquals(Long.valueOf(1), s[0].timerSetting(0x28, 0));		// enabled
		tmr.pulseOutStop(0);
		assertEquals(Long.valueOf(0), s[0].timerSetting(0x28, 0));
	}

	@Test
	public void endOfScanEventCallsListener() throws Exception
	{
		SimUsbDevice[] s = new SimUsbDevice[1];
		DaqDevice device = connect(DaqDeviceId.USB_1208HS, s);
		s[0].setVoltage(0, 1.0);
		// The listener runs on another thread, so the latch holds the test until it has been
		// called, and got carries its arguments back.
		final CountDownLatch called = new CountDownLatch(1);
		final Object[] got = new Object[2];
		DaqEventListener listener = new DaqEventListener() {
			public void onDaqEvent(DaqDevice d, DaqEventType type, Object data, ErrorInfo error) {
				got[0] = type;
				got[1] = data;
				called.countDown();
			}
		};
		EnumSet<DaqEventType> end = EnumSet.of(DaqEventType.ON_END_OF_AI_SCAN);
		device.enableEvent(end, null, listener);
		// Enabling the same event type twice is refused; enabling again after disableEvent is
		// allowed, as the call below shows.
		assertError(ErrorInfo.ALREADYENABLED, () -> device.enableEvent(end, null, listener));
		double[][] data = new double[1][10];
		device.getAiDev().aInScan(0, 0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 10, 1000,
				EnumSet.of(AiScanOption.DEFAULTIO), AiUnit.VOLTS, data);
		assertTrue("listener called", called.await(10, TimeUnit.SECONDS));
		assertEquals(DaqEventType.ON_END_OF_AI_SCAN, got[0]);
		// The event data for the end of a scan must be the 10 samples asked for.
		assertEquals(10, ((Number) got[1]).intValue());
		device.getAiDev().stopBackground();			// as an app does at the end of a scan
		device.disableEvent(end);
		device.enableEvent(end, null, listener);		// enabled again once disabled
		device.disableEvent(end);

		// a listener that ends the scan, disables its events and enables them again leaves one event thread
		int threads = eventThreads();
		final CountDownLatch again = new CountDownLatch(1);
		// This listener stops the scan, disables its event and enables it again, all from inside
		// the callback.
		device.enableEvent(end, null, new DaqEventListener() {
			public void onDaqEvent(DaqDevice d, DaqEventType type, Object data, ErrorInfo error) {
				try {
					d.getAiDev().stopBackground();
					d.disableEvent(end);
					d.enableEvent(end, null, listener);
				} catch (ULException e) {
					throw new RuntimeException(e);
				}
				again.countDown();
			}
		});
		device.getAiDev().aInScan(0, 0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 10, 1000,
				EnumSet.of(AiScanOption.DEFAULTIO), AiUnit.VOLTS, data);
		assertTrue("listener called", again.await(10, TimeUnit.SECONDS));
		// The pause gives a thread that is ending time to exit before threads are counted.
		Thread.sleep(200);
		// Exactly one more thread than the baseline: the re-enabled event keeps one thread running
		// and none is left over.
		assertEquals(threads + 1, eventThreads());
		device.disableEvent(end);

		EnumSet<DaqEventType> avail = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE);
		// A null listener, a negative parameter for ON_DATA_AVAILABLE, and an event type this
		// device does not raise each get their own error.
		assertError(ErrorInfo.BADEVENTLISTENER, () -> device.enableEvent(end, null, null));
		assertError(ErrorInfo.BADEVENTPARAMETER, () -> device.enableEvent(avail, -1, listener));
		assertError(ErrorInfo.BADEVENTTYPE, () -> device.enableEvent(EnumSet.of(DaqEventType.ON_END_OF_AO_SCAN), null, listener));
	}

	// Matches threads by the class name com.ixronix.ul.Event_Module$Event_Thread, so a rename of
	// that class makes the count 0 and the event test fail.
	static int eventThreads()
	{
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().equals("com.ixronix.ul.Event_Module$Event_Thread"))
				count++;
		return count;
	}

	@Test
	public void badArgumentsThrow() throws Exception
	{
		SimUsbDevice[] s = new SimUsbDevice[1];
		DaqDevice device = connect(DaqDeviceId.USB_1208HS, s);
		DioDevice dio = device.getDioDev();		// one 16-bit port, AUXPORT
		DigitalPortType aux = DigitalPortType.AUXPORT;
		// FIRSTPORTA does not exist on this device, so both reads and configuration of it are
		// refused.
		assertError(ErrorInfo.BADPORTTYPE, () -> dio.dIn(A));
		assertError(ErrorInfo.BADPORTTYPE, () -> dio.dConfigPort(A, DigitalDirection.OUTPUT));
		// Bit 16 is one past the last bit (15) of the 16-bit port.
		assertError(ErrorInfo.BADBITNUMBER, () -> dio.dConfigBit(aux, 16, DigitalDirection.OUTPUT));
		assertError(ErrorInfo.BADBITNUMBER, () -> dio.dBitIn(aux, 16));
		dio.dConfigPort(aux, DigitalDirection.INPUT);
		// Writes to a port or bit set as input are refused.
		assertError(ErrorInfo.WRONGDIGCONFIG, () -> dio.dOut(aux, 1));
		assertError(ErrorInfo.WRONGDIGCONFIG, () -> dio.dBitOut(aux, 2, true));
		dio.dConfigPort(aux, DigitalDirection.OUTPUT);
		// 0x10000 is one past the largest 16-bit value, 0xFFFF.
		assertError(ErrorInfo.BADPORTVALUE, () -> dio.dOut(aux, 0x10000));
		assertEquals(0, s[0].digitalOut(0));			// nothing refused reached the latch

		CioDevice cio = device.getCioDev();			// counters 0 and 1
		assertError(ErrorInfo.BADCOUNTER, () -> cio.cIn(2));
		assertError(ErrorInfo.BADCOUNTER, () -> cio.cLoad(-1, 0));

		TmrDevice tmr = device.getTmrDev();			// timer 0, 40 MHz clock
		assertError(ErrorInfo.BADTIMER, () -> tmr.pulseOutStart(1, 1000, 0.5));
		assertError(ErrorInfo.BADTIMER, () -> tmr.pulseOutStop(-1));
		assertError(ErrorInfo.BADFREQUENCY, () -> tmr.pulseOutStart(0, 0, 0.5));
		// 40e6 / 30e6 is about 1.33, which gives a period of one tick.
		assertError(ErrorInfo.BADFREQUENCY, () -> tmr.pulseOutStart(0, 30e6, 0.5));	// period of one tick
		// 40e6 / 0.001 = 4e10 ticks, which is past 2^32, about 4.29e9.
		assertError(ErrorInfo.BADFREQUENCY, () -> tmr.pulseOutStart(0, 0.001, 0.5));	// period past 32 bits
		// Duty cycles of 0 and 1 are both refused, so only values strictly between them are valid.
		assertError(ErrorInfo.BADDUTYCYCLE, () -> tmr.pulseOutStart(0, 1000, 0));
		assertError(ErrorInfo.BADDUTYCYCLE, () -> tmr.pulseOutStart(0, 1000, 1));
		assertNull(s[0].timerSetting(0x28, 0));		// no refused start reached the device
	}
}
