package com.ixronix.ul;

/** How a network device gets its IP address. */
public enum IPAddressSetting {
	DHCP_OR_LINK_LOCAL, LINK_LOCAL, DHCP, STATIC
}
