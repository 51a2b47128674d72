package com.ixronix.ul;

import java.net.InetAddress;
import java.net.InterfaceAddress;

/** What a network device told about itself in its discovery reply, and where it was found. */
class NetDiscoveryInfo {
	/** The MAC address, formatted like "00:11:22:AA:BB:CC"; the descriptor's unique id. */
	String macAddr;
	int productId;
	float fwVer;
	String netBiosName;
	/** The device's address, the one the reply came from. */
	InetAddress ipAddr;
	/** The local interface address the device was reached through. */
	InterfaceAddress ifcAddr;
	NetInterfaceType ifcType;
	/** The port the device answered on; the command sockets use the same one. */
	int discoveryPort;
}
