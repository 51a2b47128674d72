package com.ixronix.ul;

/** Directions of a digital port or bit. */
public enum DigitalDirection {
	INPUT, OUTPUT
}
