package com.ixronix.ul;

/**
 * Provides access to the current configuration of the digital ports.
 */
public class DioConfig
{
	private Dio_Module mDioModule;

	DioConfig(Dio_Module dioModule)
	{
		mDioModule = dioModule;
	}

	/**
	 * Gets the configuration of a digital port.
	 *
	 * @param portType The port to query.
	 * @return The PortConfig object of the port; its getPortDirection() reads the direction of
	 * each bit.
	 */
	public PortConfig getPortConfig(DigitalPortType portType)
	{
		return new PortConfig(mDioModule, portType);
	}
}
