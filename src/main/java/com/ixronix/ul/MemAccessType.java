package com.ixronix.ul;

/** Access rights of a memory region. */
public enum MemAccessType {
	READ, WRITE, READ_WRITE
}
