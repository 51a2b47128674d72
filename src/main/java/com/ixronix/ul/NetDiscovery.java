package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds network devices over UDP. A device answers the one-byte discovery command (0x44) with,
 * multi-byte fields little-endian:
 * <pre>
 * 0x44, MAC (6), product id (2), firmware version (2: major, minor in hundredths), NetBIOS name (16, zero padded)
 * </pre>
 * The broadcast goes to each IPv4 interface's broadcast address. The system property
 * {@value #DISCOVERY_ADDRESS_PROPERTY} replaces that address (for example with 127.0.0.1); it is
 * then sent through the interfaces whose subnet holds it.
 */
class NetDiscovery {

	private static final String TAG = "UL->" + NetDiscovery.class.getSimpleName();

	static final String DISCOVERY_ADDRESS_PROPERTY = "ul.net.discovery.address";

	private static final byte DISCOVERY_CMD = 0x44;
	private static final int DISCOVERY_TO = 500;
	private static final int MAC_OFFSET = 1;
	private static final int PRODUCT_ID_OFFSET = 7;
	private static final int FW_VER_OFFSET = 9;
	private static final int NAME_OFFSET = 11;
	private static final int NAME_SIZE = 16;
	private static final int REPLY_SIZE = NAME_OFFSET + NAME_SIZE;

	@SuppressWarnings("unused")
	private final Context mContext;

	NetDiscovery(Context context) {
		mContext = context;
	}

	/**
	 * Broadcasts the discovery command and collects the replies that arrive within a short
	 * timeout. Errors give an empty or partial list, never an exception.
	 */
	ArrayList<NetDiscoveryInfo> discoverDevices(int port) {
		ArrayList<NetDiscoveryInfo> devices = new ArrayList<NetDiscoveryInfo>();
		ArrayList<IfcEntry> ifcs = getInterfaces(null);
		DatagramSocket socket = null;
		try {
			InetAddress override = null;
			String overrideHost = System.getProperty(DISCOVERY_ADDRESS_PROPERTY);
			if (overrideHost != null && !overrideHost.isEmpty())
				override = InetAddress.getByName(overrideHost);

			socket = new DatagramSocket();
			socket.setBroadcast(true);
			ArrayList<InetAddress> targets = new ArrayList<InetAddress>();
			for (IfcEntry ifc : ifcs) {
				InetAddress target = (override != null) ? (inSubnet(ifc.addr, override) ? override : null)
						: ifc.addr.getBroadcast();
				if (target != null && !targets.contains(target))
					targets.add(target);
			}
			for (InetAddress target : targets)
				socket.send(new DatagramPacket(new byte[] { DISCOVERY_CMD }, 1, target, port));

			long deadline = System.currentTimeMillis() + DISCOVERY_TO;
			while (!targets.isEmpty()) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0)
					break;
				socket.setSoTimeout((int) wait);
				DatagramPacket reply = new DatagramPacket(new byte[512], 512);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}
				IfcEntry ifc = null;
				for (IfcEntry entry : ifcs)
					if (inSubnet(entry.addr, reply.getAddress())) {
						ifc = entry;
						break;
					}
				NetDiscoveryInfo info = (ifc != null) ? parseReply(reply, ifc, port) : null;
				if (info != null && !contains(devices, info.macAddr))
					devices.add(info);
			}
		} catch (IOException e) {
			ULLog.d(TAG, "Discovery failed: " + e.getMessage());
		} finally {
			if (socket != null)
				socket.close();
		}
		return devices;
	}

	/**
	 * Asks the device at the given address and port directly.
	 * @param netInterfaceType The interface to reach it through; null for the one the system picks.
	 * @param timeout How long to wait for the reply, in milliseconds.
	 * @return The device's info, or null when no valid reply came.
	 */
	NetDiscoveryInfo discoverDevice(NetInterfaceType netInterfaceType, InetAddress inetAddr, int port, int timeout) {
		NetDiscoveryInfo info = null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.connect(inetAddr, port);
			IfcEntry ifc = null;
			for (IfcEntry entry : getInterfaces(netInterfaceType))
				if (entry.addr.getAddress().equals(socket.getLocalAddress()))
					ifc = entry;
			if (ifc == null) {
				ULLog.d(TAG, "The host is not reached through an interface of the requested type");
				return null;
			}
			socket.setSoTimeout((timeout > 0) ? timeout : DISCOVERY_TO);
			socket.send(new DatagramPacket(new byte[] { DISCOVERY_CMD }, 1));
			DatagramPacket reply = new DatagramPacket(new byte[512], 512);
			socket.receive(reply);
			info = parseReply(reply, ifc, port);
		} catch (IOException e) {
			ULLog.d(TAG, "No discovery reply: " + e.getMessage());
		} finally {
			if (socket != null)
				socket.close();
		}
		return info;
	}

	boolean isInterfaceAvailable(NetInterfaceType netInterfaceType) {
		return !getInterfaces(netInterfaceType).isEmpty();
	}

	private static NetDiscoveryInfo parseReply(DatagramPacket reply, IfcEntry ifc, int port) {
		byte[] data = reply.getData();
		if (reply.getLength() < REPLY_SIZE || data[0] != DISCOVERY_CMD)
			return null;
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, reply.getLength()).order(ByteOrder.LITTLE_ENDIAN);

		NetDiscoveryInfo info = new NetDiscoveryInfo();
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < 6; i++)
			mac.append(String.format("%02X%s", data[MAC_OFFSET + i], (i < 5 ? ":" : "")));
		info.macAddr = mac.toString();
		info.productId = buffer.getShort(PRODUCT_ID_OFFSET) & 0xFFFF;
		short fwVer = buffer.getShort(FW_VER_OFFSET);
		info.fwVer = ((fwVer >> 8) & 0xFF) + (fwVer & 0xFF) / 100.0f;
		int nameLen = 0;
		while (nameLen < NAME_SIZE && data[NAME_OFFSET + nameLen] != 0)
			nameLen++;
		info.netBiosName = new String(data, NAME_OFFSET, nameLen, StandardCharsets.US_ASCII);
		info.ipAddr = reply.getAddress();
		info.ifcAddr = ifc.addr;
		info.ifcType = ifc.type;
		info.discoveryPort = port;
		return info;
	}

	private static boolean contains(ArrayList<NetDiscoveryInfo> devices, String mac) {
		for (NetDiscoveryInfo info : devices)
			if (info.macAddr.equals(mac))
				return true;
		return false;
	}

	/** True when the address lies in the subnet of the interface address (IPv4 only). */
	private static boolean inSubnet(InterfaceAddress ifcAddr, InetAddress addr) {
		byte[] a = ifcAddr.getAddress().getAddress();
		byte[] b = addr.getAddress();
		if (a.length != 4 || b.length != 4)
			return false;
		int prefix = ifcAddr.getNetworkPrefixLength();
		int mask = (prefix == 0) ? 0 : (-1 << (32 - prefix));
		return ((ByteBuffer.wrap(a).getInt() ^ ByteBuffer.wrap(b).getInt()) & mask) == 0;
	}

	/** The IPv4 addresses of the interfaces that are up, of the given type (null for any). */
	private static ArrayList<IfcEntry> getInterfaces(NetInterfaceType netInterfaceType) {
		ArrayList<IfcEntry> ifcs = new ArrayList<IfcEntry>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp())
					continue;
				NetInterfaceType type = ni.getName().startsWith("wlan") ? NetInterfaceType.WIFI : NetInterfaceType.ETHERNET;
				if (netInterfaceType != null && type != netInterfaceType)
					continue;
				for (InterfaceAddress addr : ni.getInterfaceAddresses())
					if (addr.getAddress().getAddress().length == 4)
						ifcs.add(new IfcEntry(type, addr));
			}
		} catch (Exception e) {
			ULLog.d(TAG, "Unable to list the network interfaces: " + e.getMessage());
		}
		return ifcs;
	}

	private static class IfcEntry {
		final NetInterfaceType type;
		final InterfaceAddress addr;

		IfcEntry(NetInterfaceType type, InterfaceAddress addr) {
			this.type = type;
			this.addr = addr;
		}
	}
}
