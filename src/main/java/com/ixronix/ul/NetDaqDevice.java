/*
 * Drives a data-acquisition device reached over Ethernet: it finds devices by UDP discovery, opens
 * a UDP socket and a TCP command socket to one of them, and sends memory, network-setting and
 * status requests over those sockets. Discovery results live in two static lists shared by every
 * instance, and connectToDevice looks the device's MAC address up in them to learn its addresses
 * and port. A connect call must finish before other requests, because tcpQuery refuses to send
 * while mConnected is false. Settings such as the connection code and default addresses live in
 * the device's SETTINGS memory region and move in chunks through memRead and memWrite, which both
 * go through tcpQuery.
 */
package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adds the Ethernet transport to DaqDevice; the constructor pulls any cached discovery record for
 * the descriptor's uniqueId, so the address getters can work before connect.
 */
class NetDaqDevice extends DaqDevice {
    
	private static final String TAG = "UL->" + NetDaqDevice.class.getSimpleName();
	
    /**
     * Default value of mIoTimeout, the timeout tcpQuery hands to every TCP command query.
     */
    private static final int DEFAULT_IO_TO          	= 10000;
    
    /**
     * DISCOVERY_CMD and CONNECTION_CMD are sent only over the UDP socket, while the CMD_ codes
     * below go through tcpQuery on the TCP command socket, so equal byte values in the two groups
     * are used on separate sockets.
     */
    private static final byte DISCOVERY_CMD             = 0x44;     
    private static final byte CONNECTION_CMD            = 0x43;     
    private static final byte CMD_AINSTOP              	= 0x13;     
    private static final byte CMD_BLINKLED              = 0x50;     
    private static final byte CMD_RESET              	= 0x51;     
    private static final byte CMD_STATUS              	= 0x52;     
    
    /**
     * Port given to discovery by getNetDeviceInfoList; a device found there later gets a TCP
     * command port equal to its discovery port and a data port one higher.
     */
    private static final int DISCOVERY_PORT             = 54211;
    
    private static final byte CMD_CAL_MEM_R             = 0x40;     
    private static final byte CMD_USER_MEM_R            = 0x42;     
    private static final byte CMD_USER_MEM_W            = 0x43;     
    private static final byte CMD_SETTINGS_MEM_R        = 0x44;     
    private static final byte CMD_SETTINGS_MEM_W        = 0x45;     
    private static final byte CMD_NET_CFG               = 0x54;     
    
    /**
     * Compared with byte 1 of the UDP connection reply in isDevSocketConnected; sendConnectionCode
     * maps the same reply value to NETDEVINUSE.
     */
    private static final int STATUS_INUSE   			= 0x0003;
    /**
     * Bit mask tested against the 16-bit value from readStatus by isDataSocketReady and
     * isDataSocketConnected.
     */
    static final int STATUS_DATA_SOCKET_CONNECTED   			= 0x0001;
    
    static final int DEFAULT_CONNECTION_CODE	= 0;
    /**
     * Default connection timeout, and also the fixed timeout for the UDP queries in
     * isDevSocketConnected and getMacAddress, whatever timeout connect was given.
     */
    static final int DEFAULT_CONNECTION_TO    	= 3000;
    
    /**
     * Byte offsets in SETTINGS memory: a 2-byte address mode at 0, then a 4-byte default IP,
     * subnet mask and gateway at 2, 6 and 10, and the 4-byte connection code at 18.
     */
    private static final byte IPADDR_SETTING_ADDR     	= 0;
    private static final byte DEFAULT_IP_ADDR      		= 2;
    private static final byte DEFAULT_SUBNET_MASK_ADDR	= 6;
    private static final byte DEFAULT_GATEWAY_ADDR 		= 10;
    private static final byte CONNECTION_CODE_ADDR    	= 18;

    /**
     * Static caches shared by all instances: the auto list is replaced on each
     * getNetDeviceInfoList call, while the manual list is created on the first getNetDeviceInfo
     * answer and afterwards only gains records or loses duplicate MACs.
     */
    private static ArrayList<NetDiscoveryInfo> mNetAutoDiscoveryInfo = null;
    private static ArrayList<NetDiscoveryInfo> mNetManualDiscoveryInfo = null;
    
    private NetUdpSocket 			mUdpSocket;
    private NetTcpCmdSocket       	mTcpCmdSocket;
    
    private int	mConnectionCode;
    private int	mConnectionTimeout;
    private int mIoTimeout;
    
    private int mUdpPort;
    private int mTcpCmdPort;
    private int mTcpDataInPort;
    /**
     * Discovery record of this device. It is set in the constructor from the static caches and
     * replaced on each successful connectToDevice; while it is null, getAddress and
     * getInterfaceAddress throw INVALIDNETINFO.
     */
    private NetDiscoveryInfo mDiscoveryInfo;
    
    /**
     * CAL-region address of the serial number read by readSerialNumber; it stays 0 until
     * setSerialNumAddr is called.
     */
    private int mSerialNumAddr = 0;
    
    NetDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
    	
        super(daqDeviceDescriptor, context);
        
        mConnectionCode = DEFAULT_CONNECTION_CODE;
        mConnectionTimeout = DEFAULT_CONNECTION_TO;
        
        mUdpSocket = null;
        mTcpCmdSocket = null;
        
        mIoTimeout = DEFAULT_IO_TO;
        
