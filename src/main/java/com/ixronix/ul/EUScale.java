package com.ixronix.ul;

/** The span and lower bound of a range in engineering units. */
class EUScale {
	double scale;
	double offset;
}
