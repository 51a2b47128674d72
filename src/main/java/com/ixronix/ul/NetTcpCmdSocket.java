package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The TCP command socket of a network device. The device only accepts it after it has taken the
 * connection code, so the constructor first sends the code over the device's UDP socket.
 *
 * <p>Every query is one frame each way, built and read by BthDaqDevice with its layout and
 * constants, multi-byte fields little-endian:
 * <pre>
 * command (host to device): FRAME_START, cmd,           frameNo,         length (2), payload, checksum
 * reply   (device to host): FRAME_START, cmd|REPLY_FLAG, frameNo, status, length (2), payload, checksum
 * </pre>
 * The checksum makes all bytes of a frame add up to 0xFF (modulo 256). Bytes before a FRAME_START
 * are skipped by both sides.
 */
class NetTcpCmdSocket {

	private static final String TAG = "UL->" + NetTcpCmdSocket.class.getSimpleName();

	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;
	private ErrorInfo mConnectionError;
	private byte mFrameNo = 0;

	/**
	 * Sends the device's connection code, then connects; isConnected and getConnectionError tell
	 * the outcome.
	 * @param timeout The connection timeout in milliseconds.
	 */
	NetTcpCmdSocket(NetDaqDevice daqDevice, InterfaceAddress ifcAddr, InetAddress ipAddr, int port, int timeout) {
		mConnectionError = daqDevice.sendConnectionCode();
		if (mConnectionError != ErrorInfo.NOERROR)
			return;
		try {
			mSocket = new Socket();
			mSocket.bind(new InetSocketAddress(ifcAddr.getAddress(), 0));
			mSocket.connect(new InetSocketAddress(ipAddr, port), timeout);
			mSocket.setTcpNoDelay(true);
			mIn = mSocket.getInputStream();
			mOut = mSocket.getOutputStream();
		} catch (IOException e) {
			ULLog.d(TAG, "Unable to connect the TCP command socket: " + e.getMessage());
			mConnectionError = ErrorInfo.NETCONNECTIONFAILED;
			release();
		}
	}

	boolean isConnected() {
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}

	ErrorInfo getConnectionError() {
		return mConnectionError;
	}

	/**
	 * Sends one command frame and waits for its reply.
	 * @param sendDataBuf The parameters, from index 0 up to the buffer's position; null for none.
	 * @param receiveDataBuf Receives the reply's payload at its position; null when none is expected.
	 * @param status Receives the reply's status byte; may be null.
	 * @param timeout How long to wait for the reply, in milliseconds.
	 */
	synchronized ErrorInfo query(byte cmd, ByteBuffer sendDataBuf, ByteBuffer receiveDataBuf, LongRef status, int timeout) {
		if (!isConnected())
			return ErrorInfo.DEVNOTCONNECTED;

		byte frameNo = mFrameNo++;
		byte[] frame = BthDaqDevice.commandFrame(cmd, frameNo, sendDataBuf);

		try {
			mSocket.setSoTimeout(timeout);
			mOut.write(frame);
			mOut.flush();

			BthDaqDevice.BthFrame reply;
			do {
				// replies to earlier queries that timed out are skipped
				reply = BthDaqDevice.readFrame(mIn);
				if (!reply.valid)
					return ErrorInfo.DEADDEV;
			} while (reply.cmd != (byte) (cmd | BthDaqDevice.REPLY_FLAG) || reply.frameNo != frameNo);

			if (status != null)
				status.setValue(reply.status & 0xFF);
			ErrorInfo errInfo = statusToErrorInfo(reply.status);
			if (errInfo == ErrorInfo.NOERROR && receiveDataBuf != null) {
				if (reply.payload.length > receiveDataBuf.remaining())
					return ErrorInfo.BADBUFFERSIZE;
				receiveDataBuf.put(reply.payload);
			}
			return errInfo;
		} catch (SocketTimeoutException e) {
			ULLog.d(TAG, "No reply to command " + cmd);
			return ErrorInfo.DEADDEV;
		} catch (IOException e) {
			ULLog.d(TAG, "TCP query failed: " + e.getMessage());
			return ErrorInfo.DEVNOTCONNECTED;
		}
	}

	/** Writes the bytes of the buffer up to its position, without waiting for a reply. */
	void sendData(ByteBuffer buffer) {
		if (!isConnected())
			return;
		try {
			mOut.write(buffer.array(), 0, buffer.position());
			mOut.flush();
		} catch (IOException e) {
			ULLog.d(TAG, "TCP send failed: " + e.getMessage());
		}
	}

	void release() {
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static ErrorInfo statusToErrorInfo(byte status) {
		switch (status) {
		case BthDaqDevice.STATUS_SUCCESS:
			return ErrorInfo.NOERROR;
		case BthDaqDevice.STATUS_BAD_PARAMETER:
			return ErrorInfo.BADARG;
		case BthDaqDevice.STATUS_BUSY:
			return ErrorInfo.UNAVAILABLE;
		case BthDaqDevice.STATUS_NOT_READY:
			return ErrorInfo.NOTREADY;
		case BthDaqDevice.STATUS_OVERRUN:
			return ErrorInfo.OVERRUN;
		default:
			return ErrorInfo.DEADDEV;
		}
	}
}
