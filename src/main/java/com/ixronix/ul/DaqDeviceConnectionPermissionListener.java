package com.ixronix.ul;

/**
 * Receives the result of {@link DaqDevice#requestConnectionPermission}.
 */
public interface DaqDeviceConnectionPermissionListener
{
	/**
	 * Called once the user has answered the request for the connection permission.
	 * @param daqDeviceDescriptor The descriptor of the device the permission was requested for.
	 * @param permissionGranted True if the permission was granted.
	 */
	void onDaqDevicePermission(DaqDeviceDescriptor daqDeviceDescriptor, boolean permissionGranted);
}
