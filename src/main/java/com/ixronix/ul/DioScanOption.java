package com.ixronix.ul;

/** Digital scan options. */
public enum DioScanOption {
	SINGLEIO, BLOCKIO, BURSTIO
}
