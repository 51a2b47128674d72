package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

/**
 *  <code>DaqDevice</code> represents a DAQ device. Each <code>DaqDevice</code> has a descriptor,
 *  device information and configuration information.
 */
public abstract class DaqDevice {
	
	/**
	 * Message Tag 
	 */
	private final static String TAG = "UL->" + DaqDevice.class.getSimpleName();
	
	boolean mConnected = false;
	final Context mContext;
	DaqDeviceInfo mInfo;
	DaqDeviceConfig mConfig;
	DaqDeviceDescriptor mDescriptor = null;
	private float mMinimumFirmwareVersion = 0.0f;
	private Ai_Module mAiModule = null;
	private Ao_Module mAoModule = null;
	private Dio_Module mDioModule = null;
	private Cio_Module mCioModule = null;
	private Tmr_Module mTmrModule = null;
	private Event_Module mEventModule = null;
	private double mClockFreq = 0.0;
	
	private int mMemUnlockAddr;
	private int mMemUnlockCode;
	
	/**
	 * Builds a device with no I/O modules; subclasses add them through the set*Module methods.
	 */
	DaqDevice(DaqDeviceDescriptor descriptor, Context context)
	{
		mContext = context;
		// Config and info must exist before setProductId and the module setters, which write into
		// them.
		mConfig = new DaqDeviceConfig(this);
		mInfo = new DaqDeviceInfo(this);
		// A clone is kept, so later changes to the caller's descriptor object do not touch this
		// device's stored one.
		mDescriptor = (DaqDeviceDescriptor) descriptor.clone();
		setProductId(descriptor.productId);
		// Every device gets an event module, so mEventModule is null only after release.
		setEventModule(new Event_Module(this));
		// The unlock entry stays -1 until a subclass sets one.
		mMemUnlockAddr = -1;
		mMemUnlockCode = 0;
	}

	/**
	 * Scans must be stopped while the modules are still set; the modules are cleared afterwards.
	 * The capability flags in mInfo are left as they were.
	 */
	void release()
	{
		terminateScans();
		mAiModule = null;
		mAoModule = null;
		mDioModule = null;
		mCioModule = null;
		mTmrModule = null;
		mEventModule = null;
		mConnected = false;
	}	

	void setMemUnlockAddr(int unlockAddr){
		mMemUnlockAddr = unlockAddr; 
	}
	
	int getMemUnlockAddr(){
		return mMemUnlockAddr;
	}
	
	void setMemUnlockCode(int unlockCode){
		mMemUnlockCode = unlockCode; 
	}
	int getMemUnlockCode(){
		return mMemUnlockCode;
	}
	
	void setMinimumFirmwareVersion(float minVer)
	{
		mMinimumFirmwareVersion = minVer;
	}
	
	float getMinimumFirmwareVersion()
	{
		return mMinimumFirmwareVersion;
	}
	
	protected Ai_Module getAiModule()
	{
		return mAiModule;
	}
	
	protected Ao_Module getAoModule()
	{
		return mAoModule;
	}
	
	protected Dio_Module getDioModule()
	{
		return mDioModule;
	}
	
	/**
	 * This method connects to this device. A DAQ device must be connected before it can be used, and must be disconnected 
	 * after use.
	 * @throws ULException
	 */
	public abstract void connect()  throws ULException ;
	/**
	 * This method connects to this device. A DAQ device must be connected before it can be used, and must be disconnected 
	 * after use.
	 * @param rxPacketSize Receive packet size.
	 * @param rxThreadPriority Receive thread priority.
	 * @throws ULException
	 */
	public abstract void connect(int rxPacketSize, int rxThreadPriority)  throws ULException ;
	/**
	 * This method checks the connection permission for the device
	 * @return true if the connection permission is already granted else return false.
	 */
	public abstract boolean hasConnectionPermission();
	
	
	/**
	 * Gets a string representation of this device
	 * @return A string representation of this device
	 */
	@Override
	public String toString()
	{
		return mDescriptor.toString();
	}
	
