package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receives the scan frames of an analog-input scan over Bluetooth and unpacks their samples into
 * the caller's data[channel][sample]. Each scan frame (BthDaqDevice.CMD_AINSCAN_DATA) carries
 * 16-bit little-endian samples interleaved by channel; its status is SUCCESS, or the error that
 * ended the device's scan. The thread registers with the device before it reports
 * readyToTransfer, so no frame sent after the pacer starts is lost.
 */
class Ai_BthScanThread extends Thread {

	/** How long one wait for a frame lasts before the stop flag is looked at again. */
	private static final int POLL_INTERVAL_MS = 100;

	private final BthDaqDevice mDaqDevice;
	private final LinkedBlockingQueue<BthDaqDevice.BthFrame> mFrames =
			new LinkedBlockingQueue<BthDaqDevice.BthFrame>();

	private int mChanCount;
	private int mSamplePerChanCount;
	private int mSampleSize;
	private int mResolutionMask;
	private int mFullScale;
	private boolean mRecycle;
	private boolean mScaleData;
	private boolean mCalibrate;
	private CalCoef[] mCalCoefs;
	private double[][] mDataBuffer;

	private volatile boolean mReady = false;
	private volatile boolean mStopped = false;
	private volatile int mTransferStatus = 0;
	private volatile ErrorInfo mErrorInfo = ErrorInfo.NOERROR;

	private int mCurrentWriteLocationChan;
	private int mCurrentWriteLocationSample;
	private volatile int mTotalSamplePerChanTransfered;
	private volatile int mCurrentIndex;
	private boolean mAllSamplesReceived;

	private Event_Module mEvent;
	private EnumSet<DaqEventType> mEnabledEvents;
	private int mAvailCount;
	private int mNextEvent;

	Ai_BthScanThread(BthDaqDevice daqDevice) {
		mDaqDevice = daqDevice;
		setDaemon(true);
	}

