package com.ixronix.ul;

import android.content.Context;

import java.util.ArrayList;

/**
 * Represents the class that manages connections to DAQ devices.
 * Functions include getDaqDeviceInventory(), 
 * createDaqDevice(daqdev), and releaseDaqDevice(daqdev)
 *
 */
public class DaqDeviceManager
{
    /**
     * Static and shared by all managers, but each constructor replaces it. The static
     * isDeviceSupported reads it, so at least one manager must be constructed before that is
     * called.
     */
    private static ArrayList<DaqDeviceDescriptor> mSupportedDevices;
    private final Context mContext;
    
    /**
     * Constructor to initialize the class
     * 
     * @param context Provides information from the host platform.
     */
    public DaqDeviceManager(Context context)
    {
        mContext = context;
        // Replaced rather than cleared, so building another manager never duplicates entries. A
        // list already handed out by getSupportedDaqDevices keeps its old contents.
        mSupportedDevices = new ArrayList<DaqDeviceDescriptor>();
        // Must run after mContext is assigned, because every descriptor is built with it.
        addSupportedDevices();
    }
    
    /**
     * Gets a list of attached and recognized devices, and represents them
     *    as a list of {@link DaqDeviceDescriptor}.
     * 
     * @return a list of attached and recognized devices, and represents them
     *    as a list of {@link DaqDeviceDescriptor}.
     */
    public ArrayList<DaqDeviceDescriptor> getDaqDeviceInventory()
    {
    	ArrayList<DaqDeviceDescriptor> daqDeviceDescriptorList = new ArrayList<DaqDeviceDescriptor>();
    		
    	// The result concatenates USB, then Bluetooth, then network devices in that order, with no
    	// removal of duplicates.
    	ArrayList<DaqDeviceDescriptor> usbDeviceInfoList = UsbDaqDevice.getUSBDeviceInfoList( mContext);
    	ArrayList<DaqDeviceDescriptor> bluetoothDeviceInfoList = BthDaqDevice.getBluetoothDeviceInfoList( mContext);
    	ArrayList<DaqDeviceDescriptor> netDeviceInfoList = NetDaqDevice.getNetDeviceInfoList( mContext);
  
    	// add all the devices to the main list
    	daqDeviceDescriptorList.addAll(usbDeviceInfoList);
    	daqDeviceDescriptorList.addAll(bluetoothDeviceInfoList);
    	daqDeviceDescriptorList.addAll(netDeviceInfoList);
    	
    	return daqDeviceDescriptorList;
    }
    
    /**
     * Gets the DaqDeviceInfo and DaqDeviceInterface for a net device with
     * the given host and port.
     * 
     * @param netInterfaceType The network interface to use.
     * @param host The IP address or the host name (computer name).
     * @param port The port number to connect to or attempt to connect to.
     * @param timeout The timeout, in milliseconds, to attempt connection
     * @return The DaqDeviceInfo and DaqDeviceInterface for a net device with
     * the given host and port.
     * @throws ULException The error that occurred. 
     */
    public DaqDeviceDescriptor  getNetDaqDeviceDescriptor(NetInterfaceType netInterfaceType, String host, int port, int timeout) throws ULException
    {
    	// Any ULException from the network lookup reaches the caller unchanged.
    	return NetDaqDevice.getNetDeviceInfo( mContext, netInterfaceType, host, port, timeout);
    }
    
