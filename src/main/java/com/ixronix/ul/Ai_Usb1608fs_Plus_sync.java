/*
 * Runs analog input on an eight-channel USB data acquisition device, either as one blocking read
 * per call or as a background scan. A scan sends per-channel gain codes, a 10-byte scan
 * configuration and a FIFO clear as control commands, then starts a bulk-in transfer thread before
 * the start command. That thread hands each received buffer to BulkInRequestCompletionRoutine,
 * which scales raw 16-bit words into the caller's buffer and advances a shared write cursor.
 * getStatus and StopBackground read and reset the same scan-state fields that the callback
 * updates.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Implementing the completion interface lets BulkInSyncTransferThread deliver each filled bulk-in
 * buffer back to this object.
 */
class Ai_Usb1608fs_Plus_sync extends Ai_UsbModule implements BulkInSyncRequestCompletion {
    /**
     * Command codes go as the request value of daqDev().query/send; all are below 0x80, so the
     * byte cast leaves them unchanged.
     */
    private static final int CMD_AIN = (byte) (0x10);
    private static final int CMD_AINSCAN_START = (byte) (0x11);
    private static final int CMD_AINSTOP = (byte) (0x12);
    private static final int CMD_AINCONFIG = (byte) (0x14);
    private static final int CMD_AINSCAN_CLEARFIFO = (byte) (0x15);
    private static final int FIFO_SIZE = 12288;
    private static final int OVERRUN_BITMASK = (0x04);

    private TransferMode mTransferMode;
    private boolean mRecycle;
    private EnumSet<AiScanOption> mScanOptions;
    private volatile int mScanStatus;
    private int mChanCount;
    private int mSamplePerChanCount;
    private int mStageSize;
    /**
     * Write cursor into mDataBuffer[channel][sample]; the channel index advances first, then the
     * sample index.
     */
    private int mCurrentWriteLocationChan;
    private int mCurrentWriteLocationSample;
    /**
     * Counts completed channel sets; it decides when a finite scan ends, and getStatus reports it.
     */
    private volatile int mTotalSamplePerChanTransfered;
    private boolean mAllSamplesReceived;
    public boolean mStopForced;
    public boolean mResubmit;
    /**
     * Largest raw code for the resolution, e.g. a 16-bit resolution gives 65535.
     */
    private int mFullScale;

    private double[][] mDataBuffer;
    private CalCoef[] mScanCalCoefs;
    private BulkInSyncTransferThread mBulkInTransferThread = null;

    Ai_Usb1608fs_Plus_sync(UsbDaqDevice daqDev) {
        super(daqDev);

        setTotalNumChans(8);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);

        setMaxScanRate(100000.0);
        setMaxThroughput(400000.0);
        setMaxBurstRate(100000.0);
        setMaxBurstThroughput(800000.0);

        setFifoSize(FIFO_SIZE);
        setCalCoefCount(64);
        setCalCoefsStartAddr(0);
        setOverrunBitMask(OVERRUN_BITMASK);
        mBulkInTransferThread = null;
        // A coefficient load failure is only printed, so the object is still built; AInScan later
        // reads mCalCoefs.
        try {
            loadAdcCoefficients();
        } catch (ULException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the channel, maps the range to a gain code, then asks the device for one 2-byte
     * reading with a 1000 ms timeout.
     */
    public ErrorInfo AIn(int channel, AiChanMode chanMode, Range range, LongRef dataValue) throws ULException {
        ErrorInfo errInfo;
        if (channel < 0 || channel >= getNumChans(chanMode)) {
            errInfo = ErrorInfo.BADADCHAN;
            return errInfo;
        }

        LongRef gainCode = new LongRef();
        errInfo = mapGainCode(range, gainCode);
        if (errInfo == ErrorInfo.NOERROR) {

            ByteBuffer buf = DaqDevice.createByteBuffer(2);

            errInfo = daqDev().query(CMD_AIN, channel, (int)gainCode.getValue(), buf.array(), buf.limit(), 1000);
            if (errInfo == ErrorInfo.NOERROR) {
                // Masking reads the word as unsigned, so 0xFFFF becomes 65535 rather than -1.
                long data = buf.getShort() & 0xffff;
                // TODO Apply calibration here
            }
        }
        return errInfo;
    }

    /**
     * Steps run in a fixed order: gain table, scan config, drain stale bulk data, clear FIFO,
     * store scan info, start the transfer thread, and only then send the start command.
     */
    public ErrorInfo AInScan(int lowChan,
                             int highChan,
                             int numPoints,
                             DoubleRef rate,
                             AiChanMode chanMode,
                             Range range,
                             double[][] data,
                             EnumSet<AiScanOption> options) {

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        setScanState(1);      // set scan state to scanning
        setTransferMode(options, rate.getValue());    // set transfer mode (BLOCK I/O vs. burst mode)

        int channelCount = (highChan - lowChan + 1);
        // The gain table covers every channel of the mode, indexed by channel number, so highChan
        // must be below getNumChans(chanMode); channels outside the scan keep code 0.
        byte[] slBuf = new byte[getNumChans(chanMode)];
        LongRef gainCode = new LongRef();
        for (int chan = lowChan; chan <= highChan; chan++) {
            errInfo = mapGainCode(range, gainCode);
            if (errInfo != ErrorInfo.NOERROR) {
                return errInfo;
            }
            slBuf[chan] = (byte) gainCode.getValue();
        }
        // The whole gain table is sent at once, even entries for channels not being scanned.
        errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, slBuf, slBuf.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            return errInfo;       // error in daqDev().send
        }

        // Layout: sample count at offset 0, rate divisor at 4, channel mask at 8, option byte at
        // 9.
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);
        byte channelMask = 0;
        for (int chan = lowChan; chan <= highChan; chan++) {
            channelMask |= (byte) (1 << chan);
        }

