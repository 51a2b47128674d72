package com.ixronix.ul;

/**
 * Represents the Bluetooth settings of a DAQ device. Devices without Bluetooth throw ULException
 * with ErrorInfo.BADDEVICETYPE.
 */
public class BthConfig {

	private final DaqDevice mDaqDevice;

	BthConfig(DaqDevice daqDevice) {
		mDaqDevice = daqDevice;
	}

	/**
	 * Sets the code a host must give to pair with the device.
	 * @param pairingCode Four decimal digits, e.g. "1234".
	 * @throws ULException Thrown with ErrorInfo.BADPAIRINGCODE for any other code, or upon a
	 *         failure.
	 */
	public void setPairingCode(String pairingCode) throws ULException {
		mDaqDevice.setPairingCode(pairingCode);
	}

	/**
	 * @return The code a host must give to pair with the device.
	 * @throws ULException Thrown upon a failure.
	 */
	public String getPairingCode() throws ULException {
		return mDaqDevice.getPairingCode();
	}
}