	/**
	 * Returns true if this device is connected, false otherwise.
	 * @return True if this device is connected, false otherwise.
	 */
	public boolean isConnected(){
		return mConnected;
	}
	/**
	 *  This method disconnects from the device, stopping any running scans. A DAQ device must be
	 *  connected before it can be used, and must be disconnected after use. 
	 */
	public void disconnect()
	{
		// Unlike release, the modules are kept, so the same object can be connected again.
		terminateScans();
		mConnected = false;
	}
	
	/**
	 *  Gets the AppContext for this device.
	 * @return The application context for this device.
	 */
	Context getAppContext()
	{
		return mContext;
	}
	
	/**
	 * Gets the device descriptor of this device.
	 * @return The DaqDeviceDescriptor object for this device.
	 */
	public DaqDeviceDescriptor getDescriptor()
	{
		return mDescriptor;
	}
	
	/**
	 * Gets the device information of this device.
	 * @return The DaqDeviceInfo object for this device.
	 */
	public DaqDeviceInfo getInfo()
	{
		return mInfo;
	}

	/**
	 * Gets the device configuration of this device. 
	 * @return The DaqDeviceConfig object for this device.
	 */
	public DaqDeviceConfig getConfig()
	{
		return mConfig;
	}

	/**
	 * Returns an AiDevice object, which allows you access the analog input subsystem of
	 * the data acquisition device. If the data acquisition device you are using does not 
	 * support analog input, this method returns null.
	 * @return The AiDevice object for this device, or null if this device does not have 
	 * analog input capability.
	 */
	public AiDevice getAiDev()
	{
		AiDevice aiDev = null;
		if(mAiModule != null)
			aiDev = mAiModule.getDev();
		return aiDev;
	}
	
	/**
	 * Returns an AoDevice object, which allows you access the analog output subsystem of
	 * the data acquisition device. If the data acquisition device you are using does not 
	 * support analog output, this method returns null.
	 * @return The AoDevice object for this device, or null if this device does not have 
	 * analog output capability.
	 */
	public AoDevice getAoDev()
	{
		AoDevice aoDev = null;
		if(mAoModule != null)
			aoDev = mAoModule.getDev();
		return aoDev;
	}
	
	/**
	 * Returns a DioDevice object, which allows you access the digital I/O subsystem of
	 * the data acquisition device. If the data acquisition device you are using does not 
	 * support digital I/O, this method returns null.
	 * @return The DioDevice object for this device, or null if this device does not have 
	 * digital I/O capability.
	 */
	public DioDevice getDioDev()
	{
		DioDevice dioDev = null;
		if(mDioModule != null)
			dioDev = mDioModule.getDev();
		return dioDev;
	}
	
	/**
	 * Returns a CioDevice object, which allows you access the counter subsystem of
	 * the data acquisition device. If the data acquisition device you are using does not 
	 * support a counter, this method returns null.
	 * @return The CioDevice object for this device, or null if this device does not have 
	 * counter capability.
	 */
	public CioDevice getCioDev()
	{
		CioDevice cioDev = null;
		if(mCioModule != null)
			cioDev = mCioModule.getDev();
		return cioDev;
	}
	
	/**
	 * Returns a TmrDevice object, which allows you access the timer subsystem of
	 * the data acquisition device. If the data acquisition device you are using does not 
	 * support a timer, this method returns null.
	 * @return The TmrDevice object for this device, or null if this device does not have 
	 * timer capability.
	 */
	public TmrDevice getTmrDev()
	{
		TmrDevice tmrDev = null;
		if(mTmrModule != null)
			tmrDev = mTmrModule.getDev();
		return tmrDev;
	}

	void initializeIOModules(){
		if(mAiModule != null)
			mAiModule.initialize();
		if(mAoModule != null)
			mAoModule.initialize();
		if(mDioModule != null)
			mDioModule.initialize();
		if(mCioModule != null)
			mCioModule.initialize();
		if(mTmrModule != null)
			mTmrModule.initialize();
	}
	
