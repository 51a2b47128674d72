package com.ixronix.ul;

/** How scan data moves between device and host. */
public enum TransferMode {
	SINGLEIO, BLOCKIO
}
