/*
 * Defines the library's error codes, each pairing a resource key with a default English message.
 * getErrorMessage looks the key up as an Android string resource in the given context and returns
 * the localized text when the lookup yields a positive id; otherwise, or when context is null, it
 * returns the built-in message. toString skips the lookup and always returns the built-in message.
 * Other modules raise these constants, for example through ULException with the app context and a
 * constant.
 */
package com.ixronix.ul;

import android.content.Context;

/**
 * Enumerates the error codes that are encountered when a function call has
 * errors.
 * <p>
 *
 */
  public enum ErrorInfo {
	/** No error */
	NOERROR("NOERROR", "No error has occurred"), 
	BADCOUNTER("BADCOUNTER","Invalid counter specified"), 
	BADADCHAN("BADADCHAN","Invalid A/D channel specified"), 
	BADCOUNT("BADCOUNT","Invalid count specified"), 
	BADDAVAL("BADDAVAL","Invalid D/A output value specified"), 
	BADDACHAN("BADDACHAN","Invalid D/A channel specified"), 
	ALREADYACTIVE("ALREADYACTIVE","A background process is already in progress"), 
	BADRATE("BADRATE","Invalid sampling rate specified"), 
	OVERRUN("OVERRUN","Data lost due to overrun, rate too high"), 
	BADRANGE("BADRANGE","Invalid range specified"), 
	BADDEVICETYPE("BADDEVICETYPE","This method cannot be used with this device"), 
	/**
	 * The lookup key is the first argument, not the constant's own name, so this constant's
	 * localized text is searched under NOTCONFIGURABLE.
	 */
	PORTNOTCONFIGURABLE("NOTCONFIGURABLE","Digital port is not configurable"), 
	BADTRIGTYPE("BADTRIGTYPE","BADTRIGTYPE"), 
	BADOPTION("BADOPTION","Invalid option specified for this function"), 
	BADBITNUMBER("BADBITNUMBER","Invalid bit number"), 
	UNDERRUN("UNDERRUN","FIFO hit empty while doing output"), 
	OPENCONNECTION("OPENCONNECTION","Temperature input has open connection"), 
	BADEVENTTYPE("BADEVENTTYPE","Invalid event type specified for this device"), 
	ALREADYENABLED("ALREADYENABLED","An event handler has already been enabled for this event type"), 
	BADEVENTSIZE("BADEVENTSIZE","Invalid event count specified"), 
	BADBUFFERSIZE("BADBUFFERSIZE","Buffer is too small for operation"), 
	BADBURSTIOCOUNT("BADBURSTIOCOUNT","Count cannot be greater than FIFO size for BURSTIO scans"), 
	DEADDEV("DEADDEV","Device no longer responding"), 
	UNAVAILABLE("UNAVAILABLE","Device unavailable at time of request. Please repeat operation"),
	NOTREADY("NOTREADY","Device is not ready to send data. Please repeat operation"),
	BADFREQUENCY("BADFREQUENCY","Invalid frequency specified"),
	BADDUTYCYCLE("BADDUTYCYCLE","Invalid duty cycle specified"),
	BADINITIALDELAY("BADINITIALDELAY","Invalid initial delay specified"),
    BTHCONNECTIONFAILED("BTHCONNECTIONFAILED","Bluetooth connection failed"),
    INVALIDBTHFRAME("INVALIDBTHFRAME","Invalid Bluetooth frame"),
    BADARG("BADARG", "Invalid argument"),
    BADDATARRAY("BADDATARRAY", "Invaid data array"), 
    BADDATARRAYSIZE("BADDATARRAYSIZE", "Invalid data array size"),
    USBTRANSFERTHREADNOTALIVE("USBTRANSFERTHREADNOTALIVE", "USB Transfer thread is not running"),
    WAITTIMEOUT("WAITTIMEOUT", "Wait timed out"),
    DEVNOTCONNECTED("DEVNOTCONNECTED", "Device not connected or connection lost"),
    MIXEDCHANMODE("MIXEDCHANMODE", "Mixed channel modes not supported"),
    BADCHANMODE("BADCHANMODE", "Invalid channel mode specified"),
    BADUNIT("BADUNIT", "Invalid unit specified"),
	BADPORTTYPE("BADPORTTYPE", "Invalid port type specified"),
	BADPORTVALUE("BADPORTVALUE", "Invalid port value specified"),
	BADALARMTYPE("BADALARMTYPE", "Invalid alarm type specified"),
	BADALARMCONFIG("BADALARMCONFIG", "Invalid alarm configuration"),
	BADEVENTPARAMETER("BADEVENTPARAMETER", "Invalid event parameter"),
	BADEVENTLISTENER("BADEVENTLISTENER", "Invalid event listener"),
	NOFPGA("NOFPGA", "Fpga not loaded"),
	DEVNOTFOUND("DEVNOTFOUND", "Device not found"),
	INCOMPATIBLEFIRMWARE("INCOMPATIBLEFIRMWARE", "Incompatible firmware version, Firmware update required"),
	WRONGDIGCONFIG("WRONGDIGCONFIG", "Digital I/O is configured incorrectly"),
	BADTIMER("BADTIMER", "Invalid timer specified"),
	BADTIMERSETTINGS("BADTIMERSETTINGS", "Invalid timer settings specified"),
	MINSLOPEVALREACHED("MINSLOPEVALREACHED", "Minimum slope value reached"),
	MAXSLOPEVALREACHED("MAXSLOPEVALREACHED", "Maximum slope value reached"),
	MINOFFSETVALREACHED("MINOFFSETVALREACHED", "Minimum offset value reached"),
	MAXOFFSETVALREACHED("MAXOFFSETVALREACHED", "Maximum offset value reached"),
	BADCALDATE("BADCALDATE", "Invalid calibration date stored on this device"),
	BADMEMREGION("BADMEMREGION", "Invalid memory region specified"),
	BADMEMADDRESS("BADMEMADDRESS", "Invalid memory address specified"),
	MEMACCESSDENIED("MEMACCESSDENIED", "Memory access denied"),
	USBINTERFACECLAIMED("USBINTERFACECLAIMED", "Unable to claim the USB interface, The interface is already claimed by another process"),
	BADPAIRINGCODE("BADPAIRINGCODE", "Invalid pairing code"), 
	BADTCTYPE("BADTCTYPE", "The specified thermocouple type not supported"),
	BADUSBENDPOINT("BADUSBENDPOINT", "Invalid USB endpoint"),
	BADQUEUESIZE("BADQUEUESIZE", "Invalid queue size"),
	NETCONNECTIONFAILED("NETCONNECTIONFAILED", "Network connection failed"),
	INVALIDNETINFO("INVALIDNETINFO", "Invalid network information"),
	INVALIDCONNECTIONCODE("INVALIDCONNECTIONCODE", "Invalid connection code"),
	NETDEVINUSE("NETDEVINUSE", "Network device is in use by another host"),
	INVALIDNETPORT("INVALIDNETPORT", "Invalid network port"),
	INVALIDNETIFC("INVALIDNETIFC", "Invalid network interface"),
	INVALIDNETHOST("INVALIDNETHOST", "Invalid network host"),
	INVALIDNETDEVDESC("INVALIDNETDEVDESC", "Invalid network device descriptor"),
	CONNECTIONCODEIGNORED("CONNECTIONCODEIGNORED", "Connection code ignored");
	
	  /**
	   * name is stored as the string-resource key and msg as the fallback text; both are fixed per
	   * constant for the life of the enum.
	   */
	  private ErrorInfo(String name, String msg) {
		  mErrMsg = msg;
		  mErrName = name;
	  }
	  
	  /**
	   * Returns an enum constant's corresponding error message in a localized string.
	   * @param context The application context
	   * @return The error message.
	   */
	  public String getErrorMessage(Context context) {
		  // Starting at 0 means a null context, which skips the lookup, always takes the fallback
		  // branch below.
		  int id = 0;
		  
		  // Skipping the lookup on null keeps context from being used at all; id can only become
		  // positive inside this guard.
		  if(context != null)
			   id = Utility.getResourseIdByName(context, "string", mErrName);
		   
		  String msg;
		  
		  // Only a positive id counts as a found resource. Because id is set only when context is
		  // non-null, context.getString is never reached with a null context.
		  if(id > 0){
			  msg = context.getString(id);
		  }else{
			  // With a null context, BADRATE.getErrorMessage(null) returns "Invalid sampling rate
			  // specified".
			  msg = mErrMsg;
		  }
		  
		 return msg;
	  }
	  
	  /**
	   * Returns a enum constant's corresponding error message as a string.
	   * @return The error message.
	   */
	  @Override
	  public String toString(){
	       // Unlike getErrorMessage, this never consults resources, so it is the same on every
	       // locale.
	       return mErrMsg;
	  }	 
	  
	  /**
	   * Set once in the constructor and returned by toString and by the fallback path.
	   */
	  private String mErrMsg;
	  /**
	   * Used only as the resource name passed to the lookup.
	   */
	  private String mErrName;
}
