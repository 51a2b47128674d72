/*
 * Adds FPGA handling to a USB DAQ device. It keeps the image file name given at construction,
 * reads the status word to tell whether the FPGA is configured, and uploads the image from the
 * app's assets. loadFpga() reads the whole asset into memory, sends an unlock byte and streams the
 * image in packets of up to 64 bytes. It then re-checks the status and, on success, reads and
 * stores the FPGA version. Failures are logged or printed, never thrown.
 */
package com.ixronix.ul;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class UsbFpgaDevice extends UsbDaqDevice
{
	private static final String TAG = "UL->" + UsbFpgaDevice.class.getSimpleName();

	static final int CMD_FPGA_CFG = 0x50;
	static final int CMD_FPGA_DATA = 0x51;
	static final int CMD_FPGA_VER = 0x52;

	private String mFpgaFileName;

	UsbFpgaDevice(DaqDeviceDescriptor devDescriptor, Context context, String fpgaFileName)
	{
		super(devDescriptor, context);
		mFpgaFileName = fpgaFileName;
	}

	boolean isFpgaLoaded(ErrorInfo errInfo)
	{
		boolean fpgaLoaded = false;
		int status = 0x0;

		ByteBuffer inBuffer = DaqDevice.createByteBuffer(2);
		errInfo = super.query(GetCmd_Status(), 0, 0, inBuffer.array(), inBuffer.limit(), 1000);

		if (errInfo == ErrorInfo.NOERROR)
		{
			// Bit 8 of the status word is read as the loaded flag, so a status of 0x0101 gives
			// true and 0x00FF gives false.
			status = inBuffer.getShort(0);

			if ((status & 0x0100) == 0x0100)
				fpgaLoaded = true;
		}

		return fpgaLoaded;
	}

	boolean hasFpga()
	{
		return true;
	}

	void loadFpga()
	{
		InputStream fpgaImageFileStrm = null;

		AssetManager assetManager = mContext.getAssets();

		try
		{
			fpgaImageFileStrm = assetManager.open("fpga/" + mFpgaFileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		// GetFileSize reads the whole stream to count its bytes, then calls reset() so the reads
		// below start from the beginning again. A size of 0, which is also returned on a read
		// error, ends the load.
		int inStrSize = GetFileSize(fpgaImageFileStrm);

		if (inStrSize == 0)
			return;

		byte[] inByteArray = new byte[inStrSize];
		int remainingSize = inStrSize;
		int offset = 0;
		int bytesRead = 0;
		int lengthRead = 0;

		while (lengthRead != inStrSize)
		{
			try
			{
				bytesRead = fpgaImageFileStrm.read(inByteArray, offset, remainingSize);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}

			if (bytesRead != -1)
			{
				remainingSize -= bytesRead;
				lengthRead += bytesRead;
				offset = lengthRead;
			}
		}

		try
		{
			fpgaImageFileStrm.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// must send an unlock byte first
		byte unlockCode[] = new byte[1];
		unlockCode[0] = (byte)0xAD;
		ErrorInfo errInfo = super.send(CMD_FPGA_CFG, 0, 0, unlockCode, unlockCode.length, 1000);

		remainingSize = inStrSize;
		byte byteArray[] = new byte[64];
		int packetSize = 64;
		offset = 0;

		// Sends the image in chunks of at most 64 bytes and stops at the first send error; for
		// example, 150 bytes go out as 64, 64 and 22.
		do
		{
			if (remainingSize > 64)
				packetSize = 64;
			else
				packetSize = remainingSize;

			System.arraycopy(inByteArray, offset, byteArray, 0, packetSize);
			offset += packetSize;

			errInfo = super.send(CMD_FPGA_DATA, 0, 0, byteArray, packetSize, 1000);
			remainingSize -= packetSize;
		}
		while (remainingSize > 0 && errInfo == ErrorInfo.NOERROR);

		if (isFpgaLoaded(errInfo) == false)
		{
			ULLog.d(TAG, "Fpga load unsuccessful!!!!");
			return;
		}

		float fpgaVer = getFpgaVersion();
		setFpgaVersion(fpgaVer);
		ULLog.d(TAG, "Fpga version: " + fpgaVer);
	}

	int GetFileSize(InputStream fpgaImageFileStrm)
	{
		int maxBytes = 100000;
		int bytesRead = 0;
		int totalBytes = 0;

		byte[] inBuffer = new byte[maxBytes];

		while (bytesRead != -1)
		{
			try
			{
				bytesRead = fpgaImageFileStrm.read(inBuffer, 0, maxBytes);

				if (bytesRead != -1)
					totalBytes += bytesRead;
				else
					fpgaImageFileStrm.reset();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		return totalBytes;
	}

	float getFpgaVersion()
	{
		int versionNum = 0;
		float fpgaVer = 0f;

		ByteBuffer inBuffer = DaqDevice.createByteBuffer(2);
		super.query(CMD_FPGA_VER, 0, 0, inBuffer.array(), inBuffer.limit(), 1000);
		versionNum = inBuffer.getShort() & 0xFFFF;

		try
		{
			// The version word's hex digits are reparsed as decimal, so a raw 0x0107 becomes
			// "107", then 107, then 1.07. A word containing digits A to F makes parseInt throw,
			// which leaves the result at 0.
			String ver = Integer.toHexString(versionNum);
			versionNum = Integer.parseInt(ver);
			fpgaVer = (float) (versionNum / 100.0);
		}
		catch (Exception e)
		{
			ULLog.d(TAG, "Invalid fpga version!!!");
			e.printStackTrace();
		}

		return fpgaVer;
	}
}
