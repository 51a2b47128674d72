/*
 * Receives analog-input scan data from the device's bulk-in endpoint through a pool of 32 reusable
 * requests and unpacks it into a per-channel sample array. setScanInfo records the scan layout and
 * options and resets the data-available, end-of-scan and error events. initializeTransfers then
 * queues the first batch of requests. Each completion runs RequestCompletionRoutine, which decodes
 * the buffer into mDataBuffer, raises events, and requeues the same request while more stages are
 * needed or the scan is continuous. Stop and stopResubmission end requeueing, and mTransferStatus
 * drops to 0 when Stop is called or the pending count reaches zero.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class UsbTransferIn implements RequestCompletion {
	/**
	 * Size of the request pool; the constructor builds this many requests and continuous scans
	 * keep all of them in flight.
	 */
	private final int MAX_REQUEST_COUNT = 32;

	private UsbDaqDevice mUsbDaqDevice = null;
	private McUsbRequest[] mRequests = null;

	/**
	 * Per-channel sample interval for data-available events, read from the event parameter;
	 * mCurrentEvent is the count at the last event and mNextEvent is the count that triggers the
	 * next one.
	 */
	private int mAvailCount = 0;
	private int mCurrentEvent = 0;
	private int mNextEvent = 0;

	private int mChanCount;
	private int mSamplePerChanCount;
	private int mSampleSize;
	private int mSampleBitness;
	private int mFullScale;
	private EnumSet<AiScanOption> mScanOptions;
	private TransferMode mTransferMode;
	private AiChanMode mChanMode;
	private int mStageSize;
	private boolean mRecycle;
	private boolean mScaleData;
	private boolean mCalibrate;
	private CalCoef[] mCalCoefs;
	private double[][] mDataBuffer;
	/**
	 * Stages still to be queued beyond those submitted at start; in continuous mode it stays at
	 * the pool size and is never decremented, so requeueing goes on until resubmission is turned
	 * off.
	 */
	private int mNumOfRequestsNeeded;
	private int mNumOfRequestsPending;
	private int mCurrentWriteLocationChan;
	private int mCurrentWriteLocationSample;
	private boolean mAllSamplesReceived;
	private int mTotalSamplePerChanTransfered;
	/**
	 * Sample index of the most recently completed row across all channels, -1 before any row
	 * completes.
	 */
	private int mCurrentIndex;
	/**
	 * 1 while a transfer is running, 0 once Stop is called or no requests remain pending.
	 */
	private int mTransferStatus;
	private boolean mXferStopped;
	private boolean mResubmit;
	private boolean mRetrieveScanStatus;
	private Event_Module mEvent;
	EnumSet<DaqEventType> mEnabledEvents;

	// constructor
	UsbTransferIn(UsbDaqDevice usbDaqDevice) {
		mUsbDaqDevice = usbDaqDevice;

		mRequests = new McUsbRequest[MAX_REQUEST_COUNT];
		mTransferStatus = 0;

		for(int i=0; i<MAX_REQUEST_COUNT; i++) {
			mRequests[i] = new McUsbRequest();
			mRequests[i].initialize(mUsbDaqDevice.getUsbDeviceConnection(), mUsbDaqDevice.getBulkInEndpoint());
			mRequests[i].setClientData(this);
			mRequests[i].setIndex(i);
		}
	}

	void setScanInfo(int chanCount, int samplePerChanCount, int sampleSize, int sampleBitness, EnumSet<AiScanOption> scanOptions,
			TransferMode transferMode, CalCoef[] calCoefs, AiUnit unit, double[][] dataBuffer) {
		mChanCount = chanCount;
		mSamplePerChanCount = samplePerChanCount;
		mSampleSize = sampleSize;
		mSampleBitness = sampleBitness;
		mScanOptions = scanOptions;
		mTransferMode = transferMode;
		mCalCoefs = calCoefs;
		mDataBuffer = dataBuffer;
		
		// check for continuous
		if (!mScanOptions.contains(AiScanOption.CONTINUOUS))
			mRecycle = false;
		else
			mRecycle = true;

		// check for scale to voltage
		if (unit == AiUnit.VOLTS)
			mScaleData = true;
		else
			mScaleData = false;

		// check for no calibration
		if (mScanOptions.contains(AiScanOption.NOCALIBRATEDATA))
			mCalibrate = false;
		else
			mCalibrate = true;

		// Largest raw count for the sample width, e.g. 16 bits gives 65535; used to clamp
		// calibrated counts.
		mFullScale = (1 << mSampleBitness) - 1;

		mEvent = mUsbDaqDevice.getEventModule();
		{
			// reset the event queue
			EnumSet<DaqEventType> eventTypes = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_AI_SCAN, DaqEventType.ON_AI_SCAN_ERROR);
			// Clears any event left over from a previous scan before this one starts.
			mEvent.resetCurrentEvent(eventTypes);

			// check for the event types
			mEnabledEvents = mEvent.getEnabledEvents();
			if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)) {
				// Read as a Number so any numeric type stored by the event module works; the first
				// event fires once this many samples per channel have arrived.
				mAvailCount = ((Number) mEvent.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
				mNextEvent = mAvailCount;
			}
		}
	}

	void initializeTransfers(int stageSize) {
		mStageSize = stageSize;
		mCurrentWriteLocationChan = 0;
		mCurrentWriteLocationSample = 0;
		mAllSamplesReceived = false;
		mTotalSamplePerChanTransfered = 0;
		mXferStopped = false;
		mResubmit = true;
		mRetrieveScanStatus = true;
		mCurrentIndex = -1;

		mTransferStatus = 1;

		int numOfRequests = 0;

		// Caps each request's byte length at 16384 whatever stage size was asked for.
		if (mStageSize > 16384)
			mStageSize = 16384;

		{
			if (mRecycle) {
				numOfRequests = MAX_REQUEST_COUNT;
				mNumOfRequestsNeeded = MAX_REQUEST_COUNT;
			}
			else {
				// Integer division gives whole stages; e.g. 2 channels × 1000 samples × 2 bytes =
				// 4000 bytes over a 1024-byte stage gives 3, and the increment below makes 4 to
				// cover the remaining 928 bytes.
				numOfRequests = (mChanCount * mSamplePerChanCount * mSampleSize) / mStageSize;

				// In single I/O mode the extra stage is added only for the two product IDs checked
				// below.
				if (mTransferMode != TransferMode.SINGLEIO) {
					numOfRequests++;
				}
				else {
					// these devices get one extra stage in the transfer
					if (((mUsbDaqDevice.getProductId() == DaqDeviceId.USB_7202) ||
						 (mUsbDaqDevice.getProductId() == DaqDeviceId.USB_7204)) )
						numOfRequests++;
				}

				// Only the pool size is queued now; the surplus is kept in mNumOfRequestsNeeded
				// and each completion requeues its own request until that count reaches zero.
				if (numOfRequests > MAX_REQUEST_COUNT) {
					mNumOfRequestsNeeded = numOfRequests - MAX_REQUEST_COUNT;
					numOfRequests = MAX_REQUEST_COUNT;
				}
				else
					mNumOfRequestsNeeded = 0;
			}

		}

		for(int i=0; i<numOfRequests; i++) {
			mRequests[i].getBuffer().rewind();
			mRequests[i].queue(mRequests[i].getBuffer(), mStageSize);
			mNumOfRequestsPending++;
		}

		Log.d("Xfer In", "StageSize = " + mStageSize);
	}

	@Override
	public synchronized void RequestCompletionRoutine(McUsbRequest request) {
		ByteBuffer buffer = request.getBuffer();

		// Rewound so decoding reads from the start of the received data.
		request.getBuffer().rewind();
		
		// Cleared on every completion; callers set it again through retrieveScanStatus(true).
		mRetrieveScanStatus = false;
		// Once the last sample of a finite scan is stored, or stopTransfer was called, later
		// buffers are still requeued or counted but not decoded.
		if (!mAllSamplesReceived && !mXferStopped) {
				if (mUsbDaqDevice.getProductId() == DaqDeviceId.USB_7204)
						usb7204_processInputData(buffer);
				else
						processInputData(buffer);

			if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)) {
				// E.g. with mAvailCount 500 an event fires when the count reaches or passes 500,
				// and the next threshold moves to the current count plus 500.
				if (isDataAvailable(mTotalSamplePerChanTransfered, mCurrentEvent,mNextEvent)) {
					mCurrentEvent = mTotalSamplePerChanTransfered;
					mNextEvent = mTotalSamplePerChanTransfered + mAvailCount;
					mEvent.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, mCurrentEvent & 0x7FFFFFFF, ErrorInfo.NOERROR);
				}
			}

		}

		// check if all requests been returned
		if ((mNumOfRequestsNeeded > 0) && (mResubmit)) {
			// The same request is requeued for a fresh stage; finite scans count down the stages
			// still needed, continuous scans do not.
			if (!mRecycle) {
				mNumOfRequestsNeeded--;
			}

			request.getBuffer().rewind();
			// queue this request
			request.queue(request.getBuffer(), mStageSize);
		}
		else {
			// A request that is not requeued leaves the pending count; when that count hits zero
			// the status below becomes idle.
			mNumOfRequestsPending--;
			Log.d("Xfer In", "mNumOfRequestsPending = " + mNumOfRequestsPending);
		}

		if (mNumOfRequestsPending == 0)
			mTransferStatus = 0;	// all requests returned

		// After the last sample has arrived, the end-of-scan event is raised on each completion
		// that follows unless stopTransfer was called.
		if (mEnabledEvents.contains(DaqEventType.ON_END_OF_AI_SCAN)) {
			// throw an event
			if (!mXferStopped)
				if (mAllSamplesReceived)
					mEvent.setCurrentEventAndData(DaqEventType.ON_END_OF_AI_SCAN, mTotalSamplePerChanTransfered & 0x7FFFFFFF, ErrorInfo.NOERROR);
		} 

	}

	/**
	 * Decides whether the per-channel count has reached nextEvent, allowing for wraparound of the
	 * 31-bit masked values. E.g. current 100, next 150, total 160 returns true; if next has
	 * wrapped to 0x20 while current is 0x7FFFFFF0, a total of 0x30 is above next and below
	 * current, so it also returns true.
	 */
	boolean isDataAvailable(int totalSamplePerChanTransfered, int currentEvent, int nextEvent) {
		totalSamplePerChanTransfered &= 0x7FFFFFFF;
		currentEvent &= 0x7FFFFFFF;
		nextEvent &= 0x7FFFFFFF;

		if (totalSamplePerChanTransfered == nextEvent)
			return true;
		else if (totalSamplePerChanTransfered > nextEvent) {
			if ((nextEvent > currentEvent) ||
					((nextEvent < currentEvent) && (totalSamplePerChanTransfered < currentEvent)))
				return true;
		}
		else {
			// Total is below next here; it still counts as reached when total has wrapped past
			// zero (below current) while next has not.
			if (totalSamplePerChanTransfered < currentEvent && totalSamplePerChanTransfered < nextEvent && nextEvent > currentEvent)
				return true;
		}
		return false;
	}

	/**
	 * Cancels and closes all 32 requests, including ones not queued for this scan.
	 */
	void CancelAndCloseRequests() {

		Log.d("!!!!!", "CancelAndCloseRequests");
		for(int i=0; i<MAX_REQUEST_COUNT; i++) {
			mRequests[i].cancel();
			mRequests[i].close();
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

	/**
	 * Synchronized with RequestCompletionRoutine so the flags and buffer change between
	 * completions, not during one.
	 */
	synchronized void Stop() {
		Log.d("Xfer In", "Stop() --->");

		mResubmit = false;
		mDataBuffer = null;
		mTransferStatus = 0;

		Log.d("Xfer In", "Stop() <---");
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

	public void retrieveScanStatus(boolean retrieve) {
		mRetrieveScanStatus = retrieve;
	}

	public boolean retrieveScanStatus() {
		return mRetrieveScanStatus;
	}

	public void stopTransfer() {
		mXferStopped = true;
	}

	public void stopResubmission() {
		mResubmit = false;
	}

	public void setChanMode(AiChanMode mode)
	{
		mChanMode = mode;
	}

	/**
	 * Decodes one stage of interleaved unsigned 16-bit samples into mDataBuffer[chan][sample]; the
	 * write position persists across calls, so a row of channels may span two stages.
	 */
	public void processInputData(ByteBuffer buffer) {
		long rawData;

		int numOfSampleCopied = 0;
		// E.g. a 1024-byte stage of 2-byte samples holds 512 samples.
		int requestSampleCount = mStageSize / mSampleSize;

		// Parse samples into buffer
		while (numOfSampleCopied < requestSampleCount) {
			rawData = ((long) buffer.getShort() & 0xFFFFL) ;

			double sampleValue;

			// Coefficients apply when calibration or volt scaling is on; only calibrated counts
			// are rounded and clamped to 0..mFullScale, while volt values are left unclamped.
			if (mCalibrate || mScaleData)
				sampleValue = (mCalCoefs[mCurrentWriteLocationChan].slope * rawData) + mCalCoefs[mCurrentWriteLocationChan].offset;
			else {
				sampleValue = rawData;
			}
			if (mCalibrate && !mScaleData) {
				// do rounding and range check
				sampleValue = Math.floor(sampleValue + 0.5D);	// round value
				if (sampleValue > mFullScale)
					sampleValue = mFullScale;
				else if (sampleValue < 0)
					sampleValue = 0;
			}

			mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = sampleValue;
			numOfSampleCopied++;

			if (mCurrentWriteLocationChan != mChanCount - 1)
				mCurrentWriteLocationChan++;
			else {
				mCurrentWriteLocationChan = 0;

				// A row is complete after the last channel, so the per-channel count and
				// mCurrentIndex advance only then.
				mTotalSamplePerChanTransfered++;

				mCurrentIndex = mCurrentWriteLocationSample;

				if (mCurrentWriteLocationSample != mSamplePerChanCount - 1) {
					mCurrentWriteLocationSample++;
				}
				else {
					// A finite scan stops at the last sample and ignores the rest of the stage; a
					// continuous scan wraps to sample 0, overwriting the oldest data.
					if(mRecycle == false) {
						mAllSamplesReceived = true;
						break;
					}
					else
						mCurrentWriteLocationSample = 0;
				}
			}

		}
	}

	/**
	 * Same conversion and placement as processInputData, but the raw word is first reshaped
	 * according to mChanMode.
	 */
	public void usb7204_processInputData(ByteBuffer buffer) {
		long rawData;

		int numOfSampleCopied = 0;
		int requestSampleCount = mStageSize / mSampleSize;

		// Parse samples into buffer
		while (numOfSampleCopied < requestSampleCount) {
			rawData = (long) buffer.getShort() & 0xFFFFL;

			if (mChanMode == AiChanMode.SINGLE_ENDED) {
				// single-ended: values without the top bit set read as zero,
				// otherwise drop the top and low bits and shift down
				if (rawData > 0x7FFF) {
					// E.g. 0x8010 masks to 0x0010 and shifts down to 2.
					rawData &= 0x7FF0;
					rawData >>= 3;
				}
				else
					rawData = 0;
			}
			else {
				// Differential data drops the low 4 bits, e.g. 0xFFF0 becomes 4095.
				rawData >>= 4;
			}

			double sampleValue;

			if (mCalibrate || mScaleData)
				sampleValue = (mCalCoefs[mCurrentWriteLocationChan].slope * rawData) + mCalCoefs[mCurrentWriteLocationChan].offset;
			else
				sampleValue = rawData;

			if (mCalibrate && !mScaleData) {
				// do rounding and range check
				sampleValue = Math.floor(sampleValue + 0.5D);	// round value
				if (sampleValue > mFullScale)
					sampleValue = mFullScale;
				else if (sampleValue < 0)
					sampleValue = 0;
			}

			mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = sampleValue;
			numOfSampleCopied++;

			if (mCurrentWriteLocationChan != mChanCount - 1)
				mCurrentWriteLocationChan++;
			else {
				mCurrentWriteLocationChan = 0;

				mTotalSamplePerChanTransfered++;

				mCurrentIndex = mCurrentWriteLocationSample;

				if (mCurrentWriteLocationSample != mSamplePerChanCount - 1) {
					mCurrentWriteLocationSample++;
				}
				else {
					if(mRecycle == false) {
						mAllSamplesReceived = true;
						break;
					}
					else
						mCurrentWriteLocationSample = 0;
				}
			}

		}
	}
}
