package com.ixronix.ul;

/** The kind of network interface a network device is reached through. */
public enum NetInterfaceType {
	/** A wired interface; every interface that is not Wi-Fi counts as this one. */
	ETHERNET,
	/** A Wi-Fi interface (named wlan...). */
	WIFI
}