	/**
	 * @param rate Not needed to receive the data: the device paces the scan and the frames arrive
	 *        as it sends them.
	 * @param calCoefs One slope/offset per channel of the scan, applied when calibrating or
	 *        scaling to volts.
	 */
	void setScanInfo(int chanCount, int samplesPerChan, double rate, int sampleSize, int resolution,
			EnumSet<AiScanOption> options, CalCoef[] calCoefs, double[][] data, AiUnit unit) {
		mChanCount = chanCount;
		mSamplePerChanCount = samplesPerChan;
		mSampleSize = sampleSize;
		mResolutionMask = (1 << resolution) - 1;
		mFullScale = mResolutionMask;
		mRecycle = options.contains(AiScanOption.CONTINUOUS);
		mScaleData = (unit == AiUnit.VOLTS);
		mCalibrate = !options.contains(AiScanOption.NOCALIBRATEDATA);
		mCalCoefs = calCoefs;
		mDataBuffer = data;

		mCurrentWriteLocationChan = 0;
		mCurrentWriteLocationSample = 0;
		mTotalSamplePerChanTransfered = 0;
		mCurrentIndex = -1;
		mAllSamplesReceived = false;

		mEvent = mDaqDevice.getEventModule();
		mEvent.resetCurrentEvent(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
				DaqEventType.ON_END_OF_AI_SCAN, DaqEventType.ON_AI_SCAN_ERROR));
		mEnabledEvents = mEvent.getEnabledEvents();
		if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)) {
			mAvailCount = ((Number) mEvent.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
			mNextEvent = mAvailCount;
		}
		mTransferStatus = 1;
	}

	/** True once the thread receives the device's scan frames. */
	boolean readyToTransfer() {
		return mReady;
	}

	/**
	 * Called after the device accepted the scan start. Frames are taken from readyToTransfer on,
	 * since the first ones may arrive before this call, so nothing is left to start here.
	 */
	void startTransfer() {
	}

	void stopTransfer() {
		mStopped = true;
		mTransferStatus = 0;
		interrupt();
	}

	/** Called by the device's reader thread for every scan frame. */
	void addFrame(BthDaqDevice.BthFrame frame) {
		mFrames.offer(frame);
	}

	Status getStatus() {
		Status status = new Status();
		status.currentStatus = mTransferStatus;
		status.currentCount = mTotalSamplePerChanTransfered & 0x7FFFFFFF;
		status.currentIndex = mCurrentIndex;
		status.errorInfo = mErrorInfo;
		return status;
	}

	@Override
	public void run() {
		mDaqDevice.setScanThread(this);
		mReady = true;
		try {
			while (!mStopped && !mAllSamplesReceived) {
				BthDaqDevice.BthFrame frame;
				try {
					frame = mFrames.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					break;
				}
				if (frame == null || mStopped)
					continue;

				ErrorInfo errInfo = frame.valid ? BthDaqDevice.statusToErrorInfo(frame.status)
						: ErrorInfo.INVALIDBTHFRAME;
				// The samples of a frame that reports an error are still valid up to that point.
				if (frame.valid)
					processInputData(frame.payload);

				if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)
						&& mTotalSamplePerChanTransfered >= mNextEvent) {
					mNextEvent = mTotalSamplePerChanTransfered + mAvailCount;
					mEvent.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE,
							mTotalSamplePerChanTransfered & 0x7FFFFFFF, ErrorInfo.NOERROR);
				}

				if (errInfo != ErrorInfo.NOERROR) {
					mErrorInfo = errInfo;
					if (mEnabledEvents.contains(DaqEventType.ON_AI_SCAN_ERROR))
						mEvent.setCurrentEventAndData(DaqEventType.ON_AI_SCAN_ERROR,
								mTotalSamplePerChanTransfered & 0x7FFFFFFF, errInfo);
					break;
				}

				if (mAllSamplesReceived && mEnabledEvents.contains(DaqEventType.ON_END_OF_AI_SCAN))
					mEvent.setCurrentEventAndData(DaqEventType.ON_END_OF_AI_SCAN,
							mTotalSamplePerChanTransfered & 0x7FFFFFFF, ErrorInfo.NOERROR);
			}
		} finally {
			mTransferStatus = 0;
			mDaqDevice.removeScanThread(this);
		}
	}

	/**
	 * Same unpacking as the USB transfers: calibrated and/or scaled with the channel's
	 * coefficient, and raw counts after calibration rounded and kept within 0..full scale. A
	 * finite scan ignores the samples after its last one; a continuous scan wraps to sample 0.
	 */
	private void processInputData(byte[] payload) {
		ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		int sampleCount = payload.length / mSampleSize;

		for (int i = 0; i < sampleCount && !mAllSamplesReceived; i++) {
			long rawData = buffer.getShort() & mResolutionMask;
			double sampleValue;

			if (mCalibrate || mScaleData)
				sampleValue = (mCalCoefs[mCurrentWriteLocationChan].slope * rawData) + mCalCoefs[mCurrentWriteLocationChan].offset;
			else
				sampleValue = rawData;

			if (mCalibrate && !mScaleData) {
				sampleValue += 0.5D;
				if (sampleValue > mFullScale)
					sampleValue = mFullScale;
				else if (sampleValue < 0)
					sampleValue = 0;
				sampleValue = Math.floor(sampleValue);
			}

			mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = sampleValue;

			if (mCurrentWriteLocationChan != mChanCount - 1)
				mCurrentWriteLocationChan++;
			else {
				mCurrentWriteLocationChan = 0;
				mTotalSamplePerChanTransfered++;
				mCurrentIndex = mCurrentWriteLocationSample;

				if (mCurrentWriteLocationSample != mSamplePerChanCount - 1)
					mCurrentWriteLocationSample++;
				else if (!mRecycle)
					mAllSamplesReceived = true;
				else
					mCurrentWriteLocationSample = 0;
			}
		}
	}
}