	void reconfigureIOModules(){
		if(mAiModule != null)
			mAiModule.reconfigure();
		if(mAoModule != null)
			mAoModule.reconfigure();
		if(mDioModule != null)
			mDioModule.reconfigure();
		if(mCioModule != null)
			mCioModule.reconfigure();
		if(mTmrModule != null)
			mTmrModule.reconfigure();
	}
	
	// a scan state of 1 means the scan is running
	void terminateScans()
	{
		// One try covers every stop, so an exception from any stop skips the stops after it. It is
		// printed and not rethrown, so disconnect and release always go on to clear their state.
		try 
		{
			if(mAiModule != null && mAiModule.getScanState() == 1)
				mAiModule.stopBackground();
			if(mAoModule != null && mAoModule.getScanState() == 1)
				mAoModule.stopBackground();
			// Digital I/O keeps separate input and output scans, so each direction is checked and
			// stopped on its own.
			if(mDioModule != null && mDioModule.getScanState(ScanDirection.INPUT) == 1)
				mDioModule.stopBackground(ScanDirection.INPUT);
			if(mDioModule != null && mDioModule.getScanState(ScanDirection.OUTPUT) == 1)
				mDioModule.stopBackground(ScanDirection.OUTPUT);
			if(mCioModule != null && mCioModule.getScanState() == 1)
				mCioModule.stopBackground();
		} catch (ULException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the same modules as terminateScans and is true when any one of them has a running
	 * scan.
	 */
	boolean isScanRunning()
	{
		boolean running = false;
		
		if(mAiModule != null && mAiModule.getScanState() == 1)
			running = true;
		else if(mAoModule != null && mAoModule.getScanState() == 1)
			running = true;
		else if(mDioModule != null && mDioModule.getScanState(ScanDirection.INPUT) == 1)
			running = true;
		else if(mDioModule != null && mDioModule.getScanState(ScanDirection.OUTPUT) == 1)
			running = true;
		else if(mCioModule != null && mCioModule.getScanState() == 1)
			running = true;
		return running;
	}
	
	boolean isScanRunning(FunctionType functionType)
	{
		boolean running = false;
		IO_Module ioModule = null;
		
		switch(functionType)
		{
			case AI:
				ioModule = mAiModule;
				break;
			case AO:
				ioModule = mAoModule;
				break;
			// DI and DO both map to the digital module's undirected scan state. Any other type,
			// counters included, gives false.
			case DI:
			case DO:
				ioModule = mDioModule;
				break;
			default:
				break;
		}
		
		if(ioModule != null  && ioModule.getScanState() == 1)
			running = true;
		
		return running;
	}

	void checkConnection() throws ULException
	{
		// The exception is built with the same context that is checked here, so it may carry a
		// null context.
		if (mContext == null || mConnected == false)
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTCONNECTED);
	}
	
	/**
	 * This method initiates the request of the connection permission for the device.
	 * 
	 * <p>The result of the request is delivered to the callback method
	 * of the {@link DaqDeviceConnectionPermissionListener} listener.
	 * @param daqDevicePermissionListener The necessary callback object
	 * @throws ULException Thrown if the request for the connection permission fails.
	 */
	public void requestConnectionPermission(DaqDeviceConnectionPermissionListener daqDevicePermissionListener) throws ULException
	{
		DaqDeviceConnectionPermission daqDevicePermission = new DaqDeviceConnectionPermission();
		ErrorInfo errInfo = daqDevicePermission.requestPermission(mDescriptor, daqDevicePermissionListener);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
	
	/**
	 * Flashes the device's LED the given number of times.
	 * This base implementation only checks the connection.
	 * @param count The number of times to flash the LED.
	 * @throws ULException
	 */
	public void flashLed(int count) throws ULException
	{
		// Subclasses that can flash an LED override this method. The base version only throws when
		// the device is not connected.
		checkConnection();
	}
	
	static String getDaqDeviceName(Context context, int productId)
	{
		String mccProductName = "";
		// Unknown ids leave the name empty. Several products have two ids that map to the same
		// name.
		switch(productId)
		{
			case DaqDeviceId.USB_1208LS:
				mccProductName = "USB-1208LS";
				break;
			case DaqDeviceId.USB_TEMP:
				mccProductName = "USB-TEMP";
				break;
			case DaqDeviceId.USB_TC:
				mccProductName = "USB-TC";
				break;
			case DaqDeviceId.USB_1208HS:
				mccProductName = "USB-1208HS";
				break;
			case DaqDeviceId.USB_1208HS_2AO:
				mccProductName = "USB-1208HS-2AO";
				break;
			case DaqDeviceId.USB_1208HS_4AO:
				mccProductName = "USB-1208HS-4AO";
				break;
			case DaqDeviceId.USB_1208FS_PLUS:
				mccProductName = "USB-1208FS-PLUS";
				break;
			case DaqDeviceId.USB_1408FS_PLUS:
				mccProductName = "USB-1408FS-PLUS";
				break;
			case DaqDeviceId.USB_1608FS_PLUS:
				mccProductName = "USB-1608FS-PLUS";
				break;
			case DaqDeviceId.USB_7204:
				mccProductName = "USB-7204";
				break;
			case DaqDeviceId.USB_7202:
				mccProductName = "USB-7202";
				break;
			case DaqDeviceId.USB_1608G:
			case DaqDeviceId.USB_1608G_2:
				mccProductName = "USB-1608G";
				break;
			case DaqDeviceId.USB_1608GX:
			case DaqDeviceId.USB_1608GX_2:
				mccProductName = "USB-1608GX";
				break;
			case DaqDeviceId.USB_1608GX_2AO:
			case DaqDeviceId.USB_1608GX_2AO_2:
				mccProductName = "USB-1608GX-2AO";
				break;
			case DaqDeviceId.USB_201:
				mccProductName = "USB-201";
				break;
			case DaqDeviceId.USB_204:
				mccProductName = "USB-204";
				break;
			case DaqDeviceId.USB_2633:
				mccProductName = "USB-2633";
				break;
			case DaqDeviceId.USB_2637:
				mccProductName = "USB-2637";
				break;
			case DaqDeviceId.USB_BTH_1208LS:
				mccProductName = "USB-BTH-1208LS";
				break;
			case DaqDeviceId.BTH_1208LS:
				mccProductName = "BTH-1208LS";
				break;
			case DaqDeviceId.USB_2623:
				mccProductName = "USB-2623";
				break;
			case DaqDeviceId.USB_2627:
				mccProductName = "USB-2627";
				break;
			case DaqDeviceId.USB_2637_MR:
				mccProductName = "USB-2637-MR";
				break;
			case DaqDeviceId.USB_2623_MR:
				mccProductName = "USB-2623-MR";
				break;
			case DaqDeviceId.USB_2627_MR:
				mccProductName = "USB-2627-MR";
				break;
			case DaqDeviceId.USB_2633_MR:
				mccProductName = "USB-2633-MR";
				break;
			case DaqDeviceId.USB_101:
				mccProductName = "USB-101";
				break;
			case DaqDeviceId.USB_202:
				mccProductName = "USB-202";
				break;
			case DaqDeviceId.USB_205:
				mccProductName = "USB-205";
				break;
			case DaqDeviceId.E_1608:
				mccProductName = "E-1608";
				break;
			case DaqDeviceId.USB_DIO32HS:
				mccProductName = "USB-DIO32HS";
				break;
			default:
				break;
		}
		return getDeviceNameFromResource(context, mccProductName);
	}
	
	/**
	 * Looks up a localized name in the string resources and falls back to the given name when the
	 * lookup gives no positive id.
	 */
	static String getDeviceNameFromResource(Context context, String deviceName)
	{
		String deviceProductName = deviceName;
		// Android resource names cannot contain '-', so "USB-1208LS" is looked up as "USB_1208LS".
		String stringID = deviceName.replace('-', '_');
		int id = Utility.getResourseIdByName(context, "string", stringID);
		if(id > 0)
			deviceProductName = context.getString(id);
		return deviceProductName;
	}
	
	/**
	 * Device payloads are little-endian. The buffer starts at position 0 with its limit at
	 * bufferSize.
	 */
	static ByteBuffer createByteBuffer(int bufferSize)
	{
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
    	buffer.order(ByteOrder.LITTLE_ENDIAN);
    	return buffer;
	}
	
	void setClockFreq(double freq){
		mClockFreq = freq;
	}
	
	double getClockFreq(){
		return mClockFreq;
	}
	

	/**
	 * Setting any module also marks the matching capability in mInfo as present, even when the
	 * module passed is null. These setters never clear the flag.
	 */
	void setAiModule(Ai_Module module)
	{
		mAiModule = module;
		hasAiDev(true);
	}
	
	void setAoModule(Ao_Module module)
	{
		mAoModule = module;
		hasAoDev(true);
	}

	void setDioModule(Dio_Module module)
	{
		mDioModule = module;
		hasDioDev(true);
	}

	void setCioModule(Cio_Module module)
	{
		mCioModule = module;
		hasCioDev(true);
	}

	void setTmrModule(Tmr_Module module)
	{
		mTmrModule = module;
		hasTmrDev(true);
	}

	void setEventModule(Event_Module module)
	{
		this.mEventModule = module;
	}

	Event_Module getEventModule()
	{
		return mEventModule;
	}
	
	/**
	 * Enables the specified events, and programs the event callback method. 
	 * 
	 * @param eventTypes  The set of events to enable.
	 * @param eventParameter              The event value parameter; the 
	 *                                            meaning of this parameter is unique to the 
	 *                                            type of event.
	 * @param  eventListener             An object that implements the DaqEventListener
	 *                                            interface.
	 *  
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.BADDEVICETYPE - this device does not support events.
	 *      <p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 */ 
	public void enableEvent(EnumSet<DaqEventType> eventTypes, Object eventParameter, DaqEventListener eventListener) throws ULException
	{
		// The support check comes before the connection check, so a device without events reports
		// BADDEVICETYPE even when it is disconnected.
		if(mEventModule == null)
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
		try{
			checkConnection();
			mEventModule.enableEvent(eventTypes, eventParameter, eventListener);
		}
		catch(ULException e)
		{
			// Resets the stack trace to this rethrow point before the exception is passed on.
			e.fillInStackTrace();
			throw e;
		}
	}
	
	/**
	 * Disables one or more events.
	 * @param  eventTypes The set of events to disable.
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.BADDEVICETYPE - this device does not support events.
	 *      <p>ErrorInfo.DEVNOTCONNECTED - this device is not connected.
	 */
	public void disableEvent(EnumSet<DaqEventType> eventTypes) throws ULException 
	{
		// Same order as in enableEvent: the support check comes first, then the connection check.
		if(mEventModule == null)
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
		try{
			checkConnection();
			mEventModule.disableEvent(eventTypes);
		}
		catch(ULException e)
		{
			e.fillInStackTrace();
			throw e;
		}
	}
	
	/**
	 * Devices with memory override these methods; the base reports BADDEVICETYPE.
	 */
	protected int memRead(MemoryType type, MemoryRegion region, int address, ByteBuffer buffer, int count) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	protected int memWrite(MemoryType type, MemoryRegion region, int address, ByteBuffer buffer, int count) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Reads from the user area (region MemoryRegion.USER) of EEPROM, starting at the given address, and with count elements.
	 * @param region The memory to read.
	 * @param address The address to begin reading from
	 * @param data The output data to read
	 * @param count The number of data items to read
	 * @return number of elements read
	 * @throws ULException Thrown upon a failure.
	 */
	public int memRead(MemoryRegion region, int address, ByteBuffer data, int count) throws ULException
	{
		check_MemRW_Args(region, address, data, count);
		// The region argument is only used for validation; the device call always targets the
		// EEPROM USER region.
		return memRead(MemoryType.EEPROM, MemoryRegion.USER, address, data, count);
	}

	/**
	 * Writes to the user area (region MemoryRegion.USER) of EEPROM, starting at the given address, and with count elements.
	 * @param region The memory to write.
	 * @param address The address to begin writing to.
	 * @param data The input data to write
	 * @param count The number of data items to write
	 * @return The number of elements written
	 * @throws ULException Thrown upon a failure.
	 */
	public int memWrite(MemoryRegion region, int address, ByteBuffer data, int count) throws ULException
	{
		check_MemRW_Args(region, address, data, count);
		// Writes need the region to be WRITE or READ_WRITE, checked after the argument checks.
		// Reads have no such access check.
		MemRegionInfo memRegInfo = getInfo().getMemInfo().getMemRegionInfo(region);
		if (memRegInfo.mAccessType != MemAccessType.WRITE
				&& memRegInfo.mAccessType != MemAccessType.READ_WRITE)
			throw new ULException(getAppContext(), ErrorInfo.MEMACCESSDENIED);
		// The device call always goes to the EEPROM USER region, whatever region was validated
		// above.
		return memWrite(MemoryType.EEPROM, MemoryRegion.USER, address, data, count);
	}

	/**
	 * An address equal to the memory unlock entry skips every region, range and count check below,
	 * so subclasses can reach that entry outside the caller's region.
	 */
	void check_MemRW_Args(MemoryRegion region, int address, ByteBuffer data, int count) throws ULException
	{
		ULLog.d(TAG, "checking memory");
		
		if (address == getMemUnlockAddr()) {
			return;
		}
		
		if (!getInfo().getMemInfo().getMemRegions().contains(region))
		{
			ULLog.d(TAG, "Memory check failed !!!!!!!!!!!!!!!!");
			throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
		}

		MemRegionInfo memRegInfo = getInfo().getMemInfo().getMemRegionInfo(region);
		long startAddress = memRegInfo.mAddress;
		// The end is inclusive. For a region at 256 with size 256, the end is 511: address 496
		// with count 16 ends at 511 and passes, while count 17 ends at 512 and gives BADCOUNT.
		long endAddress = memRegInfo.mAddress + memRegInfo.mSize - 1;
		if (address < startAddress || address > endAddress)
		{
			ULLog.d(TAG, "Memory check failed !!!!!!!!!!!!!!!!");
			throw new ULException(getAppContext(), ErrorInfo.BADMEMADDRESS);
		}
		// The start is already known to be in range here, so this only limits how far the run
		// extends. A count of zero or less always passes.
		if (address + count - 1 > endAddress)
		{
			ULLog.d(TAG, "Memory check failed !!!!!!!!!!!!!!!!");
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}
		ULLog.d(TAG, "Memory check passed");
	}

	/**
	 * Maps a range to a span and a lower bound. For example, -10 to 10 V gives a scale of 20 and
	 * an offset of -10.
	 */
	EUScale getEUScaling(Range range)
	{
		double scale = 0.0;
		double offset = 0.0;

		scale = range.getMaxValue() - range.getMinValue();
		offset = range.getMinValue();

		EUScale euScale = new EUScale();
		euScale.offset = offset;
		euScale.scale = scale;

		return euScale;
	}

	/**
	 * The event module must still be set, so this must not be called after release.
	 */
	void setSupportedEventTypes(EnumSet<DaqEventType> supportedTypes)
	{
		mEventModule.setSupportedEvents(supportedTypes);
	}

	private void setProductId(int productId){
		mInfo.setProductId(productId);
	}
	
	int getProductId(){
		return mInfo.getProductId();
	}
	
	private void hasAiDev(boolean hasAiDev){
		mInfo.hasAiDev(hasAiDev);
	}
	
	private void hasAoDev(boolean hasAoDev){
		mInfo.hasAoDev(hasAoDev);
	}
	
	private void hasDioDev(boolean hasDioDev){
		mInfo.hasDioDev(hasDioDev);
	}
	
	private void hasCioDev(boolean hasCioDev){
		mInfo.hasCioDev(hasCioDev);
	}
	
	private void hasTmrDev(boolean hasTmrDev){
		mInfo.hasTmrDev(hasTmrDev);
	}
	
	boolean hasAiDev(){
		return mInfo.hasAiDev();
	}
	
	boolean hasAoDev(){
		return mInfo.hasAoDev();
	}
	
	boolean hasDioDev(){
		return mInfo.hasDioDev();
	}
	
	boolean hasCioDev(){
		return mInfo.hasCioDev();
	}
	
	boolean hasTmrDev(){
		return mInfo.hasTmrDev();
	}
	
	void addMemRegion(MemoryRegion region, long address, long size, MemAccessType accessType){
		mInfo.getMemInfo().addMemRegion(region, address, size, accessType);
	}
	
	void setSerialNumber(String serialNumber){
		mConfig.setSerialNumber(serialNumber);
	}
	
	String getSerialNumber(){
		return mConfig.getSerialNumber();
	}
	
	void setFirmwareVersion(FirmwareModule module, float firmwareVersion){
		mConfig.setFirmwareVersion(module, firmwareVersion);
	}
	
	float getFirmwareVersion(FirmwareModule module){
		return mConfig.getFirmwareVersion(module);
	}
	
	void setFpgaVersion(float fpgaVersion){
		mConfig.setFpgaVersion(fpgaVersion);
	}
	
	float getFpgaVersion(){
		return mConfig.getFpgaVersion();
	}

	/**
	 * This and the hooks that follow report BADDEVICETYPE unless a subclass supports the feature
	 * and overrides them.
	 */
	void enableAutoShutdown(AutoShutdownCriteria criteria, int delay) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void disableAutoShutdown(AutoShutdownCriteria criteria) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	boolean isAutoShutdownEnabled(AutoShutdownCriteria criteria) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	int getAutoShutdownDelay(AutoShutdownCriteria criteria) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void disableCharging(ChargingCriteria criteria) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void enableCharging(ChargingCriteria criteria) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	boolean isChargingEnabled(ChargingCriteria criteria) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	double readBatteryVoltage() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void setPairingCode(String pairingCode) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	String getPairingCode() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getAddress() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	InterfaceAddress getInterfaceAddress() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void setConnectionCode(int code) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	/**
	 * Gets the connection code
	 * @return The connection code
	 * @throws ULException Thrown with any of the following errors:
	 * 		<p>ErrorInfo.BADDEVICETYPE - this device does not support getting the connection code.
	 */
	int getConnectionCode() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	/**
	 * Gets the device's IO (read/write) timeout.
	 * @return The IO timeout
	 * @throws ULException
	 */
	int getIoTimeout() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	/**
	 * Sets the device's IO (read/write) timeout.
	 * @param  ioTimeout IO timeout.
	 * @throws ULException
	 */
	void setIoTimeout(int ioTimeout) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	/**
	 * Gets the device's connection timeout.
	 * @return The connection timeout
	 * @throws ULException
	 */
	int getConnectionTimeout() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	IPAddressSetting getIPAddressSetting() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void setDefaultIPAddress(InetAddress address) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	InetAddress getDefaultIPAddress() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void setDefaultSubnetMask(InetAddress address) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	InetAddress getDefaultSubnetMask() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	void setDefaultGatewayAddress(InetAddress address) throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	InetAddress getDefaultGatewayAddress() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	InetAddress getGatewayAddress() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}
	
	InetAddress getSubnetMask() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

}
