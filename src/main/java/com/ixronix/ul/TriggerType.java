package com.ixronix.ul;

/**
 * Enumerates the trigger types.
 * <p>
 *
 */
public enum TriggerType{
	/**
	* ANALOG trigger type, trigger and start the scan when the input signal reaches above the threshold
	*/
	TRIG_ABOVE(TriggerSourceType.ANALOG, "Trigger above"),
	
	/**
	* ANALOG trigger type, trigger and start the scan when the input signal reaches below the threshold
	*/
	TRIG_BELOW(TriggerSourceType.ANALOG, "Trigger below"),
	
	/**
	* ANALOG trigger type, enable the scan while the input signal is above the threshold
	*/
	GATE_ABOVE(TriggerSourceType.ANALOG, "Gate above"),
	
	/**
	* ANALOG trigger type, enable the scan while the input signal is below the threshold
	*/
	GATE_BELOW(TriggerSourceType.ANALOG, "Gate below"),
	
	/**
	* ANALOG trigger type, enable the scan while the input signal is in the windows
	*/
	GATE_IN_WINDOW(TriggerSourceType.ANALOG, "Gate in windows"),
	
	/**
	* ANALOG trigger type, enable the scan while the input signal is out of the windows
	*/
	GATE_OUT_WINDOW(TriggerSourceType.ANALOG, "Gate out windows"),
	
	/**
	* DIGITAL trigger type, enable the scan while the input signal is high
	*/
	GATE_HIGH(TriggerSourceType.DIGITAL, "Gate high"),
	
	/**
	* DIGITAL trigger type, enable the scan while the input signal is low
	*/
	GATE_LOW(TriggerSourceType.DIGITAL, "Gate low"),

	/**
	* DIGITAL trigger type, trigger and start the scan when the input signal is high
	*/
	TRIG_HIGH(TriggerSourceType.DIGITAL, "Trigger high"),
	
	/**
	* DIGITAL trigger type, trigger and start the scan when the input signal is low
	*/
	TRIG_LOW(TriggerSourceType.DIGITAL, "Trigger low"),
	
	/**
	* DIGITAL trigger type, trigger and start the scan on positive edge of the input signal
	*/
	TRIG_POS_EDGE(TriggerSourceType.DIGITAL, "Trigger positive edge"),

	/**
	* DIGITAL trigger type, trigger and start the scan on negative edge of the input signal
	*/
	TRIG_NEG_EDGE(TriggerSourceType.DIGITAL, "Trigger negative edge");
	
	/**
	 * Each trigger carries its source type, so callers can tell analog types from digital types
	 * without listing the constants.
	 */
	private TriggerType(TriggerSourceType sourceType, String trigTypeString){
		mSourceType = sourceType;
		mTrigTypeString = trigTypeString;
	}
	
	/**
	 * Returns the trigger source type of an enum constant.
	 * @return The trigger source type.
	 */
	public TriggerSourceType getSourceType(){
		return mSourceType;
	}
	
	/**
	 * Returns the trigger type of an enum constant as a string.
	 * @return The trigger type.
	 */
	public String toString(){
	       return mTrigTypeString;
	}
	
	/**
	 * Package-private, so code in this package can read the source type directly.
	 */
	TriggerSourceType mSourceType;
    private String mTrigTypeString;	
}
