package com.ixronix.ul;

/** Interfaces that a DAQ device is reached through. */
public enum DaqDeviceInterface {
	USB, BLUETOOTH, ETHERNET
}
