package com.ixronix.ul;

/**
 * Provides access to the counter subsystem of a DAQ device.
 * <p>
 * Get it with {@link DaqDevice#getCioDev()}; counters are numbered from 0.
 */
public class CioDevice {
	private Cio_Module mCioModule = null;

	CioDevice(Cio_Module cioModule){
		mCioModule = cioModule;
	}

	/**
	 * Reads the current count of a counter.
	 * @param counterNum The counter number.
	 * @return The count.
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 *      <p>ErrorInfo.BADCOUNTER - no such counter on this device.
	 */
	public long cIn(int counterNum) throws ULException {
		mCioModule.daqDev().checkConnection();
		return mCioModule.cIn(counterNum);
	}

	/**
	 * Loads a value into a counter; counting continues from that value.
	 * @param counterNum The counter number.
	 * @param value The value to load (the counter keeps the low 32 bits).
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 *      <p>ErrorInfo.BADCOUNTER - no such counter on this device.
	 */
	public void cLoad(int counterNum, long value) throws ULException {
		mCioModule.daqDev().checkConnection();
		mCioModule.cLoad(counterNum, value);
	}

	/**
	 * Sets a counter's count to 0.
	 * @param counterNum The counter number.
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 *      <p>ErrorInfo.BADCOUNTER - no such counter on this device.
	 */
	public void cClear(int counterNum) throws ULException {
		mCioModule.daqDev().checkConnection();
		mCioModule.cLoad(counterNum, 0);
	}
}
