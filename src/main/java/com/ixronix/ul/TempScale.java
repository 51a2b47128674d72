package com.ixronix.ul;

/**
 * Enumerates the temperature scales.
 * <p>
 *
 */
public enum TempScale {
	/**
	 * The Celsius temperature scale.
	 */
	CELSIUS("Celsius"),
	/**
	 * The Fahrenheit temperature scale.
	 */
	FAHRENHEIT("Fahrenheit"),
	/**
	 * The Kelvin temperature scale.
	 */
	KELVIN("Kelvin"), 
	/**
	 * No scale.
	 */
	NOSCALE("No Scale");
	
	
	private TempScale(String unitString){
		mUnitString = unitString;
	}
	
	// Returns unit string
	public String toString(){
	       return mUnitString;
	}
	
	String mUnitString;
}
