package com.ixronix.ul;

import java.net.InetAddress;
import java.net.InterfaceAddress;

/**
 * Represents the network settings of an Ethernet DAQ device, from DaqDeviceConfig.getNetConfig().
 * Each call is handed to the device; the stored (default) settings live in the device's settings
 * memory. Every method throws ULException upon a failure, or when the device is not connected.
 */
public class NetConfig {

	private final DaqDevice mDaqDevice;

	NetConfig(DaqDevice daqDevice) {
		mDaqDevice = daqDevice;
	}

	/** The address the device is reached at. */
	public InetAddress getIPAddress() throws ULException {
		return mDaqDevice.getAddress();
	}

	/** The local network interface through which the device is reached. */
	public InterfaceAddress getInterfaceAddress() throws ULException {
		return mDaqDevice.getInterfaceAddress();
	}

	/** Stores the code a host must give to connect; it takes effect when the device restarts. */
	public void setConnectionCode(int connectionCode) throws ULException {
		mDaqDevice.setConnectionCode(connectionCode);
	}

	/** The stored connection code. */
	public int getConnectionCode() throws ULException {
		return mDaqDevice.getConnectionCode();
	}

	/** The read/write timeout in milliseconds. */
	public int getIoTimeout() throws ULException {
		return mDaqDevice.getIoTimeout();
	}

	/** Sets the read/write timeout in milliseconds. */
	public void setIoTimeout(int ioTimeout) throws ULException {
		mDaqDevice.setIoTimeout(ioTimeout);
	}

	/** The connection timeout in milliseconds. */
	public int getConnectionTimeout() throws ULException {
		return mDaqDevice.getConnectionTimeout();
	}

	/** Stores how the device gets its address at its next start. */
	public void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException {
		mDaqDevice.setIPAddressSetting(ipAddressSetting);
	}

	/** How the device gets its address; null for an unknown stored value. */
	public IPAddressSetting getIPAddressSetting() throws ULException {
		return mDaqDevice.getIPAddressSetting();
	}

	/** Stores the IPv4 address used when the setting is STATIC or DHCP fails. */
	public void setDefaultIPAddress(InetAddress address) throws ULException {
		mDaqDevice.setDefaultIPAddress(address);
	}

	/** The stored default IPv4 address. */
	public InetAddress getDefaultIPAddress() throws ULException {
		return mDaqDevice.getDefaultIPAddress();
	}

	/** Stores the default subnet mask. */
	public void setDefaultSubnetMask(InetAddress subnetMask) throws ULException {
		mDaqDevice.setDefaultSubnetMask(subnetMask);
	}

	/** The stored default subnet mask. */
	public InetAddress getDefaultSubnetMask() throws ULException {
		return mDaqDevice.getDefaultSubnetMask();
	}

	/** Stores the default gateway address. */
	public void setDefaultGatewayAddress(InetAddress gatewayAddress) throws ULException {
		mDaqDevice.setDefaultGatewayAddress(gatewayAddress);
	}

	/** The stored default gateway address. */
	public InetAddress getDefaultGatewayAddress() throws ULException {
		return mDaqDevice.getDefaultGatewayAddress();
	}

	/** The gateway address the device uses now. */
	public InetAddress getGatewayAddress() throws ULException {
		return mDaqDevice.getGatewayAddress();
	}

	/** The subnet mask the device uses now. */
	public InetAddress getSubnetMask() throws ULException {
		return mDaqDevice.getSubnetMask();
	}
}
