package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.nio.ByteBuffer;

/**
 * The UDP socket to a network device's discovery port, through which the MAC address is asked
 * and the connection code is sent. Each query is one datagram each way; the reply starts with
 * the command byte it answers.
 */
class NetUdpSocket {

	private static final String TAG = "UL->" + NetUdpSocket.class.getSimpleName();

	private DatagramSocket mSocket;

	/** Binds to the interface address and connects to the device; isConnected tells the outcome. */
	NetUdpSocket(InterfaceAddress ifcAddr, InetAddress ipAddr, int port) {
		try {
			mSocket = new DatagramSocket(new InetSocketAddress(ifcAddr.getAddress(), 0));
			mSocket.connect(ipAddr, port);
		} catch (IOException e) {
			ULLog.d(TAG, "Unable to open the UDP socket: " + e.getMessage());
			release();
		}
	}

	boolean isConnected() {
		return mSocket != null && !mSocket.isClosed() && mSocket.isConnected();
	}

	/**
	 * Sends the bytes of sendBuf up to its position and puts the reply into receiveBuf from index
	 * 0. Datagrams that do not start with the sent command are skipped.
	 */
	ErrorInfo query(ByteBuffer sendBuf, ByteBuffer receiveBuf, int timeout) {
		if (!isConnected())
			return ErrorInfo.DEVNOTCONNECTED;
		try {
			mSocket.setSoTimeout(timeout);
			mSocket.send(new DatagramPacket(sendBuf.array(), sendBuf.position()));
			DatagramPacket reply = new DatagramPacket(new byte[receiveBuf.capacity()], receiveBuf.capacity());
			do {
				mSocket.receive(reply);
			} while (reply.getLength() == 0 || reply.getData()[0] != sendBuf.get(0));
			receiveBuf.clear();
			receiveBuf.put(reply.getData(), 0, reply.getLength());
		} catch (IOException e) {
			ULLog.d(TAG, "UDP query failed: " + e.getMessage());
			return ErrorInfo.DEADDEV;
		}
		return ErrorInfo.NOERROR;
	}

	void release() {
		if (mSocket != null)
			mSocket.close();
	}
}
