package com.ixronix.ul;

/** Analog ranges, with their lower and upper limits in volts. */
public enum Range {
	BIP20VOLTS(-20.0, 20.0),
	BIP10VOLTS(-10.0, 10.0),
	BIP5VOLTS(-5.0, 5.0),
	BIP4VOLTS(-4.0, 4.0),
	BIP2PT5VOLTS(-2.5, 2.5),
	BIP2VOLTS(-2.0, 2.0),
	BIP1PT25VOLTS(-1.25, 1.25),
	BIP1VOLTS(-1.0, 1.0),
	UNI10VOLTS(0.0, 10.0),
	UNI5VOLTS(0.0, 5.0),
	UNI4VOLTS(0.0, 4.0);

	private final double mMinValue;
	private final double mMaxValue;

	Range(double minValue, double maxValue) {
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	/** @return the lower limit of the range in volts */
	public double getMinValue() {
		return mMinValue;
	}

	/** @return the upper limit of the range in volts */
	public double getMaxValue() {
		return mMaxValue;
	}
}
