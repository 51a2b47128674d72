package com.ixronix.ul;

/** Directions of a scan. */
public enum ScanDirection {
	INPUT, OUTPUT
}
