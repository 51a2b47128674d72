/*
 * Stand-in for an Ethernet DAQ device (an E-1608), for the tests and the example: a plain
 * simulation, not the device's firmware. It listens on loopback only, UDP and TCP on the same
 * port, and answers:
 *  - UDP: discovery (0x44) with its MAC, product id, firmware version and name; the connection
 *    code (0x43) with 0 when accepted, 1 for a wrong code, 3 while another host is connected;
 *  - TCP command frames (the layout of NetTcpCmdSocket): calibration, user and settings memory
 *    read and write, blink LED, reset, status, the network configuration, and the scan stop.
 * The connection code in force is the one in settings memory at offset 18 when the device starts
 * or is reset. Its serial number sits in the last 8 bytes of its calibration memory.
 */
package com.ixronix.ul.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SimNetDevice implements Closeable
{
	/** The port the library discovers and connects on. */
	public static final int PORT = 54211;

	private static final int CONNECTION_CODE_ADDR = 18;
	private static final byte STATUS_SUCCESS = 0, STATUS_BAD_PARAMETER = 2;

	private final int mProductId;
	private final byte[] mMac;
	private final String mName;
	private final byte[] mCal = new byte[512], mUser = new byte[1024], mSettings = new byte[256];
	private final DatagramSocket mUdp;
	private final ServerSocket mTcp;
	private volatile Socket mClient;
	private int mActiveCode;
	private int mBlinks, mResets;

	/**
	 * Starts the device on 127.0.0.1.
	 * @param mac Six bytes, e.g. "00:80:2F:11:22:33".
	 */
	public static SimNetDevice start(int productId, String mac, String name, String serial) throws IOException
	{
		return new SimNetDevice(productId, mac, name, serial);
	}

	private SimNetDevice(int productId, String mac, String name, String serial) throws IOException
	{
		mProductId = productId;
		mName = name;
		mMac = new byte[6];
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++)
			mMac[i] = (byte) Integer.parseInt(parts[i], 16);
		byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(sn, 0, mCal, mCal.length - 8, Math.min(8, sn.length));

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mUdp = new DatagramSocket(null);
		mUdp.setReuseAddress(true);
		mUdp.bind(new InetSocketAddress(loopback, PORT));
		mTcp = new ServerSocket();
		mTcp.setReuseAddress(true);
		mTcp.bind(new InetSocketAddress(loopback, PORT));

		daemon(this::serveUdp);
		daemon(this::serveTcp);
	}

	public synchronized int ledBlinks() { return mBlinks; }
	public synchronized int resets() { return mResets; }
	public boolean hostConnected() { return mClient != null; }

	@Override
	public void close()
	{
		mUdp.close();
		try {
			mTcp.close();
			dropClient();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable body)
	{
		Thread thread = new Thread(body);
		thread.setDaemon(true);
		thread.start();
	}

	private void dropClient() throws IOException
	{
		Socket client = mClient;
		mClient = null;
		if (client != null)
			client.close();
	}

	// ---------------------------------------------------------------- UDP

	private void serveUdp()
	{
		byte[] buf = new byte[64];
		while (!mUdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				mUdp.receive(packet);
				byte[] reply = udpReply(Arrays.copyOf(buf, packet.getLength()));
				if (reply != null)
					mUdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private synchronized byte[] udpReply(byte[] cmd)
	{
		if (cmd.length == 1 && cmd[0] == 0x44) {
			ByteBuffer reply = le(27);
			reply.put((byte) 0x44).put(mMac).putShort((short) mProductId).putShort((short) 0x0103);
			byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
			reply.put(name, 0, Math.min(16, name.length));
			return reply.array();
		}
		if (cmd.length == 5 && cmd[0] == 0x43) {
			int code = ByteBuffer.wrap(cmd, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			Socket client = mClient;
			byte verdict = (code != mActiveCode) ? (byte) 1 : (client != null && !client.isClosed()) ? (byte) 3 : (byte) 0;
			return new byte[] {0x43, verdict};
		}
		return null;
	}

	// ---------------------------------------------------------------- TCP

	private void serveTcp()
	{
		while (!mTcp.isClosed()) {
			try (Socket client = mTcp.accept()) {
				mClient = client;
				InputStream in = client.getInputStream();
				OutputStream out = client.getOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					if ((byte) b != (byte) 0xDB)
						continue;	// a flush byte, or noise before a frame
					byte[] header = {(byte) b, (byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read()};
					byte[] payload = new byte[(header[3] & 0xFF) | ((header[4] & 0xFF) << 8)];
					for (int i = 0; i < payload.length; i++)
						payload[i] = (byte) in.read();
					in.read();	// checksum
					out.write(frame(header[1], header[2], payload));
					out.flush();
					if (header[1] == 0x51)	// reset: the device drops the connection and restarts
						break;
				}
			} catch (IOException e) {
				// the host went away, or the device was closed
			}
			mClient = null;
		}
	}

	private synchronized byte[] frame(byte cmd, byte frameNo, byte[] p)
	{
		ByteBuffer params = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		byte status = STATUS_SUCCESS;
		byte[] data = new byte[0];
		switch (cmd) {
		case 0x40: case 0x42: case 0x44: {	// calibration, user, settings memory read
			byte[] mem = (cmd == 0x40) ? mCal : (cmd == 0x42) ? mUser : mSettings;
			int addr = params.getShort(0) & 0xFFFF, count = params.getShort(2) & 0xFFFF;
			if (addr + count > mem.length)
				status = STATUS_BAD_PARAMETER;
			else
				data = Arrays.copyOfRange(mem, addr, addr + count);
			break;
		}
		case 0x43: case 0x45: {	// user, settings memory write
			byte[] mem = (cmd == 0x43) ? mUser : mSettings;
			int addr = params.getShort(0) & 0xFFFF, count = p.length - 2;
			if (addr + count > mem.length)
				status = STATUS_BAD_PARAMETER;
			else
				System.arraycopy(p, 2, mem, addr, count);
			break;
		}
		case 0x50: mBlinks++; break;
		case 0x51:
			mResets++;
			mClient = null;	// the connection ends with this reply
			mActiveCode = ByteBuffer.wrap(mSettings, CONNECTION_CODE_ADDR, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			break;
		case 0x52: data = new byte[2]; break;	// status: no scan, no data socket
		case 0x54:	// the network configuration in use: address, subnet mask, gateway (none on loopback)
			data = new byte[] {127, 0, 0, 1, (byte) 255, 0, 0, 0, 0, 0, 0, 0};
			break;
		case 0x13: break;	// scan stop
		default: status = STATUS_BAD_PARAMETER;
		}

		ByteBuffer reply = le(6 + data.length + 1);
		reply.put((byte) 0xDB).put((byte) (cmd | 0x80)).put(frameNo).put(status).putShort((short) data.length).put(data);
		int sum = 0;
		for (int i = 0; i < reply.position(); i++)
			sum += reply.get(i) & 0xFF;
		reply.put((byte) (0xFF - sum));
		return reply.array();
	}

	private static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