        // May be null if no discovery has yet returned this MAC; connectToDevice repeats the
        // lookup.
        mDiscoveryInfo = getDiscoveryInfo(daqDeviceDescriptor.uniqueId);
    }
    
    @Override
    public boolean hasConnectionPermission() {
    	return true;
    }
    
    
    /**
     * 
     * <p>
     * This sub establishes a connection with this device
     * 
     * @throws ULException
     * if a connection error occurs
     * <p>	
     */
    @Override
    public synchronized void connect() throws ULException {
    	
    	// Each plain connect goes back to the default code and timeout, so values from an earlier
    	// connect(code, timeout) call do not carry over.
    	mConnectionCode = DEFAULT_CONNECTION_CODE;
	    mConnectionTimeout = DEFAULT_CONNECTION_TO;
    	
    	connectToDevice(mDescriptor);
		// The flag must be set before readSerialNumber, whose memRead requests go through
		// tcpQuery, and tcpQuery returns DEVNOTCONNECTED while the flag is false.
		mConnected = true;
		
		initializeIOModules();
		
	    String serialNum = readSerialNumber();
	    setSerialNumber(serialNum);
    }
    
    /**
     * 
     * <p>
     * This sub establishes a connection with this device
     * <p>
     * @param connectionCode
     * Code for verifying the connection validity. <dt> Valid range:
	 * 0x00000000 to 0x3B9AC9FF
     * @param connectionTimeout
     * Timeout value in milliseconds to specify how long you want to wait for the connection to be established.
	 * The minimum value is 250. Values lower than 250 are automatically adjusted to 250.<dt>
     * 
     * @throws ULException
     * if a connection error occurs
     */
    @Override
    public synchronized void connect( int connectionCode, int connectionTimeout) throws ULException {
    	
    	mConnectionCode = connectionCode;
    	
    	// Clamps short timeouts: 100 becomes 250, while 3000 is kept. The connection code is
    	// stored here without a range check.
    	if( connectionTimeout < 250)
    		connectionTimeout = 250;
    	mConnectionTimeout = connectionTimeout;
    	
    	connectToDevice(mDescriptor);
		mConnected = true;
		
		initializeIOModules();
		
	    String serialNum = readSerialNumber();
	    setSerialNumber(serialNum);
    }
    
    /**
     * 
     * <p>
     * This sub disconnects from the the device and puts it in the non-connected state.
     */
    @Override
    public synchronized void disconnect() {
    	ULLog.d(TAG,"disconnect<-----");
    	// The base class is disconnected first, then both sockets are released and their
    	// references dropped.
    	super.disconnect();
    	releaseSockets();
    	ULLog.d(TAG,"disconnect----->");
    }
    
    @Override
    synchronized void release() {
    	super.release();
    	releaseSockets();
    }
    
	/**
	 * Releases both sockets and nulls the references, so isCmdSocketConnected returns false
	 * afterwards and a later connect builds new sockets.
	 */
	void releaseSockets() {
			if(mUdpSocket != null) {
				mUdpSocket.release();
			}
			
			mUdpSocket = null;
			
			if(mTcpCmdSocket != null) {
				mTcpCmdSocket.release();
			}
			
			mTcpCmdSocket = null;
	}

	/**
	 * Unlike releaseSockets, this keeps the reference, so isCmdSocketConnected still asks the
	 * released socket object for its state.
	 */
	void closeTcpCmdSocket() {
		if(mTcpCmdSocket != null) 
			mTcpCmdSocket.release();
	}
	
	NetDiscoveryInfo getDiscoveryInfo() {
		return mDiscoveryInfo;
	}
	
	/**
	 * Set in connectToDevice as the command port plus one; it is 0 before any connect.
	 */
	int getDataInPort() {
		return mTcpDataInPort;
	}
	
	@Override
	int getIoTimeout() throws ULException {
		return mIoTimeout;
	}
	
	@Override
	void setIoTimeout(int timeout) throws ULException {
		// Zero and negative timeouts are rejected with BADARG; any positive value is accepted.
		if(timeout <= 0) 
			throw new ULException(getAppContext(),ErrorInfo.BADARG);
		mIoTimeout = timeout;
	}
	
	@Override
	int getConnectionTimeout() throws ULException {
		return mConnectionTimeout;
	}
	
	boolean isCmdSocketConnected() {
		if(mTcpCmdSocket != null) 
			return mTcpCmdSocket.isConnected();
		
		return false;
	}
	
	void setSerialNumAddr(int addr) {
		mSerialNumAddr = addr;
	}
	
	int getSerialNumAddr() {
		return mSerialNumAddr;
	}
	
	/**
	 * 
	 * @param cmd
	 * 		      command
	 * @param sendDataBuf
     * 		      byte array containing write data
	 * @param receiveDataBuf
     * 		      byte array containing read data
     * @param status
     *		      queried status
	 * @return
	 * 		Error info
	 */
	ErrorInfo tcpQuery(byte cmd, ByteBuffer sendDataBuf, ByteBuffer receiveDataBuf, LongRef status) {
		
		ULLog.d(TAG,"tcpQuery<-----");
		
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		// Without a connection the query is not attempted and mTcpCmdSocket is not touched.
		if(!mConnected)
			return ErrorInfo.DEVNOTCONNECTED;
		
		// Each query uses the current mIoTimeout; callers pass null send or receive buffers for
		// commands that carry no parameters or return no data.
		errInfo = mTcpCmdSocket.query(cmd, sendDataBuf, receiveDataBuf, status, mIoTimeout);
		
		ULLog.d(TAG,"tcpQuery----->");
		return errInfo;
	}
	
    
    @Override
    public void flashLed(int flashCount)
            throws ULException
    {
        // The base class is called first. The count is then sent as one byte, so only its low 8
        // bits reach the device; for example, 300 arrives as 44.
        super.flashLed(flashCount);
    	ByteBuffer param = createByteBuffer(1);
    	param.put((byte)flashCount);
    	
        ErrorInfo errInfo = tcpQuery(CMD_BLINKLED, param, null, null);
    	
        if(errInfo != ErrorInfo.NOERROR)
        	throw new ULException(getAppContext(),errInfo);
    }
    
    public static ArrayList<DaqDeviceDescriptor> getNetDeviceInfoList(Context context) {
		
		ArrayList<DaqDeviceDescriptor> netDevDescriptorList = new ArrayList<DaqDeviceDescriptor>();
		
		NetDiscovery netDiscovery = new NetDiscovery(context);
		ArrayList<NetDiscoveryInfo> netDeviceList = netDiscovery.discoverDevices(DISCOVERY_PORT);
		
		Iterator<NetDiscoveryInfo> netDeviceIterator = netDeviceList.iterator();
		// The auto cache is replaced on every call, so devices from an earlier scan that do not
		// answer this time drop out of it.
		mNetAutoDiscoveryInfo = new ArrayList<NetDiscoveryInfo>();
		
		while(netDeviceIterator.hasNext()) {
			NetDiscoveryInfo netDiscoveryInfo = netDeviceIterator.next();
			// Unsupported products are skipped entirely: no descriptor is returned and nothing is
			// cached for them.
			if(DaqDeviceManager.isDeviceSupported(netDiscoveryInfo.productId)) {
				// A MAC found here is removed from the manual cache, so a stale manual record for
				// it cannot be picked up later.
				removeFromDiscoveryList(mNetManualDiscoveryInfo, netDiscoveryInfo.macAddr);
				netDevDescriptorList.add(new DaqDeviceDescriptor(
						netDiscoveryInfo.productId, 
						DaqDevice.getDaqDeviceName(context, netDiscoveryInfo.productId),
						DaqDeviceInterface.ETHERNET, 
						netDiscoveryInfo.netBiosName, 
						netDiscoveryInfo.macAddr, 
						false));
				
				mNetAutoDiscoveryInfo.add(netDiscoveryInfo);
			}
		}
		
		return netDevDescriptorList;
	}

	public static DaqDeviceDescriptor getNetDeviceInfo(Context context, NetInterfaceType netInterfaceType, String host, int port, int timeout) throws ULException {
			
		DaqDeviceDescriptor netDevDescriptor = null;
		
		NetDiscovery netDiscovery = new NetDiscovery(context);
		// A null interface type skips the availability check and is passed to discoverDevice as it
		// is.
		if((netInterfaceType != null) && !netDiscovery.isInterfaceAvailable(netInterfaceType))
			throw new ULException(context, ErrorInfo.INVALIDNETIFC);
		
		// Ports outside 0 to 65535 are rejected before any name lookup; 0 itself is accepted.
		if((port < 0) || (port > 65535))
			throw new ULException(context, ErrorInfo.INVALIDNETPORT);
		
		// Host resolution runs on a helper thread; a null result means the name could not be
		// resolved.
		InetAddress inetAddr = NetDaqDevice.getInetAddress(host);
		if(inetAddr == null) {
			throw new ULException(context, ErrorInfo.INVALIDNETHOST);
		}
			
		NetDiscoveryInfo netDiscoveryInfo = netDiscovery.discoverDevice(netInterfaceType, inetAddr, port, timeout);
		// If nothing answers, the method returns null instead of throwing.
		if(netDiscoveryInfo != null) {
			// The manual cache is created on the first answer, even when the product turns out to
			// be unsupported.
			if(mNetManualDiscoveryInfo == null) 
				mNetManualDiscoveryInfo = new ArrayList<NetDiscoveryInfo>();
			
			if(DaqDeviceManager.isDeviceSupported(netDiscoveryInfo.productId)) {
				netDevDescriptor = new DaqDeviceDescriptor(
						netDiscoveryInfo.productId, 
						DaqDevice.getDaqDeviceName(context, netDiscoveryInfo.productId),
						DaqDeviceInterface.ETHERNET, 
						netDiscoveryInfo.netBiosName, 
						netDiscoveryInfo.macAddr, 
						false);
				
				// The MAC is removed from both caches before the new record is added, so a
				// repeated manual discovery replaces the earlier record instead of adding a second
				// one.
				removeFromDiscoveryList(mNetAutoDiscoveryInfo, netDiscoveryInfo.macAddr);
				removeFromDiscoveryList(mNetManualDiscoveryInfo, netDiscoveryInfo.macAddr);
				mNetManualDiscoveryInfo.add(netDiscoveryInfo);
			}
		}
			
		return netDevDescriptor;
	}
	
	public void connectToDevice(DaqDeviceDescriptor daqDeviceDescriptor) throws ULException {

		if((daqDeviceDescriptor == null) || (daqDeviceDescriptor.devInterface != DaqDeviceInterface.ETHERNET)) {
			if(daqDeviceDescriptor.devInterface != DaqDeviceInterface.ETHERNET)
				ULLog.d(TAG,"### Invalid interface!!!! "+daqDeviceDescriptor.devInterface.toString());
		}
		else {
			
			// The newest cached record for the descriptor's MAC is preferred; the record held
			// since construction or since the last connect is the fallback.
			NetDiscoveryInfo discoveryInfo = getDiscoveryInfo(daqDeviceDescriptor.uniqueId);
			
			if(discoveryInfo == null) discoveryInfo = mDiscoveryInfo;
			
			if(discoveryInfo == null) {
				ULLog.d(TAG,"Discovery info for the specified device not found!!!!");
				throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
			}
			
			NetDiscovery netDiscovery = new NetDiscovery(getAppContext());
			// The network interface the device was found on must still be available; otherwise the
			// descriptor is rejected with INVALIDNETDEVDESC.
			if(!netDiscovery.isInterfaceAvailable(discoveryInfo.ifcType))
				throw new ULException(getAppContext(), ErrorInfo.INVALIDNETDEVDESC);
			
			// stablish UDP socket connection
			mUdpPort = discoveryInfo.discoveryPort;
			
			// stablish TCP socket connection
			mTcpCmdPort = mUdpPort;
			// The command port equals the discovery port and the data port is the next one; for
			// example, discovery on 54211 gives command port 54211 and data port 54212.
			mTcpDataInPort = mTcpCmdPort + 1;

			
			// getMacAddress, isDevSocketConnected and sendConnectionCode all use this UDP socket.
			mUdpSocket = new NetUdpSocket(discoveryInfo.ifcAddr, discoveryInfo.ipAddr, mUdpPort);
			
			if (!mUdpSocket.isConnected()){
				ULLog.d(TAG, "Unable to stablish UDP socket connection!!!!");
				throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);				
			}
			
			// The command socket gets this device and the connection timeout. Any connection error
			// it records is read before releaseSockets drops the reference.
			mTcpCmdSocket = new NetTcpCmdSocket( this, discoveryInfo.ifcAddr, discoveryInfo.ipAddr, mTcpCmdPort, mConnectionTimeout);
			
			
			if(!mTcpCmdSocket.isConnected()) {
				ErrorInfo connectionError = mTcpCmdSocket.getConnectionError();
				releaseSockets();
				ULLog.d(TAG,"Unable to stablish TCP socket connection!!!!");
				throw new ULException(getAppContext(), connectionError);
			}

			// The MAC reported over UDP must match the uniqueId in this device's own descriptor,
			// so a different device answering at the cached address is refused.
			if(!isValidDevice(mDescriptor.uniqueId)) {
				releaseSockets();
				ULLog.d(TAG,"Not the same device, MAC address does not match!!!!");
				throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
			}
			
			// connected
			mDiscoveryInfo = discoveryInfo;
			setFirmwareVersion(FirmwareModule.MAIN, mDiscoveryInfo.fwVer);
		}
    }
	
	ErrorInfo sendConnectionCode() {
		// The request is CONNECTION_CMD followed by the 4-byte connection code, 5 bytes in all;
		// the second byte of the 2-byte reply carries the outcome.
		ByteBuffer sendBuf = createByteBuffer(5);
		sendBuf.put(CONNECTION_CMD);
		sendBuf.putInt(mConnectionCode);
		ByteBuffer receiveBuf= createByteBuffer(2);
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, mConnectionTimeout);
		
    	if(errInfo == ErrorInfo.NOERROR) {
    		// Reply byte 1 values 1, 2 and 3 become the matching errors, and any other value keeps
    		// NOERROR. A failed UDP query returns its own error unchanged.
    		switch (receiveBuf.array()[1]) {
			case 1:
				errInfo = ErrorInfo.INVALIDCONNECTIONCODE;
				break;
			case 2:
				errInfo = ErrorInfo.CONNECTIONCODEIGNORED;
				break;
			case 3:
				errInfo = ErrorInfo.NETDEVINUSE;
				break;
			default:
				break;
			}
    	}
		
		return errInfo;
	}
	
    boolean isDevSocketConnected() {
    	
    	ULLog.d(TAG,"###isDevSocketConnected<-----");
    	
		ByteBuffer sendBuf = createByteBuffer(5);
		sendBuf.put(CONNECTION_CMD);
		sendBuf.putInt(mConnectionCode);
		boolean connected = false;
		ByteBuffer receiveBuf= createByteBuffer(2);
		// Unlike sendConnectionCode, this query uses the default timeout rather than the one given
		// to connect.
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, DEFAULT_CONNECTION_TO);
		
    	if(errInfo == ErrorInfo.NOERROR) {
    		// Only the in-use value counts as connected; a failed query or any other reply gives
    		// false.
    		if(receiveBuf.array()[1] == STATUS_INUSE)
    			connected = true;
    	}
    	
    	ULLog.d(TAG,"###isDevSocketConnected----->");
    	
    	return connected;
    }
	
	String getMacAddress() {
		
		ULLog.d(TAG,"getMacAddress<-----");
		
		String macAddr = "";
		
		ByteBuffer sendBuf = createByteBuffer(1);
		sendBuf.put(DISCOVERY_CMD);
		
		// Receive buffer for the discovery reply, of which only bytes 1 to 6 are read.
		ByteBuffer receiveBuf = createByteBuffer(512);
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, DEFAULT_CONNECTION_TO);
		
    	if(errInfo == ErrorInfo.NOERROR) {
    		int i; 
    		StringBuilder strBuilder = new StringBuilder();
    		// Bytes 1 to 6 are read by absolute index and formatted as two upper-case hex digits
    		// each, with colons between. %X treats a negative byte as unsigned, so -85 prints AB,
    		// giving a string such as 0A:1B:2C:3D:4E:AB.
    		for(i = 1; i <= 6;i++) {
    			strBuilder.append(String.format("%02X%s",receiveBuf.get(i), (i <  6 ? ":" : "")));
    		}
    		macAddr = strBuilder.toString();
    	}
    	
    	ULLog.d(TAG,"getMacAddress----->");
		// Returns an empty string when the UDP query fails.
		return macAddr;
	}
	
	boolean isValidDevice(String macAddr) {
		boolean validDev = false;
		String devMacAddr = getMacAddress();
		
		// The comparison ignores case, so a descriptor MAC written in lower case still matches the
		// upper-case string from getMacAddress; macAddr must not be null.
		if(macAddr.equalsIgnoreCase(devMacAddr)) validDev = true;

		return validDev;
}

	void flushCmdSocket() {
		ULLog.d(TAG,"flushCmdSocket<-----");
		
		ByteBuffer buffer = DaqDevice.createByteBuffer(1);
		buffer.put((byte)0);
		
		// Sends one zero byte straight on the command socket, bypassing tcpQuery and its
		// connection check, so mTcpCmdSocket must be non-null.
		mTcpCmdSocket.sendData(buffer);

		ULLog.d(TAG,"flushCmdSocket----->");
	}
    
	/**
	 * Searches the auto cache first and the manual cache only when the auto cache has no match.
	 * The MAC comparison here is case-sensitive, unlike isValidDevice, and null is returned when
	 * neither list holds the MAC.
	 */
	NetDiscoveryInfo getDiscoveryInfo(String mac) {
		
		NetDiscoveryInfo discoveryInfo = null;
		
		if(mNetAutoDiscoveryInfo != null) {
			Iterator<NetDiscoveryInfo> netDeviceIterator = mNetAutoDiscoveryInfo.iterator();
			while(netDeviceIterator.hasNext()) {
				NetDiscoveryInfo netDiscoveryInfo = netDeviceIterator.next();
				if(netDiscoveryInfo.macAddr.equals(mac)) {
					discoveryInfo = netDiscoveryInfo;
					break;
				}
			}
		}
		
		if((discoveryInfo == null) && (mNetManualDiscoveryInfo != null)) {
			Iterator<NetDiscoveryInfo> netDeviceIterator = mNetManualDiscoveryInfo.iterator();
			while(netDeviceIterator.hasNext()) {
				NetDiscoveryInfo netDiscoveryInfo = netDeviceIterator.next();
				if(netDiscoveryInfo.macAddr.equals(mac)) {
					discoveryInfo = netDiscoveryInfo;
					break;
				}
			}
		}
		
		return discoveryInfo;
	}

	int readStatus() {
		
		ULLog.d(TAG,"readStatus<-----");
		
		int status = 0;
		
		ByteBuffer statusBuf = DaqDevice.createByteBuffer(2);
		// Sends CMD_STATUS with no parameters and expects a 2-byte reply.
		ErrorInfo errInfo = tcpQuery(CMD_STATUS, null, statusBuf, null);
		if (errInfo == ErrorInfo.NOERROR) {
			statusBuf.rewind();
			// Masking with 0xffff reads the value as unsigned, 0 to 65535, which leaves -1 free to
			// mark a failed query; a reply read as short -1 becomes 65535.
			status = statusBuf.getShort() & 0xffff;
		}
		else {
			status = -1;
			ULLog.d(TAG,"#### reading status failed!");
		}
		
		ULLog.d(TAG, "Status: " + Integer.toString(status));
		
		ULLog.d(TAG,"readStatus----->");
		return status;
	}
	
	boolean isDataSocketReady() {
		ULLog.d(TAG,"isDataSocketReady<-----");
		
		int status = 0;
		boolean ready = false;
		// Polls up to 11 times with no delay between reads: retryNum reaches 11 on the last read,
		// when retryNum <= retryCount turns false. A failed read (-1) stops the loop at once.
		int retryCount = 10;
		int retryNum = 0;
		do {
			retryNum++;
			status = readStatus();
		}while((status != -1) && ((status & STATUS_DATA_SOCKET_CONNECTED) == 0) && (retryNum <= retryCount));
		

		// The last status read decides, so a read failure, or a socket still not connected after
		// the final try, returns false.
		if((status != -1) && ((status & STATUS_DATA_SOCKET_CONNECTED) != 0))
			ready = true;
		ULLog.d(TAG,"isDataSocketReady----->");
		return ready;
	}

	boolean isDataSocketConnected() {
		ULLog.d(TAG,"isDataSocketConnected<-----");
		
		int status = 0;
		boolean connected = false;
		
		// A single status read, unlike the polling in isDataSocketReady.
		status = readStatus();
		
		if((status != -1) && ((status & STATUS_DATA_SOCKET_CONNECTED) != 0)) {
			ULLog.d(TAG,"Data Socket is still connected");
			connected = true;	
		}
		else
			ULLog.d(TAG,"Data socket closed");

		ULLog.d(TAG,"isDataSocketConnected----->");
		
		return connected;
	}
	
	ErrorInfo closeDataSocketFromDevice() {
		
		ULLog.d(TAG,"closeDataSocketFromDevice<-----");
		
		// CMD_AINSTOP is sent with one parameter byte set to 1; the device's error result is
		// returned, not thrown.
		byte closeSocket = 1;
		ByteBuffer params = DaqDevice.createByteBuffer(1);
		params.put(closeSocket);
		
		ErrorInfo errcode = tcpQuery(CMD_AINSTOP, params, null, null);
		
		ULLog.d(TAG,"closeDataSocketFromDevice----->");
		return errcode;
	}
    
    @Override
    protected int memRead(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
    	
    	ULLog.d(TAG,"memRead<-----");
    	
        // The base class checks the arguments before the null and size checks below. buffer needs
        // at least count bytes remaining, because each chunk is appended at its current position.
        check_MemRW_Args(memoryRegion, address, buffer, count);
        int bytesRead=0;
        int totalBytesRead=0;
        int bytesRemaining=count;
        // The start address is sent as 16 bits, so only the low 16 bits of address are used, and
        // later chunks advance this short.
        short memAddr = (short) address;
        byte bytesToRead;

        if (buffer == null) {
        	 throw new ULException(getAppContext(),ErrorInfo.BADARG);
        }
        
        if (buffer.remaining() < count) {
            throw new ULException(getAppContext(),ErrorInfo.BADBUFFERSIZE);
        }

        ByteBuffer params = DaqDevice.createByteBuffer(4);
        ByteBuffer readBuffer = DaqDevice.createByteBuffer(512);
        byte cmd;
        
        // Only CAL, USER and SETTINGS can be read; any other region throws BADMEMREGION.
        if (memoryRegion == MemoryRegion.CAL) {
        	cmd = CMD_CAL_MEM_R;
        }
        else if (memoryRegion == MemoryRegion.USER) {
        	cmd = CMD_USER_MEM_R;
        }
        else if (memoryRegion == MemoryRegion.SETTINGS) {
        	cmd = CMD_SETTINGS_MEM_R;
        }
        else {
        	 throw new ULException(getAppContext(),ErrorInfo.BADMEMREGION);
        }
        
        while (bytesRemaining > 0) {
            params.rewind();
            readBuffer.rewind();
            // Chunks are at most 255 bytes, the most a one-byte count holds; for count 600 the
            // loop reads 255, 255 and 90 bytes, starting at address, address+255 and address+510.
            bytesToRead = (bytesRemaining > 0xFF) ? (byte)0xFF : (byte) bytesRemaining;
            params.putShort(memAddr);
            // Masking with 0xFF turns the byte -1 (meaning 255) back into 255 before it is sent as
            // a 16-bit count.
            params.putShort((short) (bytesToRead & 0xFF));
            
            ErrorInfo errInfo = tcpQuery(cmd, params, readBuffer, null);
            if(errInfo == ErrorInfo.NOERROR) {
                // The receive buffer's position after the query is taken as the number of bytes
                // received. A shortfall is only logged, and the next pass asks for what is left.
                bytesRead = readBuffer.position();
            	if (bytesToRead != (byte) bytesRead) {
            		ULLog.d(TAG,"Received fewer bytes than requested!!!");
            	}
            }
            else {
            	throw new ULException(getAppContext(),errInfo);
            }
        	
            // If the reply would not fit in the caller's buffer, the loop stops without copying
            // it, and only bytes already copied count toward the result.
            if(buffer.remaining() < readBuffer.position()) {
            	ULLog.d(TAG,"Received more bytes than expected!!!");
            	break;
            }
            
            buffer.put(readBuffer.array(), 0, readBuffer.position());

            bytesRemaining -= bytesRead;
            memAddr += bytesRead;
            totalBytesRead += bytesRead;
        }

    	ULLog.d(TAG,"memRead----->");
    	
        return totalBytesRead;
    }
    
    /**
     * Writes count bytes taken from the start of the buffer's backing array, not from its
     * position, in chunks of at most 253 data bytes after a 2-byte address; for count 600 the
     * chunks are 253, 253 and 94 bytes. buffer must have an accessible backing array.
     */
    @Override
    protected int memWrite(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
    	
    	ULLog.d(TAG,"memWrite<-----");
    	
        check_MemRW_Args(memoryRegion, address, buffer, count);
        
        int totalBytesWritten=0;
        int bytesWritten=0;
        int bytesRemaining=count;
        short memAddr = (short) address;
        int bytesToWrite;
        
        // subtract 2 bytes from 255 since the first two bytes are used for the address
        int maxWriteCount = 255 - 2;

        if (buffer == null) {
        	 throw new ULException(getAppContext(),ErrorInfo.BADARG);
        }
        
        // Only capacity is checked here, because the data is read from the backing array by index.
        if ( buffer.capacity() < count) {
            throw new ULException(getAppContext(),ErrorInfo.BADBUFFERSIZE);
        }
        
        if ( buffer.position() < count) {
        	// Just a warning???
        	ULLog.d(TAG,"Writting data from beyond current position !!!!!");
        }

        ByteBuffer params = DaqDevice.createByteBuffer(maxWriteCount+2);
        byte cmd;
        
        // Only USER and SETTINGS can be written; CAL and any other region throw BADRANGE.
        if (memoryRegion == MemoryRegion.USER) {
        	cmd = CMD_USER_MEM_W;
        }
        else if (memoryRegion == MemoryRegion.SETTINGS) {
        	cmd = CMD_SETTINGS_MEM_W;
        }
        else {
        	 throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
        }

        while (bytesRemaining > 0) {
        	// params is rewound on each pass, so the next address and chunk overwrite it from
        	// index 0.
        	params.rewind();
            bytesToWrite = (bytesRemaining > maxWriteCount) ? maxWriteCount : bytesRemaining;
            params.putShort(memAddr);
            // Data is taken from the backing array at offset totalBytesWritten, so chunk n
            // (counting from 0) starts at 253 times n.
            params.put(buffer.array(), totalBytesWritten, bytesToWrite);
            
         ErrorInfo errInfo = tcpQuery(cmd, params, null, null);
            // A failed chunk throws at once, so chunks already sent stay written and no total is
            // returned.
            if(errInfo != ErrorInfo.NOERROR) {
            	throw new ULException(getAppContext(),errInfo);
            }
            
            bytesWritten = bytesToWrite;
            bytesRemaining -= bytesWritten;
            memAddr += bytesWritten;
            totalBytesWritten += bytesWritten;
        }
        ULLog.d(TAG,"memWrite----->");
        return totalBytesWritten;
    }
    
    /**
     * Removes every entry with this MAC through the iterator, which avoids
     * ConcurrentModificationException during the scan; a null list is ignored.
     */
    private static void removeFromDiscoveryList(ArrayList<NetDiscoveryInfo> discoveryList, String mac) {
    	if(discoveryList == null) return;
    	
    	Iterator<NetDiscoveryInfo> discoveryInfoIterator = discoveryList.iterator();
    	while(discoveryInfoIterator.hasNext())  {
    		NetDiscoveryInfo netDiscoveryInfo = discoveryInfoIterator.next();
    		if(netDiscoveryInfo.macAddr.equals(mac)) { 
    			ULLog.d(TAG,"Removing duplicated deivce from discovery list");
    			discoveryInfoIterator.remove();
    		}
    	}
    }
    
    /**
     * Resolves host with InetAddress.getByName on a separate thread and waits for it with join, so
     * the caller still blocks until the lookup ends. This keeps the network lookup off the calling
     * thread, which on Android may be the main thread. Returns null when the name cannot be
     * resolved, and may return null if the wait is interrupted.
     */
    static InetAddress getInetAddress(String host) {
    	InetAddress inetAddr = null;
    	InetAddress_Thread inetAddrThread = new InetAddress_Thread();
    	inetAddrThread.setPriority(Thread.NORM_PRIORITY);
    	inetAddrThread.setHost(host);
    	inetAddrThread.start();
    	try {
			inetAddrThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	inetAddr = inetAddrThread.getHostInetAddress();
    	
    	return inetAddr;
    }
    
    @Override
    InetAddress getAddress() throws ULException {
    	if(mDiscoveryInfo == null)
    		throw new ULException(getAppContext(), ErrorInfo.INVALIDNETINFO);
    	return mDiscoveryInfo.ipAddr;
    }
    
    @Override
    InterfaceAddress getInterfaceAddress() throws ULException {
    	if(mDiscoveryInfo == null)
    		throw new ULException(getAppContext(), ErrorInfo.INVALIDNETINFO);
    	
    	return mDiscoveryInfo.ifcAddr;
    }
	
    @Override
	void setConnectionCode(int connectionCode) throws ULException {
    	checkConnection();
    	// Accepts 0 to 999999999, the range given in the connect documentation; the code is
    	// written as 4 bytes at CONNECTION_CODE_ADDR in SETTINGS memory.
    	if((connectionCode < 0) || (connectionCode > 999999999))
    		throw new ULException(getAppContext(), ErrorInfo.INVALIDCONNECTIONCODE);
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	buffer.putInt(connectionCode);
    	memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, CONNECTION_CODE_ADDR, buffer, buffer.position());
    	
    	// The reset follows the write. resetDevice also releases the TCP command socket while
    	// keeping its reference.
    	resetDevice();
	}
    
    @Override
	int getConnectionCode() throws ULException {
    	checkConnection();
    	int connectionCode = 0;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	// Reads the 4 bytes at CONNECTION_CODE_ADDR. The rewind before getInt is needed because
    	// memRead leaves the position after the copied bytes.
    	memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, CONNECTION_CODE_ADDR, buffer, buffer.capacity());
    	buffer.rewind();
    	connectionCode = buffer.getInt();
    	
    	return connectionCode;
	}
    
    @Override
	void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException {
    	checkConnection();
    	if(ipAddressSetting == null)
    		throw new ULException(getAppContext(), ErrorInfo.BADARG);
    	
    	// Default
    	short setting = 0;
    	
    	// Modes are stored as a 2-byte value from 0 to 3 at IPADDR_SETTING_ADDR;
    	// getIPAddressSetting reads them back with the same mapping.
    	switch (ipAddressSetting) {
		case DHCP_OR_LINK_LOCAL:
			setting = 0;
			break;
		case LINK_LOCAL:
			setting = 1;
			break;
		case DHCP:
			setting = 2;
			break;
		case STATIC:
			setting = 3;
			break;
		default:
			break;
		}
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(2);
    	buffer.putShort(setting);
    	memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, IPADDR_SETTING_ADDR, buffer, buffer.position());
	}
    
    @Override
	IPAddressSetting getIPAddressSetting() throws ULException {
    	checkConnection();
    	IPAddressSetting ipAddressSetting = null;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(2);
    	memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, IPADDR_SETTING_ADDR, buffer, buffer.capacity());
    	buffer.rewind();
    	short val = buffer.getShort();
    	
    	// A stored value outside 0 to 3 yields null rather than an exception.
    	switch(val) {
			case 0:
				ipAddressSetting = IPAddressSetting.DHCP_OR_LINK_LOCAL;
				break;
			case 1:
				ipAddressSetting = IPAddressSetting.LINK_LOCAL;
				break;
			case 2:
				ipAddressSetting = IPAddressSetting.DHCP;
				break;
			case 3:
				ipAddressSetting = IPAddressSetting.STATIC;
				break;
			default:
				break;
    	}
    	
    	return ipAddressSetting;
	}
    
    @Override
	void setDefaultIPAddress(InetAddress ipAddress) throws ULException {
    	checkConnection();
    	if(ipAddress == null)
    		throw new ULException(getAppContext(), ErrorInfo.BADARG);
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	// Expects a 4-byte IPv4 address; the 4-byte buffer cannot take the 16 bytes of an IPv6
    	// address, so put would throw BufferOverflowException.
    	byte[] address = ipAddress.getAddress();
    	buffer.put(address);
    	// buffer.position() is 4 after the put, so exactly the address bytes are written at
    	// DEFAULT_IP_ADDR.
    	memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_IP_ADDR, buffer, buffer.position());
	}
    
    @Override
	InetAddress getDefaultIPAddress() throws ULException {
    	checkConnection();
    	InetAddress ipAddress = null;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_IP_ADDR, buffer, buffer.capacity());
    	buffer.rewind();
    	try {
			// The 4 bytes read form an IPv4 address; getByAddress does no lookup and does not
			// throw for a 4-byte array.
			ipAddress = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
    	return ipAddress;
	}
    
    @Override
	void setDefaultSubnetMask(InetAddress subnetMask) throws ULException {
    	checkConnection();
    	if(subnetMask == null)
    		throw new ULException(getAppContext(), ErrorInfo.BADARG);
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	byte[] address = subnetMask.getAddress();
    	buffer.put(address);
    	// Written at DEFAULT_SUBNET_MASK_ADDR, offset 6, directly after the 4-byte default IP at
    	// offset 2.
    	memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_SUBNET_MASK_ADDR, buffer, buffer.position());
	}
    
    @Override
	InetAddress getDefaultSubnetMask() throws ULException {
    	checkConnection();
    	InetAddress subnetMask = null;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_SUBNET_MASK_ADDR, buffer, buffer.capacity());
    	buffer.rewind();
    	try {
    		subnetMask = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
    	return subnetMask;
	}
    
    @Override
	void setDefaultGatewayAddress(InetAddress gatewayAddress) throws ULException {
    	checkConnection();
    	if(gatewayAddress == null)
    		throw new ULException(getAppContext(), ErrorInfo.BADARG);
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	byte[] address = gatewayAddress.getAddress();
    	buffer.put(address);
    	// Written at DEFAULT_GATEWAY_ADDR, offset 10, directly after the subnet mask at offset 6.
    	memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_GATEWAY_ADDR, buffer, buffer.position());
	}
    
    @Override
	InetAddress getDefaultGatewayAddress() throws ULException {
    	checkConnection();
    	InetAddress gatewayAddress = null;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(4);
    	memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_GATEWAY_ADDR, buffer, buffer.capacity());
    	buffer.rewind();
    	try {
			gatewayAddress = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
    	return gatewayAddress;
	}
    
    @Override
	InetAddress getGatewayAddress() throws ULException {
    	checkConnection();
    	InetAddress gatewayAddress = null;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(12);
    	// CMD_NET_CFG returns 12 bytes, and the gateway is taken from bytes 8 to 11. Unlike
    	// getDefaultGatewayAddress, this comes from a device query rather than from SETTINGS
    	// memory.
    	ErrorInfo errInfo = tcpQuery(CMD_NET_CFG, null, buffer, null);
    	if(errInfo == ErrorInfo.NOERROR) {
    		buffer.rewind();
    		try {
    			byte[] address = new byte[4];
    			buffer.position(8);
    			buffer.get(address);
    			gatewayAddress = InetAddress.getByAddress(address);
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    		}
    	}
    	else {
    		throw new ULException(getAppContext(), errInfo);
    	}
    	return gatewayAddress;
	}
    
    @Override
	InetAddress getSubnetMask() throws ULException {
    	checkConnection();
    	InetAddress subnetMask = null;
    	
    	ByteBuffer buffer = DaqDevice.createByteBuffer(12);
    	// Same 12-byte CMD_NET_CFG reply as in getGatewayAddress, read here at offset 4 for the
    	// subnet mask.
    	ErrorInfo errInfo = tcpQuery(CMD_NET_CFG, null, buffer, null);
    	if(errInfo == ErrorInfo.NOERROR) {
    		buffer.rewind();
    		try {
    			byte[] address = new byte[4];
    			buffer.position(4);
    			buffer.get(address);
    			subnetMask = InetAddress.getByAddress(address);
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    		}
    	}
    	else {
    		throw new ULException(getAppContext(), errInfo);
    	}
    	return subnetMask;
	}
    
    public void resetDevice() throws ULException {
    	// A failed reset throws before the socket is touched; after a successful one, the TCP
    	// command socket is released but its reference is kept.
    	ErrorInfo errInfo = tcpQuery(CMD_RESET, null, null, null);
    	if(errInfo != ErrorInfo.NOERROR)
    		throw new ULException(getAppContext(), errInfo);
    	
    	if(mTcpCmdSocket != null) mTcpCmdSocket.release();
    }
    
    String readSerialNumber() {
    	ULLog.d(TAG,"readSerialNumber<-----");
    	
		String strSN = "";
		
		// Reads up to 8 bytes from the CAL region at getSerialNumAddr().
		ByteBuffer buffer = DaqDevice.createByteBuffer(8);
		try {
			memRead(MemoryType.EEPROM, MemoryRegion.CAL, getSerialNumAddr(), buffer, buffer.capacity());
			// Only the bytes memRead actually copied, up to the buffer's position, form the
			// string, decoded with the platform default charset. Any ULException leaves the result
			// empty.
			strSN = new String(buffer.array(),0,buffer.position());
			ULLog.d(TAG,"SerialNumber: "+strSN);
			
		} catch (ULException e) {
			e.printStackTrace();
		}
		
		ULLog.d(TAG,"readSerialNumber----->");
    	
		return strSN;
    }
    
    /**
     * Worker thread for getInetAddress: the host is set before start and the result read after
     * join, and join makes the thread's writes visible to the caller without further locking.
     */
    private static class InetAddress_Thread extends Thread {
    	
    	String mHost;
    	InetAddress mInetAddress;
    	
    	public InetAddress_Thread() {}
    	
    	public void setHost(String host) {
    		mHost = host;
    	}
    	
    	public InetAddress getHostInetAddress() {
    		return mInetAddress;
    	}
    	
    	@Override
    	public void run() {
    		// The result starts as null, so an unresolvable host leaves null for getInetAddress to
    		// report.
    		mInetAddress = null;
			try {
				mInetAddress = InetAddress.getByName(mHost);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    }
}
