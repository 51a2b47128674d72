/*
 * Sends analog-output scan data to the bulk-out endpoint through a pool of reusable requests.
 * setScanInfo records the layout and conversion options, and initializeTransfers fills and queues
 * up to mMaxNumRequests buffers, sizing the final stage of a finite scan to the leftover bytes.
 * Each completion in RequestCompletionRoutine refills the same request from the current read
 * position in mDataBuffer and requeues it while more stages are needed, or decrements the pending
 * count otherwise. Continuous scans keep the needed count fixed and wrap the read position, so
 * they run until Stop or stopResubmitingRequests turns resubmission off.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class UsbTransferOut implements RequestCompletion {
	private final int MAX_REQUEST_COUNT = 32;
	/**
	 * Lower bound enforced by setMaxNumRequests; the upper bound is the pool size.
	 */
	private final int MIN_REQUEST_COUNT = 4;

	private UsbDaqDevice mUsbDaqDevice = null;
	private McUsbRequest[] mRequests = null;

	private int mChanCount;
	private int mSamplePerChanCount;
	private int mSampleSize;
	private int mSampleBitness;
	private int mFullScale;
	private EnumSet<AoScanOption> mScanOptions;
	private int mStageSize;
	private boolean mRecycle;
	private boolean mScaleData;
	private boolean mCalibrate;
	private CalCoef[] mCalCoefs;
	private double[][] mDataBuffer;
	private int mNumOfRequestsNeeded;
	private int mNumOfRequestsPending;
	private int mCurrentReadLocationChan;
	private int mCurrentReadLocationSample;
	private int mTotalSamplePerChanTransfered;
	private int mCurrentIndex;
	private int mTransferStatus;
	private boolean mResubmit;
	private boolean mRetrieveScanStatus;
	/**
	 * Byte length of the final stage of a finite scan; equals mStageSize when the total divides
	 * evenly.
	 */
	private int mLastStageSize;
	/**
	 * Number of requests queued at start, 32 unless changed by setMaxNumRequests; a change takes
	 * effect on the next initializeTransfers.
	 */
	private int mMaxNumRequests;

	// constructor
	UsbTransferOut(UsbDaqDevice usbDaqDevice) {
		mUsbDaqDevice = usbDaqDevice;

		mRequests = new McUsbRequest[MAX_REQUEST_COUNT];
		mTransferStatus = 0;

		for(int i=0; i<MAX_REQUEST_COUNT; i++) {
			mRequests[i] = new McUsbRequest();
			mRequests[i].initialize(mUsbDaqDevice.getUsbDeviceConnection(), mUsbDaqDevice.getBulkOutEndpoint());
			mRequests[i].setClientData(this);
			mRequests[i].setIndex(i);
		}
		
		mMaxNumRequests = MAX_REQUEST_COUNT;
	}

	void setScanInfo(int chanCount, int samplePerChanCount, int sampleSize, int sampleBitness, EnumSet<AoScanOption> scanOptions,
			CalCoef[] calCoefs, AoUnit unit, double[][] dataBuffer) {

		Log.d("Xfer Out", "setScanInfo  <------");
		mChanCount = chanCount;
		mSamplePerChanCount = samplePerChanCount;
		mSampleSize = sampleSize;
		mSampleBitness = sampleBitness;
		mScanOptions = scanOptions;
		mCalCoefs = calCoefs;
		mDataBuffer = dataBuffer;
		
		// check for continuous
		if (!mScanOptions.contains(AoScanOption.CONTINUOUS))
			mRecycle = false;
		else
			mRecycle = true;

		// check for scale to voltage
		if (unit == AoUnit.VOLTS)
			mScaleData = true;
		else
			mScaleData = false;

		// check for no calibration
		if (mScanOptions.contains(AoScanOption.NOCALIBRATEDATA))
			mCalibrate = false;
		else
			mCalibrate = true;

		mFullScale = (1 << mSampleBitness) - 1;

		Log.d("Xfer Out", "setScanInfo  ------->");
	}

	void initializeTransfers(int stageSize) {
		Log.d("Xfer Out", "initializeTransfers  <------");
		mStageSize = stageSize;
		mCurrentReadLocationChan = 0;
		mCurrentReadLocationSample = 0;
		mTotalSamplePerChanTransfered = 0;
		mCurrentIndex = -1;
		mResubmit = true;
		mRetrieveScanStatus = true;

		mTransferStatus = 1;

		int numOfRequests = 0;

		if (mStageSize > 16384)
			mStageSize = 16384;

		mLastStageSize = mStageSize;
		if(mRecycle) {
			numOfRequests = mMaxNumRequests;
			mNumOfRequestsNeeded = mMaxNumRequests;
		}
		else {
			// E.g. 2 channels × 1000 samples × 2 bytes = 4000 bytes with a 1024-byte stage gives 3
			// full stages plus a fourth of 928 bytes.
			numOfRequests = (mChanCount * mSamplePerChanCount * mSampleSize) / mStageSize;  // truncate down
			if((mChanCount * mSamplePerChanCount * mSampleSize) % mStageSize != 0) {
				numOfRequests ++;
				mLastStageSize = (mChanCount * mSamplePerChanCount * mSampleSize) % mStageSize;
			}
			
			if (numOfRequests > mMaxNumRequests) {
				mNumOfRequestsNeeded = numOfRequests - mMaxNumRequests;
				numOfRequests = mMaxNumRequests;
			}
			else
				mNumOfRequestsNeeded = 0;
		}

// synchronize request submission and request completion handler 
		// RequestCompletionRoutine handles next coming request completions

		int acctualStageSize = mStageSize;
		// Holding the lock while queueing keeps RequestCompletionRoutine, synchronized on the same
		// object, from handling an early completion until every initial request is queued and
		// counted.
		synchronized (this) {
			for(int i=0; i<numOfRequests; i++) {
				// fill the request's buffer with data
				if ((mNumOfRequestsNeeded == 0) && (i == (numOfRequests-1))) // last request to be submited
							acctualStageSize = mLastStageSize;
				// The short final stage is used here only when the whole scan fits in the initial
				// batch; otherwise a later completion sends it.
				copyOutputData(mRequests[i], acctualStageSize);

				// queue this request
				mRequests[i].queue(mRequests[i].getBuffer(), acctualStageSize);
				mNumOfRequestsPending++;
			}
		}
	}

	/**
	 * Converts values from mDataBuffer into 16-bit counts in the request buffer, advancing the
	 * shared read position channel by channel.
	 */
	void copyOutputData(McUsbRequest request, int stageSize) {
		ByteBuffer buffer = request.getBuffer();
		long rawData;

		int numOfSampleCopied = 0;
		int requestSampleCount = stageSize / mSampleSize;

		// Copy samples from array to a request buffer
		if (mResubmit) {
			request.getBuffer().rewind();	// get ready for put()

			while (numOfSampleCopied < requestSampleCount) {
				double rawDataInDouble = mDataBuffer[mCurrentReadLocationChan][mCurrentReadLocationSample];

				// Slope and offset are applied and 0.5 added before truncation, rounding
				// non-negative results; e.g. 1000.6 becomes 1001.
				if (mCalibrate || mScaleData)
					rawData = (long)((mCalCoefs[mCurrentReadLocationChan].slope * rawDataInDouble) + mCalCoefs[mCurrentReadLocationChan].offset + 0.5D);
				else
					rawData = (long) rawDataInDouble;

				// Every value, scaled or not, is clamped to 0..mFullScale before being stored as a
				// short.
				if (rawData > mFullScale)
					rawData = mFullScale;
				else if (rawData < 0)
					rawData = 0;

				buffer.putShort((short)rawData);

				numOfSampleCopied++;

				if (mCurrentReadLocationChan != mChanCount - 1)
					mCurrentReadLocationChan++;
				else {
					mCurrentReadLocationChan = 0;

					mTotalSamplePerChanTransfered++;

					mCurrentIndex = mCurrentReadLocationSample;

					if (mCurrentReadLocationSample != mSamplePerChanCount - 1) {
						mCurrentReadLocationSample++;
					}
					else {
						// In a finite scan the read position stays on the last sample index
						// instead of wrapping.
						if(mRecycle)
							mCurrentReadLocationSample = 0;
					}
				}

			}

			// Rewound again so the queued buffer is sent from its start.
			request.getBuffer().rewind(); 
		}
	}

	@Override
	public synchronized void RequestCompletionRoutine(McUsbRequest request) {
		mRetrieveScanStatus = false;
		// check if all requests been returned
		if ((mNumOfRequestsNeeded > 0) && (mResubmit)) {
			// Finite scans count down remaining stages; continuous scans never decrement, so each
			// completion refills and requeues.
			if (!mRecycle) {
				mNumOfRequestsNeeded--;
			}

			int acctualStageSize = mStageSize;
			// When the countdown has just reached zero this is the last stage, so it uses the
			// leftover length.
			if (mNumOfRequestsNeeded == 0)
				acctualStageSize = mLastStageSize;
			// fill the request's buffer with data
			copyOutputData(request, acctualStageSize);

			// queue this request
			request.queue(request.getBuffer(), acctualStageSize);
		}
		else {
			// Requests not requeued are counted out; unlike the input side, mTransferStatus is not
			// changed here.
			mNumOfRequestsPending--;
			Log.d("Xfer Out", "mNumOfRequestsPending = " + mNumOfRequestsPending);
		}
	}

	Status getStatus() {
		Status status = new Status();

		status.currentStatus = mTransferStatus;
		status.currentIndex = mCurrentIndex;

		int currentCount = mTotalSamplePerChanTransfered;
		currentCount &= 0x7FFFFFFF;		// truncate to UL compatible value
		status.currentCount = currentCount;

		return status;
	}

	void CancelAndCloseRequests() {

		Log.d("!!!!!", "CancelAndCloseRequests");
		for(int i=0; i<MAX_REQUEST_COUNT; i++) {
			mRequests[i].cancel();
			mRequests[i].close();
		}
	}

	/**
	 * Synchronized with the completion routine so resubmission is turned off between completions.
	 */
	synchronized void Stop() {
		Log.d("Xfer Out", "Stop() --->");

		mResubmit = false;
		mDataBuffer = null;
		mTransferStatus = 0;	// no more transfer request

		Log.d("Xfer Out", "Stop() <---");
	}

	public int getTotalSamplePerChanTransfered() {
		return mTotalSamplePerChanTransfered;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public int getNumberOfRequestsPending() {
		return mNumOfRequestsPending;
	}

	public void RetrieveScanStatus(boolean retrieve) {
		mRetrieveScanStatus = retrieve;
	}

	public boolean RetrieveScanStatus() {
		return mRetrieveScanStatus;
	}

	public void stopResubmitingRequests() {
		mResubmit = false;
	}

	public boolean recycleMode() {
		return mRecycle;
	}

	/**
	 * Throws BADARG for values outside 4..32.
	 */
	void setMaxNumRequests(int numRequest) throws ULException{
		if ((numRequest < MIN_REQUEST_COUNT ) || (numRequest > MAX_REQUEST_COUNT) )
			throw new ULException(mUsbDaqDevice.getAppContext(), ErrorInfo.BADARG);

		mMaxNumRequests = numRequest;
	}

	int getMaxNumRequests() {
		return mMaxNumRequests;
	}
}
