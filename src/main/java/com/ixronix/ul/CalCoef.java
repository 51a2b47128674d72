package com.ixronix.ul;

/** A calibration coefficient: corrected = raw * slope + offset. */
class CalCoef {
	double slope;
	double offset;
}
