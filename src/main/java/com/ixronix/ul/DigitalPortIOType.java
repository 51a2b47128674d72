package com.ixronix.ul;

/** I/O types of a digital port. */
public enum DigitalPortIOType {
	IN, OUT, IO, BITIO, IO_NONCONFIG
}
