/*
 * Defines the integer product ids that the package matches against a descriptor's productId.
 * DaqDeviceManager registers them as supported devices, switches on them to pick which device
 * class to build, and isDeviceSupported searches that registered list for one. Each device id must
 * stay distinct, since createDaqDevice uses them as case labels and a repeated value would not
 * compile.
 */
package com.ixronix.ul;

/**
 * The class is public, but every id is package-private, so only code in com.ixronix.ul can read
 * them; INVALID_DEV_ID, -1, differs from every device id listed here.
 */
public class DaqDeviceId
{
	/**
	 * The private constructor keeps the class from being instantiated, so it serves only as a
	 * holder of static values.
	 */
	private DaqDeviceId()
    {
    }


	// supported USB devices
	
	final static int INVALID_DEV_ID = -1;
	/**
	 * USB-1208LS
	 */
	final static int USB_1208LS = 122;
	/**
	 * USB-1208HS
	 */
	final static int USB_1208HS = 196;
	/**
	 * USB-1208HS-2AO
	 */
	final static int USB_1208HS_2AO = 197;
	/**
	 * USB-1208HS-4AO
	 */
	final static int USB_1208HS_4AO = 198;
	/**
	 * USB-1208FS-Plus
	 */
	final static int USB_1208FS_PLUS = 232;
	/**
	 * USB-1408FS-Plus
	 */
	final static int USB_1408FS_PLUS = 233;
	/**
	 * USB-1608FS-Plus
	 */
	final static int USB_1608FS_PLUS = 234;
	/**
	 * USB-7204
	 */
	final static int USB_7204 = 240;
	/**
	 * USB-7202
	 */
	final static int USB_7202 = 242;
	/**
	 * USB-1608G
	 */
	final static int USB_1608G = 272;
	/**
	 * USB-1608GX
	 */
	final static int USB_1608GX = 273;
	/**
	 * USB-1608GX-2AO
	 */
	final static int USB_1608GX_2AO = 274;
	
	/**
	 * USB-1608G-2
	 */
	final static int USB_1608G_2 = 308;
	
	/**
	 * USB-1608GX-2
	 */
	final static int USB_1608GX_2 = 309;
	
	/**
	 * USB-1608GX-2AO-2
	 */
	final static int USB_1608GX_2AO_2 = 310;
	
	/**
	 * USB-201
	 */
	final static int USB_201 = 275;
	/**
	 * USB-204
	 */
	final static int USB_204 = 276;
	
	/**
	 * USB-TC
	 */
	final static int USB_TC = 144;
	
	/**
	 * USB-TEMP
	 */
	final static int USB_TEMP = 141;
	
	/**
	 * USB-2633
	 */
	final static int USB_2633 = 280;
	
	/**
	 * USB-2637
	 */
	final static int USB_2637 = 281;
	
	/**
	 * USB-2623
	 */
	final static int USB_2623 = 288;
	
	/**
	 * USB-2627
	 */
	final static int USB_2627 = 289;
	
	/**
	 * USB-2633-MR
	 */
	final static int USB_2633_MR = 294;
	
	/**
	 * USB-2637-MR
	 */
	final static int USB_2637_MR = 290;
	
	/**
	 * USB-2623-MR
	 */
	final static int USB_2623_MR = 292;
	
	/**
	 * USB-2627-MR
	 */
	final static int USB_2627_MR = 293;
	
	// supported Bluetooth devices
	/**
	 * BTH_1208LS
	 */
	final static int BTH_1208LS = 283;
	/**
	 * USB_BTH_1208LS
	 */
	final static int USB_BTH_1208LS = 282;
	
	/**
	 * USB-101
	 */
	final static int USB_101 = 296;
	
	/**
	 * USB-202
	 */
	final static int USB_202 = 299;
	
	/**
	 * USB-205
	 */
	final static int USB_205 = 300;
	
	/**
	 * E-1608
	 */
	final static int E_1608 = 303;
	
	/**
	 * USB-DIO32HS
	 */
	final static int USB_DIO32HS = 307;
}
