package com.ixronix.ul;

/** A long that a method fills in for its caller. */
class LongRef {
	private long mValue;

	long getValue() {
		return mValue;
	}

	void setValue(long value) {
		mValue = value;
	}
}
