package com.ixronix.ul;

/**
 * Enumerates the thermocouple types.
 * <p>
 *
 */
public enum TcType{
	/**
	 * Thermocouple type J
	 */
	J, 
	
	/**
	 * Thermocouple type K
	 */
	K, 
	
	/**
	 * Thermocouple type T
	 */
	T, 
	
	/**
	 * Thermocouple type E
	 */
	E, 
	
	/**
	 * Thermocouple type R
	 */
	R, 
	
	/**
	 * Thermocouple type S
	 */
	S, 
	
	/**
	 * Thermocouple type B
	 */
	B, 
	
	/**
	 * Thermocouple type N
	 */
	N;
	
}
