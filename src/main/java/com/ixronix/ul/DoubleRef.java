package com.ixronix.ul;

/** A double that a method fills in for its caller. */
class DoubleRef {
	private double mValue;

	double getValue() {
		return mValue;
	}

	void setValue(double value) {
		mValue = value;
	}
}
