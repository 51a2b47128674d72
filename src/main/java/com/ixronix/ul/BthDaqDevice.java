package com.ixronix.ul;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of the Bluetooth devices: lists the bonded devices that are supported, opens an RFCOMM
 * (serial port profile) socket to one of them and carries the command frames, the memory access,
 * the power and pairing settings and the scan frames over that socket.
 *
 * <p>Every exchange is one frame each way, all multi-byte fields little-endian:
 * <pre>
 * command (host to device): FRAME_START, cmd,           frameNo,         length (2), payload, checksum
 * reply   (device to host): FRAME_START, cmd|REPLY_FLAG, frameNo, status, length (2), payload, checksum
 * </pre>
 * The checksum is chosen so that all bytes of a frame, the checksum included, add up to 0xFF
 * (modulo 256). Scan data arrives unasked, in reply frames whose command is CMD_AINSCAN_DATA.
 *
 * <p>While connected, one reader thread reads every frame from the socket: scan frames go to the
 * running Ai_BthScanThread, the others to the reply queue that query_async waits on.
 */
abstract class BthDaqDevice extends DaqDevice {

	private static final String TAG = "UL->" + BthDaqDevice.class.getSimpleName();

	/** The standard serial port profile service. */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// frame layout
	static final byte FRAME_START = (byte) 0xDB;
	static final byte REPLY_FLAG = (byte) 0x80;
	static final int CMD_HEADER_SIZE = 5;		// start, cmd, frameNo, length (2)
	static final int REPLY_HEADER_SIZE = 6;		// start, cmd, frameNo, status, length (2)
	static final int CHECKSUM_SIZE = 1;

	// reply status codes
	static final byte STATUS_SUCCESS = 0;
	static final byte STATUS_BAD_FRAME = 1;
	static final byte STATUS_BAD_PARAMETER = 2;
	static final byte STATUS_BUSY = 3;
	static final byte STATUS_NOT_READY = 4;
	static final byte STATUS_OVERRUN = 5;

	// device commands
	static final byte CMD_AINSCAN_DATA = 0x18;	// device to host only: scan data frames
	static final byte CMD_MEM_CAL_R = 0x30;
	static final byte CMD_MEM_USER_R = 0x32;
	static final byte CMD_MEM_USER_W = 0x33;
	static final byte CMD_MEM_SETTINGS_R = 0x34;
	static final byte CMD_MEM_SETTINGS_W = 0x35;
	static final byte CMD_BLINKLED = 0x41;
	static final byte CMD_RESET = 0x42;
	static final byte CMD_FIRMWARE_VER = 0x49;
	static final byte CMD_BATTERY_VOLTAGE = 0x4A;

	/** The most data bytes one memory command reads or writes. */
	private static final int MAX_MEM_CHUNK = 255;

	static final int DEFAULT_IO_TO = 1000;

	// settings memory layout
	/** The pairing code: PAIRING_CODE_SIZE ASCII digits. */
	private static final int PAIRING_CODE_ADDR = 0;
	static final int PAIRING_CODE_SIZE = 4;
	/** One bit per AutoShutdownCriteria (bit = ordinal); set means enabled. */
	private static final int AUTO_SHUTDOWN_ENABLE_ADDR = 8;
	/** One bit per ChargingCriteria (bit = ordinal); set means enabled. */
	private static final int CHARGING_ENABLE_ADDR = 9;
	/** One 16-bit delay in seconds per AutoShutdownCriteria, at 10 + 2 * ordinal. */
	private static final int AUTO_SHUTDOWN_DELAY_ADDR = 10;
	private static final int MAX_AUTO_SHUTDOWN_DELAY = 0xFFFF;

	private BluetoothSocket mSocket = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private ReaderThread mReaderThread = null;
	private int mRxPacketSize = 0;
	private int mRxThreadPriority = Thread.MAX_PRIORITY;

	private final Object mQueryLock = new Object();
	private final LinkedBlockingQueue<BthFrame> mReplyQueue = new LinkedBlockingQueue<BthFrame>();
	private volatile Ai_BthScanThread mScanThread = null;

