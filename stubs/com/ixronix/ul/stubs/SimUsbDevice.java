/*
 * Stand-in for the hardware: a simulated USB DAQ device that Robolectric's ShadowUsbManager lists and
 * grants, reached through ShadowSimUsbDeviceConnection (vendor control and bulk transfers) and
 * ShadowSimUsbRequest (queued bulk requests). It answers the command codes the library sends, keeps
 * what it is sent (memory, outputs, latches, counters, timer settings, FPGA image bytes) and answers
 * from what its caller set (a voltage per channel, digital inputs, counters, status, versions). Its
 * ADC turns a voltage, with the gain and offset error its caller set, into raw counts for the range
 * the library selected; the library's own scaling and calibration then run unchanged. In calibration
 * mode (1608G, 26xx) the ADC converts the reference output last selected, whose factory value the
 * caller stored in CAL memory. A finite scan whose last packet was full ends with a zero-length packet.
 * A TC/TEMP command its caller refuses fails as a transfer error.
 */
package com.ixronix.ul.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class SimUsbDevice
{
	/** Vendor id the simulated device reports. */
	public static final int VENDOR_ID = 0x09DB;

	/** Memory areas a caller can fill; devices with one memory command keep them in one address space. */
	public enum Mem { CAL, USER }

	/** One command handler: returns the byte count transferred, or -1 (stall) when refused. */
	interface Cmd { int run(boolean in, int value, int index, byte[] data, int len); }

	// families: one simulated device, the codes and ADC layout differ per family
	enum Family { FS101, FS1208, FS1608, FS20X, HS, G, X26, X7000, DIO32, TC }

	private static final Map<String, SimUsbDevice> sDevices = new HashMap<String, SimUsbDevice>();
	private static int sNextAddr = 1;

	final UsbDevice mUsbDevice;
	final Family mFamily;
	private final int mProductId;
	private final int mFirmwareBcd;
	private final Map<Integer, Cmd> mCmds = new HashMap<Integer, Cmd>();
	private final List<Integer> mUnknown = new ArrayList<Integer>();

	// caller-set inputs
	private final double[] mVolts = new double[64];
	private final double[] mSensor = new double[8];
	private final double[] mCjc = new double[2];
	private final long[] mDigIn = new long[16];
	private final long[] mCounters = new long[8];
	private int mStatus, mRefused = -1;
	private int mFpgaVersion;
	private double mGainError = 1, mOffsetError;

	// what the device was sent
	private final Map<Mem, byte[]> mMem = new HashMap<Mem, byte[]>();
	private final long[] mLatch = new long[16];
	private final long[] mTris = new long[16];
	private final int[] mAoCounts = new int[16];
	private final Map<Integer, Long> mTimers = new HashMap<Integer, Long>();
	private final Map<Integer, byte[]> mItems = new HashMap<Integer, byte[]>();
	private final ByteArrayOutputStream mBulkOut = new ByteArrayOutputStream();
	private byte[] mAiCfg = new byte[0];
	private int mAiCfgIndex;
	private int mBlinks, mResets, mFpgaBytes, mCalOutput = -1;
	private int mAoScanMask, mAoScanNext;
	private boolean mFpgaUnlocked, mFpgaLoaded, mCalMode;
	private byte[] mHidReply = new byte[0];

	// scan state: the channels of the running scan and the samples produced so far
	private final List<double[]> mScanChans = new ArrayList<double[]>();	// {channel, lo, hi}
	private long mScanTotal, mScanDone;
	private int mPacketSamples, mPacketSize;
	private boolean mScanRunning, mZeroLengthPacket;
	private int mFlushes;

	// queued bulk requests (used by the two shadows)
	private final List<ShadowSimUsbRequest> mPending = new ArrayList<ShadowSimUsbRequest>();

	/**
	 * Creates the simulated device, lists it in the UsbManager and grants the app permission.
	 */
	public static SimUsbDevice attach(Context context, int productId, String serial)
	{
		return attach(context, productId, serial, 0x0205);
	}

	/** As attach(context, productId, serial), with the firmware version as BCD (0x0205 is 2.05, the default). */
	public static SimUsbDevice attach(Context context, int productId, String serial, int firmwareBcd)
	{
		SimUsbDevice sim = new SimUsbDevice(productId, serial, firmwareBcd);
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(sim.mUsbDevice, true);
		return sim;
	}

	/** Removes the device from the UsbManager list. */
	public void detach(Context context)
	{
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(usbManager).removeUsbDevice(mUsbDevice);
		synchronized (sDevices) { sDevices.remove(mUsbDevice.getDeviceName()); }
	}

	static SimUsbDevice forDevice(UsbDevice device)
	{
		synchronized (sDevices) { return sDevices.get(device.getDeviceName()); }
	}

	SimUsbDevice(int productId, final String serial, int firmwareBcd)
	{
		mProductId = productId;
		mFirmwareBcd = firmwareBcd;
		mFamily = familyOf(productId);
		for (int i = 0; i < mTris.length; i++)
			mTris[i] = 0xFFFF;	// every digital bit starts as an input

		String name;
		synchronized (sDevices) { name = "/dev/bus/usb/001/" + String.format("%03d", sNextAddr++); }
		int packet = mPacketSize = (mFamily == Family.HS || mFamily == Family.G || mFamily == Family.X26 || mFamily == Family.DIO32) ? 512 : 64;
		int type = (mFamily == Family.TC) ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK;
		UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, type, packet, 1), new UsbEndpoint(0x02, type, packet, 1) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new Parcelable[] { usbInterface });
		IUsbSerialReader reader = new IUsbSerialReader() {
			public String getSerial(String packageName) { return serial; }
			public IBinder asBinder() { return null; }
		};
		mUsbDevice = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "", "", String.format("%x.%02x", firmwareBcd >> 8, firmwareBcd & 0xFF),
				new UsbConfiguration[] { config }, serial, false, false, false, false, false).build(reader);
		synchronized (sDevices) { sDevices.put(name, this); }
		buildCommandTable();
	}

	static Family familyOf(int pid)
	{
		switch (pid) {
			case 296: return Family.FS101;
			case 232: case 233: case 282: return Family.FS1208;
			case 234: return Family.FS1608;
			case 275: case 276: case 299: case 300: return Family.FS20X;
			case 196: case 197: case 198: return Family.HS;
			case 272: case 273: case 274: case 308: case 309: case 310: return Family.G;
			case 280: case 281: case 288: case 289: case 290: case 292: case 293: case 294: return Family.X26;
			case 240: case 242: return Family.X7000;
			case 307: return Family.DIO32;
			case 141: case 144: return Family.TC;
			default: throw new IllegalArgumentException("no simulated family for product id " + pid);
		}
	}

	// ---------------------------------------------------------------- caller API

	public UsbDevice usbDevice() { return mUsbDevice; }
	public int productId() { return mProductId; }
	public synchronized void setVoltage(int channel, double volts) { mVolts[channel] = volts; }
	/** ADC error: every converted voltage becomes volts * gain + offset before it is turned into counts. */
	public synchronized void setAdcError(double gain, double offsetVolts) { mGainError = gain; mOffsetError = offsetVolts; }
	/** 1608G/26xx factory data: the volts of calibration reference outputs 0, 1, 2..., stored in CAL memory where the library reads them. */
	public void setReferenceVoltages(float... volts)
	{
		for (int output = 0; output < volts.length; output++)
			putFloats(Mem.CAL, referenceAddress(output), volts[output]);
	}
	/** TC/TEMP devices report degrees Celsius per channel; the value is kept in the same slot as a voltage. */
	public synchronized void setTemperature(int channel, double degC) { mVolts[channel] = degC; }
	/** TC/TEMP: unscaled sensor value of a channel (e.g. a thermocouple voltage), reported when the library asks for no scale. */
	public synchronized void setSensorValue(int channel, double value) { mSensor[channel] = value; }
	/** TC/TEMP: temperature in degrees C of cold-junction sensor 0 or 1 (read as channels 128 and 129). */
	public synchronized void setCjc(int sensor, double degC) { mCjc[sensor] = degC; }
	public synchronized void setDigitalIn(int port, long value) { mDigIn[port] = value; }
	public synchronized long digitalOut(int port) { return mLatch[port]; }
	/** Direction mask of a port as last configured, a set bit is an input. */
	public synchronized long digitalDirection(int port) { return mTris[port]; }
	public synchronized int analogOut(int channel) { return mAoCounts[channel]; }
	public synchronized void setCounter(int counter, long value) { mCounters[counter] = value; }
	public synchronized void advanceCounter(int counter, long counts) { mCounters[counter] += counts; }
	public synchronized long counter(int counter) { return mCounters[counter]; }
	/** Last value (little-endian data) sent to a timer with the given command code, or null. */
	public synchronized Long timerSetting(int cmd, int timer) { return mTimers.get((cmd << 8) | timer); }
	public synchronized void setStatus(int status) { mStatus = status; }
	/** TC/TEMP: the command with this code fails from now on, as a transfer error. */
	public synchronized void refuse(int cmd) { mRefused = cmd; }
	public synchronized void setFpgaVersion(int rawVersion) { mFpgaVersion = rawVersion; }
	public synchronized void setFpgaLoaded(boolean loaded) { mFpgaLoaded = loaded; }
	public synchronized int ledBlinks() { return mBlinks; }
	public synchronized int resets() { return mResets; }
	public synchronized int fpgaBytesLoaded() { return mFpgaBytes; }
	public synchronized boolean fpgaLoaded() { return mFpgaLoaded; }
	public synchronized int calOutput() { return mCalOutput; }
	public synchronized boolean scanRunning() { return mScanRunning; }
	/** Bytes the library sent on the bulk-out endpoint (output scans), in order. */
	public synchronized byte[] bulkOutData() { return mBulkOut.toByteArray(); }
	/** Command codes the device did not know (it stalled them). */
	public synchronized List<Integer> unknownCommands() { return new ArrayList<Integer>(mUnknown); }

	public synchronized void writeMem(Mem area, int address, byte[] bytes)
	{
		System.arraycopy(bytes, 0, mem(area), address, bytes.length);
	}

	public synchronized byte[] readMem(Mem area, int address, int length)
	{
		byte[] out = new byte[length];
		System.arraycopy(mem(area), address, out, 0, length);
		return out;
	}

	/** Writes little-endian floats, e.g. calibration slope/offset pairs, starting at address. */
	public void putFloats(Mem area, int address, float... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float v : values)
			b.putFloat(v);
		writeMem(area, address, b.array());
	}

	private byte[] mem(Mem area)
	{
		// devices that address all memory through one command share one address space
		Mem key = multiCmdMem() ? area : Mem.CAL;
		byte[] m = mMem.get(key);
		if (m == null) {
			m = new byte[0x10000];
			mMem.put(key, m);
		}
		return m;
	}

	private boolean multiCmdMem()
	{
		return mFamily == Family.FS101 || mFamily == Family.FS1208 || mFamily == Family.FS1608 || mFamily == Family.FS20X;
	}

	// ---------------------------------------------------------------- command tables

	private void on(int code, Cmd cmd) { mCmds.put(code, cmd); }

	private void buildCommandTable()
	{
		boolean lowCodes = mFamily == Family.X7000;	// blink 0x40, reset 0x41
		boolean fpga = mFamily == Family.HS || mFamily == Family.G || mFamily == Family.X26 || mFamily == Family.DIO32;
		int status = fpga ? 0x40 : 0x44;

		on(lowCodes ? 0x40 : 0x41, (in, v, i, d, n) -> { mBlinks++; return n; });
		on(lowCodes ? 0x41 : 0x42, (in, v, i, d, n) -> { mResets++; return n; });
		on(status, (in, v, i, d, n) -> {
			int s = mStatus | (mFpgaLoaded ? 0x0100 : 0);
			return reply(d, n, s, 2);
		});

		if (fpga) {
			on(0x50, (in, v, i, d, n) -> { mFpgaUnlocked = n > 0 && d[0] == (byte) 0xAD; return n; });
			on(0x51, (in, v, i, d, n) -> {
				if (!mFpgaUnlocked)
					return -1;
				mFpgaBytes += n;
				mFpgaLoaded = true;
				return n;
			});
			on(0x52, (in, v, i, d, n) -> reply(d, n, mFpgaVersion, 2));
		}
		if (mFamily == Family.G || mFamily == Family.X26)
			on(0x44, (in, v, i, d, n) -> { mCalOutput = d[0]; return n; });

		// analog input
		if (mFamily != Family.TC && mFamily != Family.DIO32) {
			boolean hsCodes = mFamily == Family.HS || mFamily == Family.G || mFamily == Family.X26;
			on(0x10, (in, v, i, d, n) -> reply(d, n, ain(v, i), 2));
			on(hsCodes ? 0x12 : 0x11, (in, v, i, d, n) -> { startScan(d, n); return n; });
			on(hsCodes ? 0x13 : 0x12, (in, v, i, d, n) -> { mScanRunning = false; return n; });
			on(0x15, (in, v, i, d, n) -> { mScanDone = 0; return n; });
			on(mFamily == Family.X7000 ? 0x18 : 0x16, (in, v, i, d, n) -> { mFlushes += v; return n; });
			if (mFamily == Family.X7000)
				on(19, (in, v, i, d, n) -> { mAiCfg = copy(d, n); return n; });
			else
				on(0x14, (in, v, i, d, n) -> {
					mAiCfg = copy(d, n);
					mAiCfgIndex = i;
					// calibration mode: the 26xx's flag in wValue, mode code 3 in the 1608G's elements
					mCalMode = (mFamily == Family.X26) ? v != 0 : mFamily == Family.G && n > 0 && ((d[0] >> 5) & 3) == 3;
					return n;
				});
			on(mFamily == Family.X7000 ? 0x42 : 0x43, (in, v, i, d, n) -> n);	// trigger setting
			if (mFamily == Family.X7000)
				on(67, (in, v, i, d, n) -> n);	// clock sync mode
		}

		// memory: address in wValue; 0x30 the calibration area (all memory on one-command devices), 0x31 user memory
		if (mFamily != Family.TC) {
			on(0x30, (in, v, i, d, n) -> memory(in, Mem.CAL, v, d, n));
			if (multiCmdMem())
				on(0x31, (in, v, i, d, n) -> memory(in, Mem.USER, v, d, n));
		}

		// analog output
		if (mFamily == Family.X7000)
			on(0x14, (in, v, i, d, n) -> { mAoCounts[i] = v; return n; });
		else if (mFamily == Family.HS || mFamily == Family.G || mFamily == Family.X26 || mFamily == Family.FS1208 || mFamily == Family.FS20X) {
			on(0x18, (in, v, i, d, n) -> { mAoCounts[i] = v; return n; });
			on(0x1A, (in, v, i, d, n) -> { mAoScanMask = d[8] & 0xFF; mAoScanNext = 0; return n; });
			on(0x1B, (in, v, i, d, n) -> { mAoScanMask = 0; return n; });
			on(0x1C, (in, v, i, d, n) -> n);
		}

		// counters and timers
		if (mFamily != Family.TC) {
			on(0x20, (in, v, i, d, n) -> reply(d, n, mCounters[v], 4));
			on(0x21, (in, v, i, d, n) -> { mCounters[v] = le(d, n); return n; });
		}
		if (mFamily == Family.HS || mFamily == Family.G || mFamily == Family.X26)
			for (int code = 0x28; code <= 0x2A; code++) {
				final int c = code;
				on(c, (in, v, i, d, n) -> { mTimers.put((c << 8) | v, le(d, n)); return n; });
			}

		// digital I/O
		if (mFamily == Family.X7000) {
			on(0x01, (in, v, i, d, n) -> { mTris[v] = (i != 0) ? 0xFF : 0; return n; });
			on(0x02, (in, v, i, d, n) -> reply(d, n, pins(v), 1));
			on(0x03, (in, v, i, d, n) -> { mLatch[v] = i & 0xFF; return n; });
			on(0x04, (in, v, i, d, n) -> reply(d, n, (pins(v) >> i) & 1, 1));
			on(0x05, (in, v, i, d, n) -> {
				mLatch[v] = (d[0] != 0) ? (mLatch[v] | (1L << i)) : (mLatch[v] & ~(1L << i));
				return n;
			});
		} else if (mFamily != Family.TC) {
			on(0x00, (in, v, i, d, n) -> in ? reply(d, n, mTris[i], n) : set(mTris, i, v, n));
			on(0x01, (in, v, i, d, n) -> reply(d, n, pins(i), n));
			on(0x02, (in, v, i, d, n) -> in ? reply(d, n, mLatch[i], n) : set(mLatch, i, v, n));
		}
	}

	private int memory(boolean in, Mem area, int address, byte[] d, int n)
	{
		if (in)
			System.arraycopy(mem(area), address, d, 0, n);
		else
			System.arraycopy(d, 0, mem(area), address, n);
		return n;
	}

	/** Output scan data: each 2-byte sample goes to the next channel of the scan's mask. */
	private void aoScanData(byte[] b, int off, int len)
	{
		mBulkOut.write(b, off, len);
		if (mAoScanMask == 0)
			return;
		for (int k = off; k + 1 < off + len; k += 2) {
			while ((mAoScanMask & (1 << mAoScanNext)) == 0)
				mAoScanNext = (mAoScanNext + 1) % 8;
			mAoCounts[mAoScanNext] = (b[k] & 0xFF) | ((b[k + 1] & 0xFF) << 8);
			mAoScanNext = (mAoScanNext + 1) % 8;
		}
	}

	private static int set(long[] regs, int index, int value, int n)
	{
		regs[index] = value & 0xFFFFFFFFL;
		return n;
	}

	private long pins(int port)
	{
		// input bits show what the caller drives, output bits show the latch
		return (mDigIn[port] & mTris[port]) | (mLatch[port] & ~mTris[port]);
	}

	/** Little-endian unsigned value of the first n bytes. */
	private static long le(byte[] d, int n)
	{
		long value = 0;
		for (int b = n - 1; b >= 0; b--)
			value = (value << 8) | (d[b] & 0xFF);
		return value;
	}

	private static byte[] copy(byte[] d, int n)
	{
		byte[] c = new byte[n];
		if (d != null)
			System.arraycopy(d, 0, c, 0, n);
		return c;
	}

	/** Puts value into d as size little-endian bytes (never more than n) and returns the count. */
	private static int reply(byte[] d, int n, long value, int size)
	{
		int count = Math.min(n, size);
		for (int b = 0; b < count; b++)
			d[b] = (byte) (value >> (8 * b));
		return count;
	}

	// ---------------------------------------------------------------- the ADC

	private static final double[] BIP_10_5_2_1 = {10, 5, 2, 1};
	private static final double[] BIP_DIFF8 = {20, 10, 5, 4, 2.5, 2, 1.25, 1};

	private int bits()
	{
		switch (mFamily) {
			case FS101: return 10;
			case FS1208: return mProductId == 233 ? 14 : 12;
			case FS20X: case X7000: return 12;
			case HS: return 13;
			default: return 16;
		}
	}

	/** Range {lo, hi} in volts that a channel is converted with, from the AIN arguments or the last config. */
	private double[] range(int chan, int code, boolean diff)
	{
		switch (mFamily) {
			case FS101: return new double[] {0, 5};
			case FS20X: return bip(10);
			case FS1608: return bip(new double[] {10, 5, 0, 2, 0, 1}[code]);
			case FS1208: case X7000:
				if (mProductId == 242)
					return bip(BIP_10_5_2_1[code]);	// USB-7202: single-ended only, four ranges
				return diff ? bip(BIP_DIFF8[code]) : bip(10);
			case HS:
				if (diff)
					return bip(new double[] {20, 10, 5}[code]);
				return code == 3 ? new double[] {0, 10} : bip(new double[] {10, 5, 2}[code]);
			default: return bip(BIP_10_5_2_1[code]);
		}
	}

	private static double[] bip(double v) { return new double[] {-v, v}; }

	/** CAL memory address of a reference output's factory volts: output 0, then the pairs of the +-10, +-5, +-2 and +-1 V ranges (outputs 7-8, 5-6, 3-4, 1-2). */
	private int referenceAddress(int output)
	{
		int slot = (output == 0) ? 0 : (output % 2 == 1) ? 8 - output : 10 - output;
		return (mFamily == Family.X26 ? 0x7540 : 0x7040) + 4 * slot;
	}

	/** Voltage the ADC converts for a channel, with the ADC's error: in calibration mode, the selected reference output's. */
	private double input(int chan)
	{
		double volts = mVolts[chan];
		if (mCalMode && mCalOutput >= 0)
			volts = ByteBuffer.wrap(mem(Mem.CAL), referenceAddress(mCalOutput), 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		return volts * mGainError + mOffsetError;
	}

	private int counts(double volts, double[] range)
	{
		long full = 1L << bits();
		long c = Math.round((volts - range[0]) / (range[1] - range[0]) * full);
		return (int) Math.max(0, Math.min(full - 1, c));
	}

	/** Single conversion: the channel and range come from the AIN request or the last config. */
	private int ain(int value, int index)
	{
		int chan = value & 0xFF;
		switch (mFamily) {
			case FS1608: return counts(input(chan), range(chan, index, false));
			case FS1208: return counts(input(chan), range(chan, index, (value >> 8) == 1));
			case X7000: {
				int code = (value >> 8) & 0xFF;
				return counts(input(chan & 7), range(chan & 7, code, (chan & 8) == 0));
			}
			case HS: {
				boolean diff = mAiCfg.length > 0 && mAiCfg[0] == 2;
				int code = mAiCfg.length > 0 ? mAiCfg[1 + (diff ? 2 * chan : chan)] : 0;
				return counts(input(chan), range(chan, code, diff));
			}
			case G: case X26:
				for (double[] c : configList())
					if ((int) c[0] == chan)
						return counts(input(chan), new double[] {c[1], c[2]});
				List<double[]> list = configList();
				return counts(input(chan), list.isEmpty() ? range(chan, 0, false) : new double[] {list.get(0)[1], list.get(0)[2]});
			default: return counts(input(chan), range(chan, 0, false));
		}
	}

	/** Channel list {channel, lo, hi} of the config element list (1608G, 26xx, 7000 queue). */
	private List<double[]> configList()
	{
		List<double[]> list = new ArrayList<double[]>();
		if (mFamily == Family.G) {
			for (byte b : mAiCfg) {
				int chan = (b & 7) + (((b >> 5) & 3) == 2 ? 8 : 0);
				list.add(entry(chan, range(chan, (b >> 3) & 3, false)));
				if ((b & 0x80) != 0)
					break;
			}
		} else if (mFamily == Family.X26) {
			for (int e = 0; e <= mAiCfgIndex && e < mAiCfg.length; e++)
				list.add(entry(mAiCfg[e] & 0x1F, range(0, (mAiCfg[e] >> 5) & 3, false)));
		} else if (mFamily == Family.X7000 && mAiCfg.length > 0) {
			for (int p = 0; p < mAiCfg[0]; p++) {
				int chan = mAiCfg[1 + 2 * p];
				list.add(entry(chan, range(chan & 7, mAiCfg[2 + 2 * p], (chan & 8) == 0)));
			}
		}
		return list;
	}

	private static double[] entry(int chan, double[] range) { return new double[] {chan, range[0], range[1]}; }

	/** Channels of a mask scan: each set bit, ascending, converted with the configured range. */
	private List<double[]> maskList(int mask, boolean diff)
	{
		List<double[]> list = new ArrayList<double[]>();
		for (int chan = 0; chan < 16; chan++) {
			if ((mask & (1 << chan)) == 0)
				continue;
			int code = 0;
			if (mFamily == Family.HS && mAiCfg.length > 0)
				code = mAiCfg[1 + (diff ? 2 * chan : chan)];
			else if ((mFamily == Family.FS1208 || mFamily == Family.FS1608) && mAiCfg.length > chan)
				code = mAiCfg[chan];
			list.add(entry(chan, range(chan, code, diff)));
		}
		return list;
	}

	private void startScan(byte[] d, int n)
	{
		ByteBuffer cfg = ByteBuffer.wrap(d, 0, n).order(ByteOrder.LITTLE_ENDIAN);
		mScanChans.clear();
		long count;
		switch (mFamily) {
			case HS: count = cfg.getInt(0); mScanChans.addAll(maskList(d[12] & 0xFF, mAiCfg.length > 0 && mAiCfg[0] == 2)); break;
			case FS1208: count = cfg.getInt(0); mScanChans.addAll(maskList(d[12] & 0xFF, (d[13] & 2) != 0)); break;
			case FS1608: case FS20X: count = cfg.getInt(0); mScanChans.addAll(maskList(d[8] & 0xFF, false)); break;
			case FS101: count = cfg.getInt(0); mScanChans.addAll(maskList(cfg.getShort(7) & 0xFFFF, false)); break;
			case X7000: count = cfg.getInt(2); mScanChans.addAll(configList()); break;
			default: count = cfg.getInt(0); mScanChans.addAll(configList()); break;
		}
		// Samples per USB packet on the devices whose configuration gives it; a packet shorter than
		// the endpoint's maximum ends the bulk request it lands in.
		int packetByte = (mFamily == Family.HS) ? 13 : (mFamily == Family.G || mFamily == Family.X26) ? 12 : -1;
		mPacketSamples = (packetByte >= 0 && n > packetByte) ? (d[packetByte] & 0xFF) + 1 : 0;
		mScanTotal = (count == 0) ? -1 : count * mScanChans.size();	// a count of 0 runs until stopped
		mScanDone = 0;
		mScanRunning = !mScanChans.isEmpty();
		mZeroLengthPacket = false;
	}

	/** Next scan data, at most len bytes (empty when nothing is ready). */
	private byte[] scanData(int len)
	{
		if (!mScanRunning)
			return new byte[0];
		int samples = len / 2;
		if (mScanTotal >= 0)
			samples = (int) Math.min(samples, mScanTotal - mScanDone);
		if (mPacketSamples > 0 && mPacketSamples * 2 < mPacketSize)
			samples = Math.min(samples, mPacketSamples);
		ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int s = 0; s < samples; s++, mScanDone++) {
			double[] c = mScanChans.get((int) (mScanDone % mScanChans.size()));
			int chan = (mFamily == Family.X7000) ? ((int) c[0] & 7) : (int) c[0];
			int raw = counts(input(chan), new double[] {c[1], c[2]});
			if (mProductId == 240)
				// the 7204 streams left-justified words, single-ended ones flagged in the top bit
				raw = (((int) c[0] & 8) != 0) ? (0x8000 | ((raw >> 1) << 4)) : (raw << 4);
			b.putShort((short) raw);
		}
		if (mScanRunning && mScanTotal >= 0 && mScanDone >= mScanTotal) {
			mScanRunning = false;
			mZeroLengthPacket = samples > 0 && (samples * 2) % mPacketSize == 0;	// the transfer ended on a full packet
		}
		return b.array();
	}

	// ---------------------------------------------------------------- transport (called by the shadows)

	synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length)
	{
		boolean in = (requestType & 0x80) != 0;
		if ((requestType & 0x60) == 0x00 && request == 6 && in)
			return descriptor(value, buffer, offset, length);
		if ((requestType & 0x60) == 0x00 && request == 0 && in)
			return reply(buffer, length, 0, 2);		// GET_STATUS: endpoint not halted
		if ((requestType & 0x60) != 0x40)
			return -1;
		byte[] data = buffer;
		if (offset != 0 && buffer != null) {
			data = new byte[length];
			System.arraycopy(buffer, offset, data, 0, length);
		}
		int r = command(in, request, value, index, data == null ? new byte[0] : data, length);
		if (data != buffer && r > 0)
			System.arraycopy(data, 0, buffer, offset, r);
		return r;
	}

	int command(boolean in, int cmd, int value, int index, byte[] data, int len)
	{
		Cmd c = mCmds.get(cmd);
		if (c == null) {
			mUnknown.add(cmd);
			return -1;
		}
		return c.run(in, value & 0xFFFF, index & 0xFFFF, data, len);
	}

	/** Standard GET_DESCRIPTOR: the device descriptor and the string descriptors (serial is string 3). */
	private int descriptor(int value, byte[] buffer, int offset, int length)
	{
		byte[] desc;
		int type = value >> 8;
		if (type == 1) {
			int bcd = mFirmwareBcd;
			desc = new byte[] {18, 1, 0, 2, 0, 0, 0, 64, (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8),
					(byte) mProductId, (byte) (mProductId >> 8), (byte) bcd, (byte) (bcd >> 8), 1, 2, 3, 1};
		} else if (type == 3) {
			String s = (value & 0xFF) == 3 ? mUsbDevice.getSerialNumber() : "";
			desc = new byte[2 + 2 * s.length()];
			desc[0] = (byte) desc.length;
			desc[1] = 3;
			for (int k = 0; k < s.length(); k++)
				desc[2 + 2 * k] = (byte) s.charAt(k);
		} else
			return -1;
		int n = Math.min(length, desc.length);
		System.arraycopy(desc, 0, buffer, offset, n);
		return n;
	}

	/** Synchronous bulk/interrupt transfer: out data is kept (or taken as a HID command), in data is scan data or the HID reply. */
	synchronized int bulkTransfer(boolean in, byte[] buffer, int offset, int length)
	{
		if (mFamily == Family.TC) {
			if (!in)
				return hidCommand(copyRange(buffer, offset, length), length);
			int n = Math.min(length, mHidReply.length);
			System.arraycopy(mHidReply, 0, buffer, offset, n);
			return n;
		}
		if (!in) {
			aoScanData(buffer, offset, length);
			return length;
		}
		byte[] data = scanData(length);
		System.arraycopy(data, 0, buffer, offset, data.length);
		return data.length;
	}

	private static byte[] copyRange(byte[] b, int off, int len)
	{
		byte[] c = new byte[len];
		System.arraycopy(b, off, c, 0, len);
		return c;
	}

	/** TC/TEMP reading: unit code 1 asks for the unscaled sensor value, else degrees C; 128/129 are the CJC sensors, other channels past 7 are invalid (-9999). */
	private float tin(int chan, int unitCode)
	{
		if (chan >= 128 && chan <= 129)
			return (float) mCjc[chan - 128];
		if (chan > 7)
			return -9999f;
		return (float) (unitCode == 1 ? mSensor[chan] : mVolts[chan]);
	}

	/** TC/TEMP: the command code is the first byte of the report; the reply repeats it. */
	private int hidCommand(byte[] d, int n)
	{
		if (d[0] == mRefused)
			return -1;
		ByteBuffer r = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		r.put(d[0]);
		switch (d[0]) {
			case 0x18: r.putFloat(tin(d[1] & 0xFF, d[2])); break;		// TIN
			case 0x19: for (int ch = d[1]; ch <= d[2]; ch++) r.putFloat(tin(ch, d[3])); break;	// TINSCAN
			case 0x44: r.put((byte) mStatus); break;		// status
			case 0x4b: break;							// calibrate
			case 0x49: mItems.put(((d[1] & 0xFF) << 8) | (d[2] & 0xFF), copyRange(d, 3, n - 3)); break;	// set item
			case 0x4a: {									// get item
				byte[] item = mItems.get(((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
				if (item != null)
					r.put(item);
				break;
			}
			case 0x40: mBlinks++; break;
			case 0x41: mResets++; break;
			default:
				mUnknown.add((int) d[0]);
				return -1;
		}
		mHidReply = copyRange(r.array(), 0, r.position());
		return n;
	}

	// ---------------------------------------------------------------- queued requests

	synchronized void submit(ShadowSimUsbRequest request)
	{
		mPending.add(request);
		notifyAll();
	}

	synchronized void cancel(ShadowSimUsbRequest request)
	{
		mPending.remove(request);
	}

	/**
	 * Returns the first queued request the device can complete: bulk-out data is taken at once, a bulk-in
	 * request completes with scan data, or empty after a flush or with the zero-length packet that ends a
 * finite scan. Waits otherwise; null once closed.
	 */
	synchronized ShadowSimUsbRequest waitRequest(ShadowSimUsbDeviceConnection connection, long timeoutMs) throws TimeoutException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!connection.isClosed()) {
			for (ShadowSimUsbRequest r : mPending) {
				ByteBuffer buf = r.buffer();
				if (!r.isIn()) {
					aoScanData(buf.array(), buf.arrayOffset(), r.length());
				} else if (mFlushes > 0) {
					mFlushes--;
				} else {
					byte[] data = scanData(r.length());
					if (data.length == 0) {
						if (!mZeroLengthPacket)
							continue;
						mZeroLengthPacket = false;
					}
					System.arraycopy(data, 0, buf.array(), buf.arrayOffset(), data.length);
				}
				mPending.remove(r);
				return r;
			}
			if (timeoutMs > 0 && System.currentTimeMillis() >= end)
				throw new TimeoutException();
			try {
				wait(2);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	/** The connection closed: queued requests are dropped and a waiting requestWait returns. */
	synchronized void connectionClosed()
	{
		mPending.clear();
		notifyAll();
	}
}
