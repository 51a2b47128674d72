/*
 * Adds USB transfer handling to analog input scans: it picks a transfer mode and a stage size,
 * reports scan status from the device's inbound transfer, and watches a running scan for errors.
 * startStatusTimer runs a StatusTimerTask for the input direction every 100 ms. checkScanStatus
 * reads the device's status word and compares it with the overrun mask given to setOverrunBitMask.
 * On any error it raises the scan-error event, stops the transfer and saves the error in
 * mTransferErrInfo, which getStatus then reports. getStatus and the stop-and-save step lock the
 * same object, so a status read sees both the stop and the saved error or neither.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;

class Ai_UsbModule extends Ai_Module {

	/**
	 * Written by checkScanStatus and read by getStatus, both while holding this object's lock.
	 */
	protected ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;

	protected StatusTimerTask mStatusTimerTask;
	protected Timer mStatusTimer;
	
	/**
	 * checkScanStatus reports OVERRUN only when every bit of this mask is set in the device status
	 * word.
	 */
	private int mOverrunBitMask;
	private int mScanRunningMask;
	
	Ai_UsbModule(UsbDaqDevice usbDaqDevice) {
		super(usbDaqDevice);
	}

	@Override
	UsbDaqDevice daqDev() {
		return (UsbDaqDevice) mDaqDevice;
	}

	void setOverrunBitMask(int bitMask) {
	    mOverrunBitMask = bitMask;
	}
	
	int getOverrunBitMask() {
	    return mOverrunBitMask;
	}
	
    void setScanRunningBitMask(int bitMask) {
        mScanRunningMask = bitMask;
    }
    
    int getScanRunningBitMask() {
        return mScanRunningMask;
    }

	@Override
	public Status getStatus() throws ULException {
		synchronized (this) {
			Status status;

			// With no inbound transfer object, an idle status is built instead: count 0, index -1
			// and no error.
			if (daqDev().mTransferIn != null) {
				status = daqDev().mTransferIn.getStatus();
				// The transfer's own error field is replaced by the error saved from the last
				// failed status check.
				status.errorInfo = mTransferErrInfo;
			} else {
				status = new Status();

				status.currentStatus = 0;
				status.currentCount = 0;
				status.currentIndex = -1;
				status.errorInfo = ErrorInfo.NOERROR;
			}
			return status;
		}
	}

	@Override
	void stopBackground() throws ULException 
	{
		// Does nothing when there is no inbound transfer; otherwise it stops the transfer and then
		// clears the scan state.
		if (daqDev().mTransferIn != null) {
			daqDev().mTransferIn.Stop();
			setScanState(0);
		}
	}

	/**
	 * BURSTIO is tested first, so it wins over SINGLEIO; BURSTIO and BLOCKIO both keep BLOCKIO.
	 * With none of these options, rates up to 1000 use SINGLEIO and faster rates keep BLOCKIO.
	 */
	public void setTransferMode(EnumSet<AiScanOption> scanOptions, double rate) {
		mTransferMode = TransferMode.BLOCKIO;
		if (scanOptions.contains(AiScanOption.BURSTIO)) {
			return;
		} else if (scanOptions.contains(AiScanOption.SINGLEIO)) {
			mTransferMode = TransferMode.SINGLEIO;
			return;
		} else if (scanOptions.contains(AiScanOption.BLOCKIO)) {
			return;
		}

		if (rate <= 1000)
			mTransferMode = TransferMode.SINGLEIO;
	}

	public int calcStageSize(double rate, int chanCount, int sampleCount) {
		int stageSize;

		if (getTransferMode() == TransferMode.SINGLEIO) {
			// In SINGLEIO a stage holds exactly one sample per channel.
			stageSize = chanCount * getSampleSize();
		} else {
			// stageSize is given in bytes.
			int minStageSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
			
			double aggRate = chanCount * rate * getSampleSize();
			long bufferBytesCount = sampleCount * getSampleSize();
			double stageTime = 0.01f;

			// A stage holds 10 ms of data, rounded up to whole packets. For example, 4 channels at
			// 10000 Hz with 2-byte samples give 80000 bytes/s and 800 bytes. With a 64-byte packet
			// the remainder is 32, so the stage becomes 832.
			stageSize = (int) (aggRate * stageTime);

			if ((stageSize % minStageSize) != 0)
				stageSize = stageSize + minStageSize - (stageSize % minStageSize);

			// If the whole buffer is smaller than a stage, the stage shrinks to the largest packet
			// multiple that fits. Below one packet, the next check raises it back to one packet,
			// and the result is never above 16384.
			if (stageSize > bufferBytesCount)
				stageSize = (int) (bufferBytesCount - (bufferBytesCount % minStageSize));

			if (stageSize < minStageSize)
				stageSize = minStageSize;

			if (stageSize > 16384) {
				stageSize = 16384;
			}
		}
		return stageSize;
	}
	
    @Override
    ErrorInfo checkScanStatus(ScanDirection scanDirection) {
        // check if the scan is still running
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // When the transfer answers false, no device query is made on this tick;
        // retrieveScanStatus(true) is called instead.
        if (daqDev().mTransferIn.retrieveScanStatus()) {
            ByteBuffer buf = DaqDevice.createByteBuffer(2);

            // Reads a 2-byte status word with a 1000 ms timeout. A failed query is itself treated
            // as a scan error and stops the scan.
            errInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);
            int status = 0;

            int overrun_bitmask = getOverrunBitMask();

            if (errInfo == ErrorInfo.NOERROR) {

                status = buf.getShort(0);

                if ((status & overrun_bitmask) == overrun_bitmask) {
                    errInfo = ErrorInfo.OVERRUN;
                }
            }

            // get the error condition
            if (errInfo != ErrorInfo.NOERROR) {
                
                // post an error event
                Event_Module event = daqDev().getEventModule();
                if(event.getEnabledEvents().contains(DaqEventType.ON_AI_SCAN_ERROR)) {
                    // Only the low 31 bits of the per-channel sample count are passed with the
                    // event, which keeps the value non-negative.
                    event.setCurrentEventAndData(DaqEventType.ON_AI_SCAN_ERROR, daqDev().mTransferIn.getTotalSamplePerChanTransfered() & 0x7fff_ffff, errInfo);
                }
                
                // save the error and stop the scan
                synchronized(this) {
                    try {
                        // A failure to stop is ignored so that the error is still saved for
                        // getStatus.
                        stopBackground();
                    }catch (ULException e) {
                        // swallow exception
                    }
                    
                    mTransferErrInfo = errInfo;
                }
            }
        } else {
            daqDev().mTransferIn.retrieveScanStatus(true);
        }

        return errInfo;
    }

    void startStatusTimer() {
        mStatusTimer = new Timer();
        mStatusTimerTask = new StatusTimerTask(this, ScanDirection.INPUT);
        
        // The first check runs after 100 ms. Each call builds a new Timer and replaces the stored
        // references.
        mStatusTimer.scheduleAtFixedRate(mStatusTimerTask, 100, 100);           // test every 100 ms
    }
    
	@Override
	void check_AInScan_Args(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate, EnumSet<AiScanOption> options, double[][] data) throws ULException {
	    // Scan arguments are rejected before the generic checks when the USB transfer thread is
	    // missing or has ended.
	    if((daqDev().mTransferThread == null) || !daqDev().mTransferThread.isAlive()) {
	        throw new ULException(getAppContext(), ErrorInfo.USBTRANSFERTHREADNOTALIVE);
	    }
	    
		super.check_AInScan_Args(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, data);
	}


}
