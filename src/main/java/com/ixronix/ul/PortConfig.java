package com.ixronix.ul;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Provides methods to read the current digital port configuration.
 * <p>
 *
 */
public class PortConfig {
	private Dio_Module mDioModule = null;
	private DigitalPortType mPort;
	
	PortConfig(Dio_Module dioModule, DigitalPortType port){
		mDioModule = dioModule;
		mPort = port;
	}
	/**
	 * Returns the current configuration of all bits on the selected port.
	 * This method returns list of EnumSet<DigitalDirection> to accommodate multi-bit ports, 
	 * for single-bit ports, the port direction is the first element of the list.
	 * @return The current direction setting of each line (input or output)
	 * @throws ULException 
	 */
	public ArrayList<EnumSet<DigitalDirection>> getPortDirection() throws ULException{
		// The connection is checked first, so the call fails before the module is queried when the
		// device is not connected.
		mDioModule.daqDev().checkConnection();
		return mDioModule.getDirection(mPort);
	
	}

}
