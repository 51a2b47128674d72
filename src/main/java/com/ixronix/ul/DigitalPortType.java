package com.ixronix.ul;

/**
 * Specifies characteristics for digital ports. AuxPort is Digital Auxiliary 
 * port. FirstPortA is Digital port A. FirstPortB is digital port B. FirstPortC 
 * is digital port C. AuxPort0 is the first auxiliary port. AuxPort1 is the 
 * second auxiliary port
 * 
 */
public enum DigitalPortType
{
    /**
     * Digital Auxiliary port 
     */
	AUXPORT("AuxPort"),
    /**
     * First auxiliary port
     */
	AUXPORT0("AuxPort0"),
    /**
     * Second auxiliary port
     */
	AUXPORT1("AuxPort1"),
    /**
     * Digital port A
     */
	FIRSTPORTA("FirstPortA"),
    /**
     * Digital port B
     */
	FIRSTPORTB("FirstPortB"),
    /**
     * Digital port C
     */
	FIRSTPORTC("FirstPortC");

	/**
	 * toString returns this mixed-case text instead of the constant name, for example FIRSTPORTA
	 * gives "FirstPortA".
	 */
	DigitalPortType(String portString)
	{
		mPortString = portString;
	}
	
	@Override
	public String toString()
	{
		return mPortString;
	}
	
	private String mPortString;
}
