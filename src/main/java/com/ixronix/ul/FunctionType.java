package com.ixronix.ul;

/** Device functions. */
public enum FunctionType {
	AI, AO, DI, DO
}
