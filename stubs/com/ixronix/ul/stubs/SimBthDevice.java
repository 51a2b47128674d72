/*
 * Stand-in for the hardware: a simulated BTH-1208LS that Robolectric's Bluetooth adapter lists as
 * bonded and that sits on the two pipes of Robolectric's RFCOMM socket shadow. It reads the
 * library's command frames, stores what it is sent (memory, settings, LED flashes, range codes,
 * scan configuration) and answers from what its caller set (a voltage per channel, the battery
 * voltage, firmware versions, serial number, calibration data). Its ADC turns a channel's voltage
 * into 12-bit counts for the range code the library sent; the library's own calibration and
 * scaling then run unchanged. Scans stream frames paced by the period the library sent. Triggers
 * are not simulated: a triggered scan starts at once.
 *
 * Use: SimBthDevice sim = SimBthDevice.pair(context, "BTH-1208LS-000001"); sim.setVoltage(0, 1.5);
 * ... sim.stop() at the end of the test.
 */
package com.ixronix.ul.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class SimBthDevice
{
	/** Memory areas of the device. */
	public enum Mem { CAL, USER, SETTINGS }

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// frame layout (as the library sends and expects it)
	private static final int FRAME_START = 0xDB;
	private static final int REPLY_FLAG = 0x80;
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_BAD_FRAME = 1;
	private static final int STATUS_BAD_PARAMETER = 2;
	private static final int STATUS_BUSY = 3;

	// commands
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x11;
	private static final int CMD_AINSTOP = 0x12;
	private static final int CMD_AINCONFIG_W = 0x15;
	private static final int CMD_AINSCAN_DATA = 0x18;
	private static final int CMD_MEM_CAL_R = 0x30;
	private static final int CMD_MEM_USER_R = 0x32;
	private static final int CMD_MEM_USER_W = 0x33;
	private static final int CMD_MEM_SETTINGS_R = 0x34;
	private static final int CMD_MEM_SETTINGS_W = 0x35;
	private static final int CMD_BLINKLED = 0x41;
	private static final int CMD_RESET = 0x42;
	private static final int CMD_FIRMWARE_VER = 0x49;
	private static final int CMD_BATTERY_VOLTAGE = 0x4A;

	/** The device's pacer clock, in Hz. */
	private static final double CLOCK_FREQ = 1E6;
	private static final int SAMPLES_PER_FRAME = 32;
	private static final int CAL_COEF_COUNT = 40;
	private static final int SERIAL_NUM_ADDR = 0x3F8;

	/** Full-scale volts per range code: single-ended has code 0 only (+/-10 V). */
	private static final double[] DIFF_RANGE_VOLTS = { 20, 10, 5, 4, 2.5, 2, 1.25, 1 };
	private static final double SE_RANGE_VOLTS = 10;

	private final BluetoothDevice mDevice;
	private final byte[] mCal = new byte[1024];
	private final byte[] mUser = new byte[1024];
	private final byte[] mSettings = new byte[256];
	private final double[] mVolts = new double[8];
	private final byte[] mRangeCodes = new byte[8];
	private volatile double mBatteryVolts = 0;
	private volatile int mFirmwareMain = 0;
	private volatile int mFirmwareRadio = 0;
	private volatile int mLedFlashes = 0;
	private volatile int mResetCount = 0;
	private final List<Integer> mUnknown = Collections.synchronizedList(new ArrayList<Integer>());

	private volatile boolean mStopped = false;
	private final Thread mServer;
	private volatile BluetoothSocket mPendingSocket;
	private volatile ScanThread mScan = null;
	/** Frames for the host; only the serving thread writes them, so the pipe sees one live writer. */
	private final LinkedBlockingQueue<byte[]> mOutbox = new LinkedBlockingQueue<byte[]>();

	private SimBthDevice(BluetoothDevice device)
	{
		mDevice = device;
		// Factory calibration: slope 1, offset 0 for every coefficient.
		ByteBuffer cal = ByteBuffer.wrap(mCal).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < CAL_COEF_COUNT; i++)
		{
			cal.putFloat(1.0f);
			cal.putFloat(0.0f);
		}
		mPendingSocket = newSocket();
		mServer = new Thread(this::serve, "SimBthDevice");
		mServer.setDaemon(true);
		mServer.start();
	}

	/** Pairs a simulated BTH-1208LS named name at address 00:11:22:33:44:55. */
	public static SimBthDevice pair(Context context, String name)
	{
		return pair(context, name, "00:11:22:33:44:55");
	}

	/**
	 * Turns Robolectric's Bluetooth adapter on and lists a simulated device with this name and
	 * address as its only bonded device.
	 */
	public static SimBthDevice pair(Context context, String name, String address)
	{
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		// Robolectric hands out one RFCOMM socket for every device; a fresh one is made here.
		ShadowBluetoothDevice.reset();
		return new SimBthDevice(device);
	}

	/** Ends the simulation's threads. */
	public void stop()
	{
		mStopped = true;
		ScanThread scan = mScan;
		if (scan != null)
			scan.halt();
		mServer.interrupt();
	}

	// ---- what the caller sets ----

	/** The voltage the ADC sees on a channel, in the mode the library reads it (0..7). */
	public void setVoltage(int channel, double volts)
	{
		mVolts[channel] = volts;
	}

	public void setBatteryVoltage(double volts)
	{
		mBatteryVolts = volts;
	}

	/** Versions as 16-bit words, major in the high byte: 0x0105 is 1.05. */
	public void setFirmwareVersions(int mainWord, int radioWord)
	{
		mFirmwareMain = mainWord;
		mFirmwareRadio = radioWord;
	}

	/** Writes up to 8 ASCII characters where the device keeps its serial number. */
	public void setSerialNumber(String serial)
	{
		byte[] b = serial.getBytes();
		System.arraycopy(b, 0, mCal, SERIAL_NUM_ADDR, Math.min(8, b.length));
	}

	/** Writes calibration coefficient index (4 * gain index + channel) into CAL memory. */
	public void setCalCoef(int index, float slope, float offset)
	{
		ByteBuffer cal = ByteBuffer.wrap(mCal).order(ByteOrder.LITTLE_ENDIAN);
		cal.putFloat(index * 8, slope);
		cal.putFloat(index * 8 + 4, offset);
	}

	/** Writes the calibration date (year 2000..2255) at CAL address 512. */
	public void setCalDate(int year, int month, int day, int hours, int minutes, int seconds)
	{
		byte[] date = { (byte) (year - 2000), (byte) month, (byte) day, (byte) hours, (byte) minutes, (byte) seconds };
		System.arraycopy(date, 0, mCal, 512, date.length);
	}

	// ---- what the caller can read back ----

	public byte[] readMemory(Mem mem, int address, int count)
	{
		byte[] m = memory(mem);
		synchronized (m)
		{
			byte[] out = new byte[count];
			System.arraycopy(m, address, out, 0, count);
			return out;
		}
	}

	public void writeMemory(Mem mem, int address, byte[] data)
	{
		byte[] m = memory(mem);
		synchronized (m)
		{
			System.arraycopy(data, 0, m, address, data.length);
		}
	}

	/** The sum of the flash counts of every BLINKLED command received. */
	public int getLedFlashCount()
	{
		return mLedFlashes;
	}

	public int getResetCount()
	{
		return mResetCount;
	}

	/** The range code the last AINCONFIG_W set for a channel. */
	public int getRangeCode(int channel)
	{
		return mRangeCodes[channel];
	}

	public boolean isScanRunning()
	{
		ScanThread scan = mScan;
		return scan != null && scan.isAlive();
	}

	/** Command codes received that the device does not know. */
	public List<Integer> getUnknownCommands()
	{
		return new ArrayList<Integer>(mUnknown);
	}

	public BluetoothDevice getBluetoothDevice()
	{
		return mDevice;
	}

	// ---- the socket side ----

	private BluetoothSocket newSocket()
	{
		try
		{
			return mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Waits for the library to connect the pending socket, then makes the next socket ready for a
	 * later connect (Robolectric keeps one socket for all devices) and serves this one until it
	 * closes.
	 */
	private void serve()
	{
		while (!mStopped)
		{
			BluetoothSocket socket = mPendingSocket;
			if (!socket.isConnected())
			{
				if (!sleep(1))
					return;
				continue;
			}
			ShadowBluetoothDevice.reset();
			mPendingSocket = newSocket();
			session(socket);
		}
	}

	private void session(BluetoothSocket socket)
	{
		ShadowBluetoothSocket shadow = shadowOf(socket);
		PipedInputStream fromHost = shadow.getOutputStreamSink();
		PipedOutputStream toHost = shadow.getInputStreamFeeder();
		FrameReader reader = new FrameReader(fromHost);
		mOutbox.clear();
		try
		{
			while (!mStopped && socket.isConnected())
			{
				byte[] out;
				while ((out = mOutbox.poll()) != null)
				{
					toHost.write(out);
					toHost.flush();
				}
				byte[] frame = reader.next();
				if (frame == null)
				{
					if (!sleep(1))
						break;
					continue;
				}
				handle(frame);
			}
		}
		catch (IOException e)
		{
			// the host side went away
		}
		ScanThread scan = mScan;
		if (scan != null)
			scan.halt();
		try
		{
			toHost.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	private static boolean sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
			return true;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	/** Collects bytes from the host pipe, without blocking, until a whole command frame is in. */
	private static class FrameReader
	{
		private final PipedInputStream mIn;
		private final java.io.ByteArrayOutputStream mPending = new java.io.ByteArrayOutputStream();

		FrameReader(PipedInputStream in)
		{
			mIn = in;
		}

		/** The next whole frame (start byte to checksum), or null if none is complete yet. */
		byte[] next() throws IOException
		{
			int avail = mIn.available();
			if (avail > 0)
			{
				byte[] b = new byte[avail];
				int n = mIn.read(b, 0, avail);
				mPending.write(b, 0, n);
			}
			byte[] buf = mPending.toByteArray();
			int start = 0;
			while (start < buf.length && (buf[start] & 0xFF) != FRAME_START)
				start++;
			if (buf.length - start < 5)
			{
				keep(buf, start);
				return null;
			}
			int len = (buf[start + 3] & 0xFF) | ((buf[start + 4] & 0xFF) << 8);
			int total = 5 + len + 1;
			if (buf.length - start < total)
			{
				keep(buf, start);
				return null;
			}
			byte[] frame = new byte[total];
			System.arraycopy(buf, start, frame, 0, total);
			keep(buf, start + total);
			return frame;
		}

		private void keep(byte[] buf, int from)
		{
			mPending.reset();
			mPending.write(buf, from, buf.length - from);
		}
	}

	private void send(int cmd, int frameNo, int status, byte[] payload) 
	{
		byte[] frame = new byte[6 + payload.length + 1];
		frame[0] = (byte) FRAME_START;
		frame[1] = (byte) (cmd | REPLY_FLAG);
		frame[2] = (byte) frameNo;
		frame[3] = (byte) status;
		frame[4] = (byte) (payload.length & 0xFF);
		frame[5] = (byte) ((payload.length >> 8) & 0xFF);
		System.arraycopy(payload, 0, frame, 6, payload.length);
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++)
			sum += frame[i] & 0xFF;
		frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
		mOutbox.offer(frame);
	}

	private void handle(byte[] frame)
	{
		int cmd = frame[1] & 0xFF;
		int frameNo = frame[2] & 0xFF;
		int sum = 0;
		for (byte b : frame)
			sum += b & 0xFF;
		if ((sum & 0xFF) != 0xFF)
		{
			send(cmd, frameNo, STATUS_BAD_FRAME, new byte[0]);
			return;
		}
		ByteBuffer p = ByteBuffer.wrap(frame, 5, frame.length - 6).slice().order(ByteOrder.LITTLE_ENDIAN);
		byte[] reply = new byte[0];
		int status = STATUS_SUCCESS;

		switch (cmd)
		{
		case CMD_AIN:
		{
			int channel = p.get() & 0xFF;
			int mode = p.get() & 0xFF;
			int rangeCode = p.get() & 0xFF;
			if (channel > 7 || (mode == 1 && channel > 3) || rangeCode > 7 || (mode == 0 && rangeCode != 0))
			{
				status = STATUS_BAD_PARAMETER;
				break;
			}
			int counts = toCounts(mVolts[channel], mode, rangeCode);
			reply = new byte[] { (byte) counts, (byte) (counts >> 8) };
			break;
		}
		case CMD_AINCONFIG_W:
			for (int i = 0; i < p.remaining() && i < 8; i++)
				mRangeCodes[i] = p.get(i);
			break;
		case CMD_AINSCAN_START:
		{
			if (isScanRunning())
			{
				status = STATUS_BUSY;
				break;
			}
			long scanCount = p.getInt() & 0xFFFFFFFFL;
			p.getInt(); // retrigger count: triggers are not simulated
			long period = p.getInt() & 0xFFFFFFFFL;
			int mask = p.get() & 0xFF;
			int options = p.get() & 0xFF;
			int mode = (options >> 1) & 1;
			ArrayList<Integer> chans = new ArrayList<Integer>();
			for (int c = 0; c < 8; c++)
				if ((mask & (1 << c)) != 0)
					chans.add(c);
			if (chans.isEmpty())
			{
				status = STATUS_BAD_PARAMETER;
				break;
			}
			// reply first, then the data
			send(cmd, frameNo, STATUS_SUCCESS, reply);
			ScanThread scan = new ScanThread(chans, mode, scanCount, period);
			mScan = scan;
			scan.start();
			return;
		}
		case CMD_AINSTOP:
		{
			ScanThread scan = mScan;
			if (scan != null)
				scan.halt();
			break;
		}
		case CMD_MEM_CAL_R:
		case CMD_MEM_USER_R:
		case CMD_MEM_SETTINGS_R:
		{
			byte[] m = memory(cmd == CMD_MEM_CAL_R ? Mem.CAL : cmd == CMD_MEM_USER_R ? Mem.USER : Mem.SETTINGS);
			int address = p.getShort() & 0xFFFF;
			int count = p.getShort() & 0xFFFF;
			if (address + count > m.length)
			{
				status = STATUS_BAD_PARAMETER;
				break;
			}
			synchronized (m)
			{
				reply = new byte[count];
				System.arraycopy(m, address, reply, 0, count);
			}
			break;
		}
		case CMD_MEM_USER_W:
		case CMD_MEM_SETTINGS_W:
		{
			byte[] m = memory(cmd == CMD_MEM_USER_W ? Mem.USER : Mem.SETTINGS);
			int address = p.getShort() & 0xFFFF;
			int count = p.remaining();
			if (address + count > m.length)
			{
				status = STATUS_BAD_PARAMETER;
				break;
			}
			synchronized (m)
			{
				p.get(m, address, count);
			}
			break;
		}
		case CMD_BLINKLED:
			mLedFlashes += p.get() & 0xFF;
			break;
		case CMD_RESET:
			mResetCount++;
			break;
		case CMD_FIRMWARE_VER:
			reply = new byte[] { (byte) mFirmwareMain, (byte) (mFirmwareMain >> 8),
					(byte) mFirmwareRadio, (byte) (mFirmwareRadio >> 8) };
			break;
		case CMD_BATTERY_VOLTAGE:
		{
			int mv = (int) Math.round(mBatteryVolts * 1000);
			reply = new byte[] { (byte) mv, (byte) (mv >> 8) };
			break;
		}
		default:
			mUnknown.add(cmd);
			status = STATUS_BAD_FRAME;
			break;
		}
		send(cmd, frameNo, status, reply);
	}

	private byte[] memory(Mem mem)
	{
		switch (mem)
		{
		case CAL:
			return mCal;
		case USER:
			return mUser;
		default:
			return mSettings;
		}
	}

	/** The 12-bit ADC: -full scale reads 0, +full scale reads 4095. */
	private static int toCounts(double volts, int mode, int rangeCode)
	{
		double fullScale = (mode == 0) ? SE_RANGE_VOLTS : DIFF_RANGE_VOLTS[rangeCode];
		long counts = Math.round((volts + fullScale) / (2 * fullScale) * 4096);
		if (counts < 0)
			counts = 0;
		if (counts > 4095)
			counts = 4095;
		return (int) counts;
	}

	/**
	 * Sends scanCount samples (0: until AINSTOP) of the selected channels, interleaved, in frames
	 * of SAMPLES_PER_FRAME, one scan of all channels every (period + 1) * channels clock ticks.
	 */
	private class ScanThread extends Thread
	{
		private final ArrayList<Integer> mChans;
		private final int mMode;
		private final long mScanCount;
		private final double mScanIntervalNs;
		private volatile boolean mHalted = false;

		ScanThread(ArrayList<Integer> chans, int mode, long scanCount, long period)
		{
			mChans = chans;
			mMode = mode;
			mScanCount = scanCount;
			mScanIntervalNs = (period + 1) * chans.size() / CLOCK_FREQ * 1e9;
			setDaemon(true);
		}

		void halt()
		{
			mHalted = true;
		}

		@Override
		public void run()
		{
			long start = System.nanoTime();
			long sent = 0;
			int frameNo = 0;
			try
			{
				while (!mHalted && !mStopped && (mScanCount == 0 || sent < mScanCount))
				{
					int n = SAMPLES_PER_FRAME;
					if (mScanCount != 0 && mScanCount - sent < n)
						n = (int) (mScanCount - sent);
					byte[] payload = new byte[2 * n];
					for (int i = 0; i < n; i++)
					{
						int chan = mChans.get((int) ((sent + i) % mChans.size()));
						int counts = toCounts(mVolts[chan], mMode, mMode == 0 ? 0 : mRangeCodes[chan]);
						payload[2 * i] = (byte) counts;
						payload[2 * i + 1] = (byte) (counts >> 8);
					}
					// wait until the last scan in this frame is due
					long scansDone = (sent + n) / mChans.size();
					long due = start + (long) (scansDone * mScanIntervalNs);
					long now = System.nanoTime();
					if (due > now)
						Thread.sleep((due - now) / 1000000, (int) ((due - now) % 1000000));
					else
						Thread.sleep(1);
					if (mHalted)
						break;
					send(CMD_AINSCAN_DATA, frameNo++, STATUS_SUCCESS, payload);
					sent += n;
				}
			}
			catch (InterruptedException e)
			{
				// simulation stopped
			}
		}
	}
}
