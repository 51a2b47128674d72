package com.ixronix.ul;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Base of the USB devices: finds the attached devices, opens the device, claims its interface and
 * finds its endpoints, and carries the vendor control transfers, the memory access and the bulk
 * transfers that the device classes and their I/O modules use.
 */
abstract class UsbDaqDevice extends DaqDevice
{
	private static final String TAG = "UL->" + UsbDaqDevice.class.getSimpleName();

	private static final int CTRL_OUT = 0x40;	// vendor request, host to device
	private static final int CTRL_IN = 0xC0;	// vendor request, device to host

	// Memory commands: one command reaches the whole memory of a device with a single address
	// space; devices with one command per region read the USER region with its own command.
	private static final int CMD_MEMORY = 0x30;
	private static final int CMD_USER_MEMORY = 0x31;

	boolean mHidDevice = false;

	UsbTransferIn mTransferIn = null;
	UsbTransferOut mTransferOut = null;
	Thread mTransferThread = null;

	private final UsbManager mUsbManager;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private UsbInterface mUsbInterface = null;
	private UsbEndpoint mBulkInEndpoint = null;
	private UsbEndpoint mBulkOutEndpoint = null;
	private UsbEndpoint mIntrInEndpoint = null;
	private UsbEndpoint mIntrOutEndpoint = null;
	private int mTransferThreadPriority = Thread.MAX_PRIORITY;

	private int mCmdStatus;
	private int mCmdBlinkLED;
	@SuppressWarnings("unused")
	private int mCmdResetDev;
	private boolean mMultiCmdMem = false;

	UsbDaqDevice(DaqDeviceDescriptor descriptor, Context context)
	{
		super(descriptor, context);
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		DaqDeviceConnectionPermission.setContext(context);
	}

	/**
	 * Lists the attached USB devices whose product id is supported.
	 */
	static ArrayList<DaqDeviceDescriptor> getUSBDeviceInfoList(Context context)
	{
		ArrayList<DaqDeviceDescriptor> deviceList = new ArrayList<DaqDeviceDescriptor>();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		for (UsbDevice usbDevice : usbManager.getDeviceList().values())
		{
			int productId = usbDevice.getProductId();
			if (DaqDeviceManager.isDeviceSupported(productId))
			{
				// The serial number may be hidden until permission is granted; the device name
				// identifies the device then.
				String uniqueId = null;
				try {
					uniqueId = usbDevice.getSerialNumber();
				} catch (SecurityException e) {
					ULLog.d(TAG, "Serial number not readable without permission");
				}
				if (uniqueId == null)
					uniqueId = usbDevice.getDeviceName();

				deviceList.add(new DaqDeviceDescriptor(context, productId, DaqDeviceInterface.USB,
						usbDevice.getDeviceName(), uniqueId, false));
			}
		}
		return deviceList;
	}

	private UsbDevice findUsbDevice()
	{
		return mUsbManager.getDeviceList().get(mDescriptor.devString);
	}

	@Override
	public boolean hasConnectionPermission()
	{
		UsbDevice usbDevice = findUsbDevice();
		return usbDevice != null && mUsbManager.hasPermission(usbDevice);
	}

	@Override
	public void connect(int rxPacketSize, int rxThreadPriority) throws ULException
	{
		// The packet size concerns Bluetooth devices only.
		mTransferThreadPriority = rxThreadPriority;
		connect();
	}

	/**
	 * Opens the device, claims its first interface and finds its endpoints, reads the serial number
	 * and the firmware version, and starts the thread that completes the bulk requests. The device
	 * classes load the FPGA and initialize their modules afterwards.
	 */
	@Override
	public void connect() throws ULException
	{
		UsbDevice usbDevice = findUsbDevice();
		if (usbDevice == null)
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);

		UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
		if (connection == null)
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTCONNECTED);

		UsbInterface usbInterface = usbDevice.getInterface(0);
		if (!connection.claimInterface(usbInterface, true))
		{
			connection.close();
			throw new ULException(getAppContext(), ErrorInfo.USBINTERFACECLAIMED);
		}
		mUsbDeviceConnection = connection;
		mUsbInterface = usbInterface;

		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
			{
				if (in)
					mBulkInEndpoint = endpoint;
				else
					mBulkOutEndpoint = endpoint;
			}
			else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
			{
				if (in)
					mIntrInEndpoint = endpoint;
				else
					mIntrOutEndpoint = endpoint;
			}
		}

		if ((mHidDevice ? mIntrInEndpoint : mBulkInEndpoint) == null)
		{
			closeConnection();
			throw new ULException(getAppContext(), ErrorInfo.BADUSBENDPOINT);
		}

		setSerialNumber(connection.getSerial());
		setFirmwareVersion(FirmwareModule.MAIN, readFirmwareVersion());
		if (getFirmwareVersion() < getMinimumFirmwareVersion())
		{
			closeConnection();
			throw new ULException(getAppContext(), ErrorInfo.INCOMPATIBLEFIRMWARE);
		}

		if (mBulkInEndpoint != null)
			mTransferIn = new UsbTransferIn(this);
		if (mBulkOutEndpoint != null)
			mTransferOut = new UsbTransferOut(this);
		if (mBulkInEndpoint != null || mBulkOutEndpoint != null)
		{
			mTransferThread = new TransferThread(connection);
			mTransferThread.setPriority(mTransferThreadPriority);
			mTransferThread.start();
		}

		mConnected = true;
	}

	@Override
	public void disconnect()
	{
		super.disconnect();
		closeConnection();
	}

	@Override
	void release()
	{
		super.release();
		closeConnection();
	}

	/**
	 * Cancels the bulk requests, releases the interface and closes the connection, which ends the
	 * transfer thread.
	 */
	private void closeConnection()
	{
		if (mUsbDeviceConnection == null)
			return;

		if (mTransferIn != null)
			mTransferIn.CancelAndCloseRequests();
		if (mTransferOut != null)
			mTransferOut.CancelAndCloseRequests();

		mUsbDeviceConnection.releaseInterface(mUsbInterface);
		mUsbDeviceConnection.close();

		if (mTransferThread != null)
		{
			try {
				mTransferThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mUsbDeviceConnection = null;
		mUsbInterface = null;
		mBulkInEndpoint = null;
		mBulkOutEndpoint = null;
		mIntrInEndpoint = null;
		mIntrOutEndpoint = null;
		mTransferIn = null;
		mTransferOut = null;
		mTransferThread = null;
		mConnected = false;
	}

	/**
	 * The firmware version is the bcdDevice field of the device descriptor; its hex digits are read
	 * as a decimal number, so 0x0107 gives 1.07.
	 */
	private float readFirmwareVersion()
	{
		byte[] descriptor = new byte[18];
		int len = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_IN, 6, 0x0100, 0,
				descriptor, descriptor.length, 1000);
		if (len < 14)
			return 0.0f;

		int bcdDevice = (descriptor[12] & 0xFF) | ((descriptor[13] & 0xFF) << 8);
		float version = 0.0f;
		try {
			version = (float) (Integer.parseInt(Integer.toHexString(bcdDevice)) / 100.0);
		} catch (NumberFormatException e) {
			ULLog.d(TAG, "Invalid firmware version!!!");
		}
		return version;
	}

	float getFirmwareVersion()
	{
		return getFirmwareVersion(FirmwareModule.MAIN);
	}

	/**
	 * Completes the queued bulk requests, handing each to the object set as its client data, until
	 * the connection is closed.
	 */
	private static class TransferThread extends Thread
	{
		private final UsbDeviceConnection mConnection;

		TransferThread(UsbDeviceConnection connection)
		{
			mConnection = connection;
		}

		@Override
		public void run()
		{
			UsbRequest request;
			while ((request = mConnection.requestWait()) != null)
			{
				RequestCompletion completion = (RequestCompletion) request.getClientData();
				if (completion != null)
					completion.RequestCompletionRoutine((McUsbRequest) request);
			}
		}
	}

	UsbDeviceConnection getUsbDeviceConnection()
	{
		return mUsbDeviceConnection;
	}

	UsbEndpoint getBulkInEndpoint()
	{
		return mBulkInEndpoint;
	}

	UsbEndpoint getBulkOutEndpoint()
	{
		return mBulkOutEndpoint;
	}

	void setCmd_Status(int cmd)
	{
		mCmdStatus = cmd;
	}

	int GetCmd_Status()
	{
		return mCmdStatus;
	}

	void setCmd_BlinkLED(int cmd)
	{
		mCmdBlinkLED = cmd;
	}

	void setCmd_ResetDev(int cmd)
	{
		mCmdResetDev = cmd;
	}

	/**
	 * True for devices that reach each memory region with its own command, each region starting at
	 * address 0.
	 */
	void setMultiCmdMem(boolean multiCmdMem)
	{
		mMultiCmdMem = multiCmdMem;
	}

	/**
	 * Sends a vendor command with an optional data stage to the device.
	 */
	ErrorInfo send(int request, int value, int index, byte[] data, int length, int timeout)
	{
		return controlTransfer(CTRL_OUT, request, value, index, data, length, timeout);
	}

	/**
	 * Sends a vendor command and reads the device's reply into data.
	 */
	ErrorInfo query(int request, int value, int index, byte[] data, int length, int timeout)
	{
		return controlTransfer(CTRL_IN, request, value, index, data, length, timeout);
	}

	private ErrorInfo controlTransfer(int requestType, int request, int value, int index, byte[] data, int length, int timeout)
	{
		if (mUsbDeviceConnection == null)
			return ErrorInfo.DEVNOTCONNECTED;

		int result = mUsbDeviceConnection.controlTransfer(requestType, request, value, index, data, length, timeout);
		return (result < 0) ? ErrorInfo.DEADDEV : ErrorInfo.NOERROR;
	}

	/**
	 * Writes a report to the interrupt OUT endpoint of a HID device.
	 */
	ErrorInfo intrWrite(ByteBuffer outBuffer)
	{
		if (mUsbDeviceConnection == null)
			return ErrorInfo.DEVNOTCONNECTED;

		int result = mUsbDeviceConnection.bulkTransfer(mIntrOutEndpoint, outBuffer.array(), outBuffer.capacity(), 1000);
		return (result < 0) ? ErrorInfo.DEADDEV : ErrorInfo.NOERROR;
	}

	/**
	 * Writes a report and reads the reply from the interrupt IN endpoint of a HID device.
	 */
	ErrorInfo intrWriteAndRead(ByteBuffer outBuffer, ByteBuffer inBuffer)
	{
		ErrorInfo errInfo = intrWrite(outBuffer);
		if (errInfo != ErrorInfo.NOERROR)
			return errInfo;

		int result = mUsbDeviceConnection.bulkTransfer(mIntrInEndpoint, inBuffer.array(), inBuffer.capacity(), 1000);
		return (result < 0) ? ErrorInfo.DEADDEV : ErrorInfo.NOERROR;
	}

	/**
	 * Reads the standard endpoint status (bit 0 set when the endpoint is halted).
	 */
	ErrorInfo getPipeStatus(UsbEndpoint endpoint, LongRef status)
	{
		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		ErrorInfo errInfo = controlTransfer(UsbConstants.USB_DIR_IN | 0x02, 0x00, 0, endpoint.getAddress(),
				buffer.array(), buffer.capacity(), 1000);
		if (errInfo == ErrorInfo.NOERROR)
			status.setValue(buffer.getShort(0) & 0xFFFF);
		return errInfo;
	}

	@Override
	public void flashLed(int count) throws ULException
	{
		checkConnection();

		ErrorInfo errInfo;
		if (mHidDevice)
		{
			ByteBuffer outBuffer = DaqDevice.createByteBuffer(2);
			outBuffer.put(0, (byte) mCmdBlinkLED);
			outBuffer.put(1, (byte) count);
			errInfo = intrWrite(outBuffer);
		}
		else
			errInfo = send(mCmdBlinkLED, 0, 0, new byte[] { (byte) count }, 1, 1000);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/**
	 * Only FPGA devices report a loaded FPGA.
	 */
	boolean isFpgaLoaded(ErrorInfo errInfo)
	{
		return false;
	}

	/**
	 * Devices with a calibration output override this.
	 */
	void setCalOutput(int outMode) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	private int getMemCmd(MemoryRegion region)
	{
		if (mMultiCmdMem && region == MemoryRegion.USER)
			return CMD_USER_MEMORY;
		return CMD_MEMORY;
	}

	/**
	 * Reads count bytes at address into buffer, starting at its position, and leaves the position
	 * after the data.
	 */
	@Override
	protected int memRead(MemoryType type, MemoryRegion region, int address, ByteBuffer buffer, int count) throws ULException
	{
		check_MemRW_Args(region, address, buffer, count);

		byte[] data = new byte[count];
		ErrorInfo errInfo = query(getMemCmd(region), address, 0, data, count, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		buffer.put(data, 0, count);
		return count;
	}

	/**
	 * Writes the first count bytes of the buffer's array at address, whatever the buffer's
	 * position.
	 */
	@Override
	protected int memWrite(MemoryType type, MemoryRegion region, int address, ByteBuffer buffer, int count) throws ULException
	{
		check_MemRW_Args(region, address, buffer, count);

		byte[] data = new byte[count];
		System.arraycopy(buffer.array(), 0, data, 0, count);
		ErrorInfo errInfo = send(getMemCmd(region), address, 0, data, count, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		return count;
	}
}