	/**
	 * Attempts to create (instantiate) the DaqDevice that corresponds to 
	 *    the product id within the given descriptor. If the product is not
	 *    recognized, or the context or descriptor is null, null will be returned.
	 * 
	 * @param daqDeviceDescriptor Holds information about the DaqDevice.
	 * @return The DaqDevice that corresponds to the given DaqDeviceInfo.
	 */
    public DaqDevice createDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor)
    {
    	DaqDevice daqDevice = null;
    	
    	// A null context or descriptor yields null rather than an exception.
    	if(this.mContext != null && daqDeviceDescriptor != null)
    	{
    		// Any product id without a case here, including ones listed in DaqDeviceId, yields
    		// null. This switch and addSupportedDevices are kept separately, so a new device needs
    		// an entry in both.
    		switch (daqDeviceDescriptor.productId)
    		{
    		case DaqDeviceId.USB_1208HS:
    		case DaqDeviceId.USB_1208HS_2AO:
    		case DaqDeviceId.USB_1208HS_4AO:
    			daqDevice = new Usb1208hs(daqDeviceDescriptor, mContext);
    			break;	
    		case DaqDeviceId.USB_1608G:
    		case DaqDeviceId.USB_1608GX:
     		case DaqDeviceId.USB_1608GX_2AO:
     		case DaqDeviceId.USB_1608G_2:
     		case DaqDeviceId.USB_1608GX_2:
     		case DaqDeviceId.USB_1608GX_2AO_2:
     			String resourceName;
     			// The three first-generation ids (272, 273, 274) load USB_1608G.rbf. The three
     			// "-2" ids (308, 309, 310) load USB_1608G_2.rbf. All six share the Usb1608g class.
     			if(daqDeviceDescriptor.productId == DaqDeviceId.USB_1608G
     					|| daqDeviceDescriptor.productId == DaqDeviceId.USB_1608GX
     					|| daqDeviceDescriptor.productId == DaqDeviceId.USB_1608GX_2AO)
     				resourceName = "USB_1608G.rbf";
     			else
     				resourceName = "USB_1608G_2.rbf";
     			
    			daqDevice = new Usb1608g(daqDeviceDescriptor, mContext, resourceName);
    			break;
    		// The 1208FS-Plus and the 1408FS-Plus share one class.
    		case DaqDeviceId.USB_1208FS_PLUS:
    		case DaqDeviceId.USB_1408FS_PLUS:
    			daqDevice = new Usb1208fs_Plus(daqDeviceDescriptor, mContext);
    			break;
    		case DaqDeviceId.USB_1608FS_PLUS:
    			daqDevice = new Usb1608fs_Plus(daqDeviceDescriptor, mContext);
    			break;
    		case DaqDeviceId.BTH_1208LS:
    			daqDevice = new Bth1208ls(daqDeviceDescriptor, mContext);
    			break;
    		case DaqDeviceId.USB_BTH_1208LS:
    			daqDevice = new Usb_Bth1208ls(daqDeviceDescriptor, mContext);
    			break;
    		case DaqDeviceId.USB_7202:
    			daqDevice = new Usb7202(daqDeviceDescriptor, mContext);
    			break;
    		case DaqDeviceId.USB_7204:
    			daqDevice = new Usb7204(daqDeviceDescriptor, mContext);
    			break;
    		// All four USB-20x ids share Usb20x.
    		case DaqDeviceId.USB_201:
    		case DaqDeviceId.USB_204:
    		case DaqDeviceId.USB_202:
    		case DaqDeviceId.USB_205:
    			daqDevice = new Usb20x(daqDeviceDescriptor, mContext);
    			break;
    			
    		case DaqDeviceId.USB_TEMP:
    			daqDevice = new UsbTemp(daqDeviceDescriptor, mContext);
    			break;
    		case DaqDeviceId.USB_TC:
    			daqDevice = new UsbTc(daqDeviceDescriptor, mContext);
    			break;
    		 // All eight 26xx ids, including the MR variants, share Usb26xx.
    		 case DaqDeviceId.USB_2623:
     		case DaqDeviceId.USB_2627:
     		case DaqDeviceId.USB_2637:
     		case DaqDeviceId.USB_2633:
     		case DaqDeviceId.USB_2637_MR:
     		case DaqDeviceId.USB_2623_MR:
     		case DaqDeviceId.USB_2627_MR:
     		case DaqDeviceId.USB_2633_MR:
     			daqDevice = new Usb26xx(daqDeviceDescriptor, mContext);
    			break;
     		case DaqDeviceId.USB_101:
     			daqDevice = new Usb101(daqDeviceDescriptor, mContext);
    			break;

     		case DaqDeviceId.USB_DIO32HS:
     			// Like Usb1608g, this class is given a resource file name at construction.
     			daqDevice = new UsbDio32hs(daqDeviceDescriptor, mContext, "USB_DIO32HS.bin");
    			break;
     			
    		case DaqDeviceId.E_1608:
    			daqDevice = new E1608(daqDeviceDescriptor, mContext);
    			break;
    		}
    	}
    	
    	return daqDevice;
    }
    
    
    /**
     * Adds each of the supported MCC devices to the supported device list.
     */
   void addSupportedDevices()
   {
	   // Entries are kept in insertion order, and getSupportedDaqDevices returns them in that
	   // order.
	   DaqDeviceDescriptor info = null;
		  
	   // Add supported devices to the supported device list
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.BTH_1208LS, DaqDeviceInterface.BLUETOOTH, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_BTH_1208LS, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_7202, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_7204, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_201, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_202, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_204, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_205, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608G, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608GX, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608GX_2AO, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608G_2, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608GX_2, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608GX_2AO_2, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);

	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1208FS_PLUS, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1408FS_PLUS, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1608FS_PLUS, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_TC, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_TEMP, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1208HS, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1208HS_2AO, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_1208HS_4AO, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2623, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2627, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2633, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2637, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2623_MR, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2627_MR, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2633_MR, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_2637_MR, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_101, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.USB_DIO32HS, DaqDeviceInterface.USB, "", "", true);
	   mSupportedDevices.add(info);
	   
	   info = new DaqDeviceDescriptor(mContext, DaqDeviceId.E_1608, DaqDeviceInterface.ETHERNET, "", "", true);
	   mSupportedDevices.add(info);
   }
   
   /**
    * 
    * @return returns a list of DaqDeviceDescriptors of all devices supported.
    */
   public ArrayList<DaqDeviceDescriptor> getSupportedDaqDevices()
   {
	   // Returns the shared list itself, not a copy. Changes made by a caller are seen by
	   // isDeviceSupported.
	   return mSupportedDevices;
   }
   
   /**
    * Linear scan that stops at the first matching product id. Returns false when the list is
    * empty.
    */
   static boolean isDeviceSupported(int pid)
   {
	   boolean supported = false;
	   
	   for(DaqDeviceDescriptor devDesc : mSupportedDevices)
	   {
		   if ( devDesc.productId == pid)
		   {
			   supported = true;
			   break;
		   }
	   }
	   
	   return supported;
   }
   
    
    /**
     * Releases the given device.
     * @param daqDevice The device to be released.
     */
    public void releaseDaqDevice(DaqDevice daqDevice)
    {
    	// A null device is ignored.
    	if (daqDevice != null)
    	{
    		daqDevice.release();
    	}
    }
   
}