	private int mSerialNumAddr = 0;

	BthDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);
	}

	/**
	 * Lists the bonded Bluetooth devices whose name starts with the name of a supported Bluetooth
	 * product. The unique id is the device's Bluetooth address, which connect uses to reach it.
	 */
	public static ArrayList<DaqDeviceDescriptor> getBluetoothDeviceInfoList(Context context) {
		ArrayList<DaqDeviceDescriptor> bthDevDescriptorList = new ArrayList<DaqDeviceDescriptor>();

		BluetoothAdapter adapter = getAdapter(context);
		if (adapter == null)
			return bthDevDescriptorList;

		try {
			// The adapter gives null instead of a set when it cannot list them.
			Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
			if (bondedDevices == null)
				return bthDevDescriptorList;
			for (BluetoothDevice device : bondedDevices) {
				String name = device.getName();
				int productId = getProductId(name);
				if (productId != DaqDeviceId.INVALID_DEV_ID && DaqDeviceManager.isDeviceSupported(productId)) {
					bthDevDescriptorList.add(new DaqDeviceDescriptor(
							productId,
							DaqDevice.getDaqDeviceName(context, productId),
							DaqDeviceInterface.BLUETOOTH,
							name,
							device.getAddress(),
							false));
				}
			}
		} catch (SecurityException e) {
			// Without the Bluetooth permission the inventory simply has no Bluetooth devices.
			ULLog.d(TAG, "Bonded devices not readable without permission");
		}
		return bthDevDescriptorList;
	}

	/**
	 * The Bluetooth name of a device begins with its product name, e.g. "BTH-1208LS-1A2B3C".
	 */
	static int getProductId(String bthName) {
		if (bthName != null && bthName.startsWith("BTH-1208LS"))
			return DaqDeviceId.BTH_1208LS;
		return DaqDeviceId.INVALID_DEV_ID;
	}

	private static BluetoothAdapter getAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return (manager != null) ? manager.getAdapter() : null;
	}

	@Override
	public boolean hasConnectionPermission() {
		// A bonded device needs no further permission from the user.
		return true;
	}

	@Override
	public synchronized void connect() throws ULException {
		connectToDevice();
		// Set before the first query, since query_async refuses to run on a device that is not
		// connected.
		mConnected = true;

		try {
			readFirmwareVersions();
			setSerialNumber(readSerialNumber());
		} catch (ULException e) {
			disconnect();
			throw e;
		}

		initializeIOModules();
	}

	/**
	 * @param rxPacketSize The number of bytes the reader thread asks the socket for at a time (the
	 *        default is used for 0 or less).
	 * @param rxThreadPriority The priority of the thread that reads from the socket.
	 */
	@Override
	public synchronized void connect(int rxPacketSize, int rxThreadPriority) throws ULException {
		mRxPacketSize = rxPacketSize;
		mRxThreadPriority = rxThreadPriority;
		connect();
	}

	private void connectToDevice() throws ULException {
		if (mDescriptor.devInterface != DaqDeviceInterface.BLUETOOTH)
			throw new ULException(getAppContext(), ErrorInfo.BTHCONNECTIONFAILED);

		BluetoothAdapter adapter = getAdapter(getAppContext());
		if (adapter == null || !adapter.isEnabled())
			throw new ULException(getAppContext(), ErrorInfo.BTHCONNECTIONFAILED);

		try {
			BluetoothDevice device = adapter.getRemoteDevice(mDescriptor.uniqueId);
			// Discovery slows a connection down, so it is stopped first.
			adapter.cancelDiscovery();
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
		} catch (IOException | IllegalArgumentException e) {
			ULLog.d(TAG, "Bluetooth connection failed: " + e.getMessage());
			closeSocket();
			throw new ULException(getAppContext(), ErrorInfo.BTHCONNECTIONFAILED);
		}

		mReplyQueue.clear();
		mReaderThread = new ReaderThread(mInputStream, mRxPacketSize);
		mReaderThread.setPriority(mRxThreadPriority);
		mReaderThread.start();
	}

	@Override
	public synchronized void disconnect() {
		// Scans are stopped while the socket is still open, so the stop command reaches the device.
		super.disconnect();
		closeSocket();
	}

	@Override
	synchronized void release() {
		super.release();
		closeSocket();
	}

	private void closeSocket() {
		if (mReaderThread != null)
			mReaderThread.finish();
		mReaderThread = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSocket = null;
		mInputStream = null;
		mOutputStream = null;
	}

	/** The scan thread that receives the scan frames; null when no scan is running. */
	void setScanThread(Ai_BthScanThread scanThread) {
		mScanThread = scanThread;
	}

	/** Unregisters the given scan thread, unless a later scan has registered its own. */
	void removeScanThread(Ai_BthScanThread scanThread) {
		if (mScanThread == scanThread)
			mScanThread = null;
	}

	/**
	 * Sends one command frame and waits for its reply.
	 *
	 * @param cmd The command.
	 * @param params The command's parameters, from index 0 up to the buffer's position; null for
	 *        none.
	 * @param response Receives the reply's payload at its position; null when no payload is
	 *        expected.
	 * @param status Receives the reply's status byte; may be null.
	 * @param timeout How long to wait for the reply, in milliseconds.
	 * @param frameNo Written into the frame and echoed by the device; the reply must carry the
	 *        same number.
	 * @return NOERROR, or the error the reply's status or the exchange gave.
	 */
	ErrorInfo query_async(byte cmd, ByteBuffer params, ByteBuffer response, LongRef status,
			int timeout, byte frameNo) {
		if (!mConnected || mOutputStream == null)
			return ErrorInfo.DEVNOTCONNECTED;

		byte[] frame = commandFrame(cmd, frameNo, params);

		synchronized (mQueryLock) {
			// Replies left over from an earlier query that timed out are dropped.
			mReplyQueue.clear();
			try {
				mOutputStream.write(frame);
				mOutputStream.flush();
			} catch (IOException e) {
				ULLog.d(TAG, "Bluetooth write failed: " + e.getMessage());
				return ErrorInfo.DEADDEV;
			}

			long deadline = System.currentTimeMillis() + timeout;
			BthFrame reply = null;
			while (reply == null) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0)
					return ErrorInfo.DEADDEV;
				try {
					reply = mReplyQueue.poll(wait, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return ErrorInfo.DEADDEV;
				}
				if (reply == null)
					return ErrorInfo.DEADDEV;
				if (!reply.valid)
					return ErrorInfo.INVALIDBTHFRAME;
				if (reply.cmd != (byte) (cmd | REPLY_FLAG) || reply.frameNo != frameNo)
					reply = null;
			}

			if (status != null)
				status.setValue(reply.status & 0xFF);

			ErrorInfo errInfo = statusToErrorInfo(reply.status);
			if (errInfo == ErrorInfo.NOERROR && response != null) {
				if (reply.payload.length > response.remaining())
					return ErrorInfo.INVALIDBTHFRAME;
				response.put(reply.payload);
			}
			return errInfo;
		}
	}

	/**
	 * One command frame, checksum included; the network devices' command socket sends the same.
	 * @param params From index 0 up to the buffer's position; null for none.
	 */
	static byte[] commandFrame(byte cmd, byte frameNo, ByteBuffer params) {
		int paramCount = (params != null) ? params.position() : 0;
		byte[] frame = new byte[CMD_HEADER_SIZE + paramCount + CHECKSUM_SIZE];
		frame[0] = FRAME_START;
		frame[1] = cmd;
		frame[2] = frameNo;
		frame[3] = (byte) (paramCount & 0xFF);
		frame[4] = (byte) ((paramCount >> 8) & 0xFF);
		if (paramCount > 0)
			System.arraycopy(params.array(), 0, frame, CMD_HEADER_SIZE, paramCount);
		frame[frame.length - 1] = checksum(frame, frame.length - 1);
		return frame;
	}

	static ErrorInfo statusToErrorInfo(byte status) {
		switch (status) {
		case STATUS_SUCCESS:
			return ErrorInfo.NOERROR;
		case STATUS_BAD_PARAMETER:
			return ErrorInfo.BADARG;
		case STATUS_BUSY:
			return ErrorInfo.UNAVAILABLE;
		case STATUS_NOT_READY:
			return ErrorInfo.NOTREADY;
		case STATUS_OVERRUN:
			return ErrorInfo.OVERRUN;
		case STATUS_BAD_FRAME:
		default:
			return ErrorInfo.INVALIDBTHFRAME;
		}
	}

	/** The byte that makes the first count bytes plus itself add up to 0xFF. */
	static byte checksum(byte[] data, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++)
			sum += data[i] & 0xFF;
		return (byte) (0xFF - (sum & 0xFF));
	}

	@Override
	public void flashLed(int flashCount) throws ULException {
		super.flashLed(flashCount);
		ByteBuffer param = createByteBuffer(1);
		param.put((byte) flashCount);
		ErrorInfo errInfo = query_async(CMD_BLINKLED, param, null, null, DEFAULT_IO_TO, (byte) 0);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/**
	 * The reply holds two 16-bit versions, MAIN then RADIO; 0x0105 reads as 1.05.
	 */
	private void readFirmwareVersions() throws ULException {
		ByteBuffer buffer = createByteBuffer(4);
		ErrorInfo errInfo = query_async(CMD_FIRMWARE_VER, null, buffer, null, DEFAULT_IO_TO, (byte) 0);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
		buffer.rewind();
		setFirmwareVersion(FirmwareModule.MAIN, toVersion(buffer.getShort()));
		setFirmwareVersion(FirmwareModule.RADIO, toVersion(buffer.getShort()));
	}

	private static float toVersion(short word) {
		return ((word >> 8) & 0xFF) + (word & 0xFF) / 100.0f;
	}

	void setSerialNumAddr(int addr) {
		mSerialNumAddr = addr;
	}

	/** The serial number is 8 ASCII bytes of calibration memory at the address set above. */
	private String readSerialNumber() throws ULException {
		ByteBuffer buffer = createByteBuffer(8);
		memRead(MemoryType.EEPROM, MemoryRegion.CAL, mSerialNumAddr, buffer, buffer.capacity());
		return new String(buffer.array(), 0, buffer.position()).trim();
	}

	/** The reply holds the battery voltage in millivolts, 16 bits unsigned. */
	@Override
	double readBatteryVoltage() throws ULException {
		checkConnection();
		ByteBuffer buffer = createByteBuffer(2);
		ErrorInfo errInfo = query_async(CMD_BATTERY_VOLTAGE, null, buffer, null, DEFAULT_IO_TO, (byte) 0);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
		buffer.rewind();
		return (buffer.getShort() & 0xFFFF) / 1000.0;
	}

	/**
	 * Each command reads at most MAX_MEM_CHUNK bytes: parameters are the address and the count,
	 * 16 bits each, and the reply carries the data.
	 */
	@Override
	protected int memRead(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
		check_MemRW_Args(memoryRegion, address, buffer, count);

		if (buffer == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		if (buffer.remaining() < count)
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);

		byte cmd;
		if (memoryRegion == MemoryRegion.CAL)
			cmd = CMD_MEM_CAL_R;
		else if (memoryRegion == MemoryRegion.USER)
			cmd = CMD_MEM_USER_R;
		else if (memoryRegion == MemoryRegion.SETTINGS)
			cmd = CMD_MEM_SETTINGS_R;
		else
			throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);

		ByteBuffer params = createByteBuffer(4);
		int totalBytesRead = 0;
		while (totalBytesRead < count) {
			int bytesToRead = Math.min(count - totalBytesRead, MAX_MEM_CHUNK);
			params.rewind();
			params.putShort((short) (address + totalBytesRead));
			params.putShort((short) bytesToRead);
			ByteBuffer readBuffer = createByteBuffer(bytesToRead);

			ErrorInfo errInfo = query_async(cmd, params, readBuffer, null, DEFAULT_IO_TO, (byte) 0);
			if (errInfo != ErrorInfo.NOERROR)
				throw new ULException(getAppContext(), errInfo);
			if (readBuffer.position() != bytesToRead)
				throw new ULException(getAppContext(), ErrorInfo.INVALIDBTHFRAME);

			buffer.put(readBuffer.array(), 0, bytesToRead);
			totalBytesRead += bytesToRead;
		}
		return totalBytesRead;
	}

	/**
	 * Each command writes at most MAX_MEM_CHUNK bytes: parameters are the 16-bit address followed
	 * by the data, taken from the buffer's backing array starting at index 0.
	 */
	@Override
	protected int memWrite(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
		check_MemRW_Args(memoryRegion, address, buffer, count);

		if (buffer == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		if (buffer.capacity() < count)
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);

		byte cmd;
		if (memoryRegion == MemoryRegion.USER)
			cmd = CMD_MEM_USER_W;
		else if (memoryRegion == MemoryRegion.SETTINGS)
			cmd = CMD_MEM_SETTINGS_W;
		else
			throw new ULException(getAppContext(), ErrorInfo.MEMACCESSDENIED);

		ByteBuffer params = createByteBuffer(2 + MAX_MEM_CHUNK);
		int totalBytesWritten = 0;
		while (totalBytesWritten < count) {
			int bytesToWrite = Math.min(count - totalBytesWritten, MAX_MEM_CHUNK);
			params.rewind();
			params.putShort((short) (address + totalBytesWritten));
			params.put(buffer.array(), totalBytesWritten, bytesToWrite);

			ErrorInfo errInfo = query_async(cmd, params, null, null, DEFAULT_IO_TO, (byte) 0);
			if (errInfo != ErrorInfo.NOERROR)
				throw new ULException(getAppContext(), errInfo);
			totalBytesWritten += bytesToWrite;
		}
		return totalBytesWritten;
	}

	private int readSettingsByte(int address) throws ULException {
		ByteBuffer buffer = createByteBuffer(1);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, address, buffer, 1);
		return buffer.get(0) & 0xFF;
	}

	private void writeSettingsByte(int address, int value) throws ULException {
		ByteBuffer buffer = createByteBuffer(1);
		buffer.put((byte) value);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, address, buffer, 1);
	}

	private void setSettingsBit(int address, int bit, boolean set) throws ULException {
		int value = readSettingsByte(address);
		if (set)
			value |= (1 << bit);
		else
			value &= ~(1 << bit);
		writeSettingsByte(address, value);
	}

	/**
	 * @param delay Seconds, 0 to 65535, that the criteria must hold before the device shuts down.
	 */
	@Override
	void enableAutoShutdown(AutoShutdownCriteria criteria, int delay) throws ULException {
		checkConnection();
		if (criteria == null || delay < 0 || delay > MAX_AUTO_SHUTDOWN_DELAY)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		ByteBuffer buffer = createByteBuffer(2);
		buffer.putShort((short) delay);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS,
				AUTO_SHUTDOWN_DELAY_ADDR + 2 * criteria.ordinal(), buffer, buffer.position());
		setSettingsBit(AUTO_SHUTDOWN_ENABLE_ADDR, criteria.ordinal(), true);
	}

	@Override
	void disableAutoShutdown(AutoShutdownCriteria criteria) throws ULException {
		checkConnection();
		if (criteria == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		setSettingsBit(AUTO_SHUTDOWN_ENABLE_ADDR, criteria.ordinal(), false);
	}

	@Override
	boolean isAutoShutdownEnabled(AutoShutdownCriteria criteria) throws ULException {
		checkConnection();
		if (criteria == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		return (readSettingsByte(AUTO_SHUTDOWN_ENABLE_ADDR) & (1 << criteria.ordinal())) != 0;
	}

	@Override
	int getAutoShutdownDelay(AutoShutdownCriteria criteria) throws ULException {
		checkConnection();
		if (criteria == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		ByteBuffer buffer = createByteBuffer(2);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS,
				AUTO_SHUTDOWN_DELAY_ADDR + 2 * criteria.ordinal(), buffer, buffer.capacity());
		return buffer.getShort(0) & 0xFFFF;
	}

	@Override
	void enableCharging(ChargingCriteria criteria) throws ULException {
		checkConnection();
		if (criteria == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		setSettingsBit(CHARGING_ENABLE_ADDR, criteria.ordinal(), true);
	}

	@Override
	void disableCharging(ChargingCriteria criteria) throws ULException {
		checkConnection();
		if (criteria == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		setSettingsBit(CHARGING_ENABLE_ADDR, criteria.ordinal(), false);
	}

	@Override
	boolean isChargingEnabled(ChargingCriteria criteria) throws ULException {
		checkConnection();
		if (criteria == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		return (readSettingsByte(CHARGING_ENABLE_ADDR) & (1 << criteria.ordinal())) != 0;
	}

	/**
	 * The pairing code is PAIRING_CODE_SIZE decimal digits; the device uses it from its next
	 * pairing on.
	 */
	@Override
	void setPairingCode(String pairingCode) throws ULException {
		checkConnection();
		if (pairingCode == null || !pairingCode.matches("[0-9]{" + PAIRING_CODE_SIZE + "}"))
			throw new ULException(getAppContext(), ErrorInfo.BADPAIRINGCODE);
		ByteBuffer buffer = createByteBuffer(PAIRING_CODE_SIZE);
		buffer.put(pairingCode.getBytes());
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, PAIRING_CODE_ADDR, buffer, buffer.position());
	}

	@Override
	String getPairingCode() throws ULException {
		checkConnection();
		ByteBuffer buffer = createByteBuffer(PAIRING_CODE_SIZE);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, PAIRING_CODE_ADDR, buffer, buffer.capacity());
		return new String(buffer.array(), 0, buffer.position());
	}

	/** One frame as read from the socket. */
	static class BthFrame {
		byte cmd;
		byte frameNo;
		byte status;
		byte[] payload;
		/** False when the checksum did not match. */
		boolean valid;
	}

	/**
	 * Reads one reply frame; bytes before a FRAME_START are skipped. The network devices' command
	 * socket reads its replies with it too.
	 */
	static BthFrame readFrame(InputStream in) throws IOException {
		while ((byte) readByte(in) != FRAME_START) {
			// skip to the next frame
		}
		byte[] header = new byte[REPLY_HEADER_SIZE];
		header[0] = FRAME_START;
		for (int i = 1; i < REPLY_HEADER_SIZE; i++)
			header[i] = (byte) readByte(in);
		int length = (header[4] & 0xFF) | ((header[5] & 0xFF) << 8);
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++)
			payload[i] = (byte) readByte(in);
		int sum = readByte(in);
		for (byte b : header)
			sum += b & 0xFF;
		for (byte b : payload)
			sum += b & 0xFF;

		BthFrame frame = new BthFrame();
		frame.cmd = header[1];
		frame.frameNo = header[2];
		frame.status = header[3];
		frame.payload = payload;
		frame.valid = (sum & 0xFF) == 0xFF;
		return frame;
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("stream closed");
		return b;
	}

	/**
	 * Reads frames until the socket closes, a packet of the given size at a time.
	 */
	private class ReaderThread extends Thread {
		private final InputStream mIn;
		private volatile boolean mFinished = false;

		ReaderThread(InputStream in, int packetSize) {
			mIn = new BufferedInputStream(in, (packetSize > 0) ? packetSize : 1024);
			setDaemon(true);
		}

		void finish() {
			mFinished = true;
			interrupt();
		}

		@Override
		public void run() {
			try {
				while (!mFinished) {
					BthFrame frame = readFrame(mIn);
					Ai_BthScanThread scanThread = mScanThread;
					if (frame.cmd == (byte) (CMD_AINSCAN_DATA | REPLY_FLAG)) {
						if (scanThread != null)
							scanThread.addFrame(frame);
					} else {
						mReplyQueue.offer(frame);
					}
				}
			} catch (IOException e) {
				if (!mFinished)
					ULLog.d(TAG, "Bluetooth read ended: " + e.getMessage());
			}
		}
	}
}