        if (errInfo != ErrorInfo.NOERROR) {
            return errInfo;       // error in daqDev().send
        }

        // The stage size becomes the bulk read length and is capped at 16384 in
        // InitializeTransfers.
        int stagesize = calcStageSize(rate.getValue(), channelCount, numPoints);

        // The divisor stays 0 with an external clock; otherwise, for example, a 1,000,000 Hz clock
        // at 1000 Hz gives 1000, sent as 999.
        long divisor = 0;
        if (!options.contains(AiScanOption.EXTCLOCK)) {
            double clockFreq = daqDev().getClockFreq();
            divisor = (long) (clockFreq / rate.getValue());
            if (divisor > 0) {
                divisor = divisor - 1;
            }
            // make sure that the divisor is not greater than 32-bits, max value of instruction rate divisor
            if (divisor > 0xffffffffL)
                divisor = 0xffffffffL;
        }

        // Bit 0 of the option byte is 0 for BLOCKIO and 1 for any other transfer mode.
        byte transferModeMask = (byte) (getTransferMode() == TransferMode.BLOCKIO ? 0 : 1);
        byte syncMode = 0;
        byte runMode = 0;

        byte option = (byte) (transferModeMask | syncMode | runMode);

        scanCfg.putInt(0, numPoints);
        // Values above 0x7fffffff turn negative as an int but keep the same 32 bits in the buffer.
        scanCfg.putInt(4, (int) divisor);
        scanCfg.put(8, channelMask);
        scanCfg.put(9, option);
        LongRef pipeStatus = new LongRef();

        // A nonzero pipe status is only logged; the scan goes on.
        errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
        if (pipeStatus.getValue() != 0) {
            Log.d("Stall", "Pipe Status = " + pipeStatus.getValue());
        }

