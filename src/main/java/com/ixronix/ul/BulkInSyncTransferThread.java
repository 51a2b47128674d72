package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Reads the bulk IN endpoint with blocking transfers of one stage each and hands every non-empty
 * read to its completion object, until terminateTransfer is called. Its status is 0 before it
 * runs, 1 while it runs and 2 once it has ended.
 */
class BulkInSyncTransferThread extends Thread
{
	private final UsbDaqDevice mUsbDaqDevice;
	private final BulkInSyncRequestCompletion mCompletion;
	private final int mStageSize;
	private final int mTimeout;
	private volatile boolean mTerminate = false;
	private volatile int mStatus = 0;

	BulkInSyncTransferThread(UsbDaqDevice usbDaqDevice, BulkInSyncRequestCompletion completion, int stageSize, int timeout)
	{
		mUsbDaqDevice = usbDaqDevice;
		mCompletion = completion;
		mStageSize = stageSize;
		mTimeout = timeout;
	}

	@Override
	public void run()
	{
		mStatus = 1;
		ByteBuffer buffer = DaqDevice.createByteBuffer(mStageSize);

		// A failed or timed-out read returns a negative count and is simply tried again.
		while (!mTerminate)
		{
			int count = mUsbDaqDevice.getUsbDeviceConnection().bulkTransfer(mUsbDaqDevice.getBulkInEndpoint(),
					buffer.array(), mStageSize, mTimeout);
			if (count > 0)
			{
				buffer.rewind();
				mCompletion.BulkInRequestCompletionRoutine(buffer, count);
			}
		}
		mStatus = 2;
	}

	void terminateTransfer()
	{
		mTerminate = true;
	}

	int getStatus()
	{
		return mStatus;
	}
}