        // drain any stale data from the bulk in endpoint
        ByteBuffer buf = DaqDevice.createByteBuffer(1024);
        int ret = 0;
        int maxPacketSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
        // Each read uses a 1 ms timeout; Android's bulkTransfer returns a negative value on
        // failure or timeout, which ends the loop once no data is waiting.
        while (ret >= 0) {
            ret = daqDev().getUsbDeviceConnection().bulkTransfer(daqDev().getBulkInEndpoint(), buf.array(), maxPacketSize, 1);
            buf.rewind();
        }

        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            return errInfo;
        }

        // Each scanned channel has its row of data and its coefficient for the range.
        mScanCalCoefs = new CalCoef[channelCount];
        for (int chan = lowChan; chan <= highChan; chan++) {
            mScanCalCoefs[chan - lowChan] = mCalCoefs.get(getCalCoefIndex(chan, chanMode, range));
        }
        SetScanInfo(channelCount, numPoints, getSampleSize(), getResolution(), options, getTransferMode(), data);
        // The transfer thread is started and seen running before CMD_AINSCAN_START is sent.
        InitializeTransfers(stagesize);

        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            StopBackground();
            return errInfo;
        }

        return ErrorInfo.NOERROR;
    }

    /**
     * Maps a range to the device gain code (0, 1, 3 or 5); any other range returns BADRANGE and
     * leaves gainCode unchanged.
     */
    private ErrorInfo mapGainCode(Range range, LongRef gainCode) {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        switch (range) {
            case BIP10VOLTS:
                gainCode.setValue(0);
                break;

            case BIP5VOLTS:
                gainCode.setValue(1);
                break;

            case BIP2VOLTS:
                gainCode.setValue(3);
                break;

            case BIP1VOLTS:
                gainCode.setValue(5);
                break;

            default:
                errInfo = ErrorInfo.BADRANGE;
                break;
        }

        return errInfo;
    }

    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) {
        int gainIndex;
        switch (range) {
            case BIP10VOLTS:
                gainIndex = 0;
                break;

            case BIP5VOLTS:
                gainIndex = 1;
                break;

            case BIP2VOLTS:
                gainIndex = 3;
                break;

            case BIP1VOLTS:
                gainIndex = 5;
                break;

            default:
                return -1;
        }

        return getNumChans(chanMode) * gainIndex + channel;
    }

    /**
     * Ends the transfer thread, polling every 1 ms while its status is 1, then sends CMD_AINSTOP
     * even when no thread exists, and marks the scan idle.
     */
    ErrorInfo StopBackground() {
        if (mBulkInTransferThread != null) {
            mBulkInTransferThread.terminateTransfer();
            while (mBulkInTransferThread.getStatus() == 1) {
                try {
                    Thread.sleep(1);
                } catch (java.lang.InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("", "Wating for bulk transfer thread to complete.");
            }
        }
        ErrorInfo errorInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        mScanStatus = 0;
        return errorInfo;
    }

    void SetScanInfo(int chanCount,
                     int samplePerChanCount,
                     int sampleSize,
                     int sampleBitness,
                     EnumSet<AiScanOption> scanOptions,
                     TransferMode transferMode, double[][] dataBuffer) {
        mChanCount              = chanCount;
        mSamplePerChanCount     = samplePerChanCount;
        mScanOptions            = scanOptions;
        mTransferMode           = transferMode;
        mDataBuffer             = dataBuffer;

        // CONTINUOUS makes the write cursor wrap to sample 0 instead of ending the scan.
        if (!mScanOptions.contains(AiScanOption.CONTINUOUS)) {
            mRecycle                = false;
        } else {
            mRecycle                = true;
        }

        mFullScale              = (1 << getResolution()) - 1;

        return;
    }

    /**
     * Resets the cursor and counters, then starts the reader thread with a 1000 ms timeout and
     * blocks until its status leaves 0.
     */
    void InitializeTransfers(int stageSize) {
        mStageSize = stageSize;

        mCurrentWriteLocationChan   = 0;
        mCurrentWriteLocationSample = 0;
        mAllSamplesReceived         = false;
        mTotalSamplePerChanTransfered = 0;
        mStopForced                 = false;
        mResubmit                   = true;
        mScanStatus                 = 1;    // scan state to scanning

        if (mStageSize > 16384) {
            mStageSize = 16384;
        }

        mBulkInTransferThread = new BulkInSyncTransferThread(daqDev(), this, mStageSize, 1000);
        mBulkInTransferThread.setPriority(Thread.MAX_PRIORITY);
        mBulkInTransferThread.start();

        // wait until the transfer thread has left its initial state
        while (mBulkInTransferThread.getStatus() == 0) {
            try {
                Thread.sleep(1);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("", "Wating for bulk transfer thread to start.");
        }

        Log.d("Xfer In", "StageSize = " + mStageSize);

        return;
    }

    /**
     * Synchronized so completions update the cursor one at a time; getStatus reads the same fields
     * without locking.
     */
    public synchronized void BulkInRequestCompletionRoutine(ByteBuffer dataBuffer, int dataBufferSize) {
        Log.d("Xfer In", "BulkInRequestCompletionRoutine <------------");

        if (dataBufferSize > 0) {
            // Assuming getSampleSize() is 2, a 512-byte buffer gives 256 samples; any odd trailing
            // byte is ignored.
            int numOfSample = dataBufferSize / getSampleSize();
            int numOfSampleCopied = 0;

            // skip copying once all samples arrived or the scan was stopped
            if (!mAllSamplesReceived && !mStopForced) {
                while (numOfSampleCopied < numOfSample) {
                    // raw 16-bit ADC reading
                    long data = dataBuffer.getShort() & 0xffff;

                    if (mScanOptions.contains(AiScanOption.NOCALIBRATEDATA)) {
                        mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
                    } else {
                        // calibrated value = slope * raw + offset, rounded
                        double y = mScanCalCoefs[mCurrentWriteLocationChan].slope * data +
                                mScanCalCoefs[mCurrentWriteLocationChan].offset + 0.5;
                        // With slope 1.0 and offset 0.0, raw 1000 gives y = 1000.5, stored as
                        // 1000.
                        mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = (long)y;
                    }
                    numOfSampleCopied++;

                    // After the last channel of a set, the sample index moves forward.
                    if (mCurrentWriteLocationChan == mChanCount - 1) {
                        mCurrentWriteLocationChan = 0;
                        mTotalSamplePerChanTransfered++;

                        if (mCurrentWriteLocationSample == mSamplePerChanCount - 1) {
                            // end of the buffer: wrap around in continuous mode, otherwise done
                            if (mRecycle) {
                                mCurrentWriteLocationSample = 0;
                            } else {
                                // Leaving here drops any samples still unread in this buffer.
                                mAllSamplesReceived = true;
                                break;
                            }
                        } else {
                            mCurrentWriteLocationSample = mCurrentWriteLocationSample + 1;
                        }
                    } else {
                        mCurrentWriteLocationChan++;
                    }
                }
            }
        }

        // A finite scan ends here on the callback thread; a continuous scan runs until
        // StopBackground.
        if (!mRecycle && (mTotalSamplePerChanTransfered >= mSamplePerChanCount)) {
            mBulkInTransferThread.terminateTransfer();  // this does not stop the control thread and the device is still running
            mScanStatus = 0;
        }
        Log.d("Xfer In", "BulkInRequestCompletionRoutine ------------>");

    }

    @Override
    public Status getStatus() throws ULException {
        Status status = new Status();
        status.currentStatus = mScanStatus;
        int count = mTotalSamplePerChanTransfered;
        // Clearing the sign bit keeps the reported count non-negative.
        count &= 0x7fffffff;
        status.currentCount = count;
        return status;
    }
}
