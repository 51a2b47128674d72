/*
 * Drives a 16-channel, 10-bit analog input device over USB. The constructor records its limits:
 * single-ended channels only, one 0–5 V range, pacer-clocked scans, and no triggers. aIn performs
 * a single blocking read. aInScan builds a 10-byte scan configuration with scanConfigArray,
 * getChannelMask and calcPacerPeriod, prepares the shared mTransferIn bulk transfers, and sends
 * the start command. A status timer then follows the running scan. stopBackground cancels that
 * timer, stops the device and drains any still-pending bulk requests with aInBulkFlush before the
 * base class cleans up.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Encapsulation of analog input module for a USB-101 based device.
 *
 */
class Ai_Usb101 extends Ai_UsbModule
{
    private static final String TAG = "UL->" + Ai_Usb101.class.getSimpleName();
    private static final int FIFO_SIZE = 512;
    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x11;
    private static final int CMD_AINSTOP = 0x12;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
    private static final int CMD_AIN_BULK_FLUSH = 0x16;
    private static final int OVERRUN_BITMASK = 0x04;
    private static final int SCANRUNNING_BITMASK = 0x02;

    private static final int MAX_PRESCALE = 256;
    private static final int MAX_PRELOAD = 65534;


    Ai_Usb101(UsbDaqDevice daqDevice)
    {
        super(daqDevice);

        // Slowest scan the pacer can reach, with the largest prescale and the largest preload:
        // clock / (65535 * 256). The integer product 16,776,960 fits in an int.
        double minRate = daqDev().getClockFreq() / ((MAX_PRELOAD + 1) * MAX_PRESCALE);

        EnumSet<AiScanOption> scanOptions = EnumSet.of(
                AiScanOption.DEFAULTIO,
                AiScanOption.CONTINUOUS,
                AiScanOption.BLOCKIO,
                AiScanOption.SINGLEIO,
                AiScanOption.NOCALIBRATEDATA
                );

        setScanOptions(scanOptions);
        hasPacer(true);

        setTotalNumChans(16);
        setNumChans(AiChanMode.SINGLE_ENDED, 16);
        addChanType(0, 15, AiChanType.VOLTAGE);

        setResolution(10);

        setMinScanRate(minRate);
        setMaxScanRate(25000.0);
        setMaxThroughput(25000.0);

        setMaxBurstRate(0.0);
        setMaxBurstThroughput(0.0);

        setFifoSize(FIFO_SIZE);

        setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
        addSupportedRanges();

        setUnits(EnumSet.of(
                AiUnit.VOLTS,
                AiUnit.COUNTS));

        setTriggerTypes(EnumSet.noneOf(TriggerType.class));

        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);

        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL));
        setChanQueueLimitations(EnumSet.of(
                AiChanQueueLimitation.UNIQUE,
                AiChanQueueLimitation.ASCENDING));

        setCalCoefsStartAddr(0);
        setCalDateAddr(0x80);

        setCalCoefCount(16);
        setSampleSize(2);
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);
    }

    @Override
    void initialize()
    {
        try
        {
            // Loading coefficients or setting the trigger can fail here. The failure is only
            // printed, so construction and initialization still continue.
            loadAdcCoefficients();
            setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0, null, 0x0);
        } catch (ULException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized double aIn(int channel,
                                   AiChanMode chanMode,
                                   Range range,
                                   AiUnit unit) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        double data = 0.0;
        check_AIn_Args(channel, chanMode, range, unit);
        // The returned code is discarded. The call only throws BADRANGE for anything other than
        // UNI5VOLTS.
        mapRangeCode(chanMode, range); // validates the range only

        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
        int aiDataOut = 0;
        errInfo = daqDev().query(CMD_AIN, channel, aiDataOut, aiDataBuf.array(), aiDataBuf.capacity(), 1000);

        if (errInfo == ErrorInfo.NOERROR) {
            // The two sample bytes are read as a signed short and masked back to 0..65535. For
            // example, 0xFFFF reads as -1 and becomes 65535 before calibration.
            long rawData = (long) (aiDataBuf.getShort() & 0xffff);  //unsigned
            data = calData(channel, chanMode, range, rawData, unit);
        }
        else {
            throw new ULException(getAppContext(), errInfo);
        }

        return data;
    }

    @Override
    public synchronized double aInScan(int lowChan,
                                       int highChan,
                                       AiChanMode chanMode,
                                       Range range,
                                       int samplesPerChan,
                                       double rate,
                                       EnumSet<AiScanOption> options,
                                       AiUnit unit,
                                       double[][] data) throws ULException {

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        setTransferMode(options, rate);

        // When a loaded queue is active, its length sets the channel count and lowChan/highChan do
        // not. Otherwise a 2..4 range gives 3 channels.
        int chanCount = this.queueEnabled() ? this.queueLength() :
        (highChan - lowChan) + 1;

        int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

        ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);

        final int timeout = 1000;

        LongRef pipeStatus = new LongRef();
        errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

        // The device FIFO is cleared before the transfers are set up and the scan is started. Only
        // then does the START command go out with the configuration bytes.
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, timeout);

        if(errInfo == ErrorInfo.NOERROR)
        {
            // The transfer error state is reset for the new scan. Scan geometry, calibration and
            // the destination array are handed to mTransferIn before initializeTransfers sizes its
            // stages.
            mTransferErrInfo = ErrorInfo.NOERROR;

            daqDev().mTransferIn.setScanInfo(chanCount,
                    samplesPerChan,
                    getSampleSize(),
                    getResolution(),
                    options,
                    getTransferMode(),
                    calCoefs,
                    unit,
                    data);

            daqDev().mTransferIn.initializeTransfers(stageSize);

            errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), timeout);
        }


        if (errInfo == ErrorInfo.NOERROR) {
            setScanState(1);    //scan is now active.
            startStatusTimer();
        }
        else {
            // If clearing the FIFO or starting the scan failed, the device and transfers are
            // stopped before the error is raised.
            stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }

        // Returns the rate that calcPacerPeriod stored while the configuration was built, not the
        // requested rate.
        return actualScanRate();
    }

    ByteBuffer scanConfigArray(int lowChan,
                               int highChan,
                               int numPoints,
                               double rate,
                               EnumSet<AiScanOption> options)
    {
        // The configuration layout is: bytes 0–3 hold the scan count (0 means continuous), byte 4
        // the prescale index, bytes 5–6 the pacer period, bytes 7–8 the channel mask, and byte 9 the
        // option code.
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

        int scanCount = numPoints;
        short channelMask = getChannelMask(lowChan, highChan);

        int chanCount = this.queueEnabled() ? this.queueLength() :
                        (highChan - lowChan) + 1;

        PacerParams pacerParams = calcPacerPeriod(rate, chanCount, options);
        byte optionCode = getOptionsCode(options);

        if(options.contains(AiScanOption.CONTINUOUS))
            scanCount = 0;

        scanCfg.putInt(0, scanCount);
        scanCfg.put(4, (byte) pacerParams.prescale_index);
        scanCfg.putShort(5, (short) pacerParams.period);
        scanCfg.putShort(7, channelMask);
        scanCfg.put(9, optionCode);

        return scanCfg;
    }

    short getChannelMask(int lowChan, int highChan)
    {
        // Each scanned channel sets its own bit. For example, lowChan 2 and highChan 4 set bits 2,
        // 3 and 4, giving 0x1C. With a queue, the bits come from the queued channels instead.
        short chanMask = 0;

        if (!queueEnabled()) {
            for (int chan = lowChan; chan <= highChan; chan++) {
                chanMask |= 1 << chan; // get the channel mask
            }
        }else
        {
            for(int i = 0; i < queueLength(); i++) {
                AQueueElement el = mAQueue.get(i);
                chanMask |= 1 << el.channel;
            }
        }

        return chanMask;
    }

    PacerParams calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options)
    {
        double clockFreq = daqDev().getClockFreq();

        PacerParams pacerParams = new PacerParams();

        if (options.contains(AiScanOption.EXTCLOCK) == false) {
            double prescaler = 1.0;
            int prescaler_index = 0;
            // The period is sized for the whole channel set: the per-channel rate times chanCount
            // gives the pacer frequency. The prescaler doubles until the preload fits in 65534.
            // For example, with a 12,000,000 Hz clock, rate 10 and 1 channel, the prescaler
            // reaches 32 (index 5) and the preload is 37499.
            double preload = (clockFreq / (rate * prescaler * chanCount)) - 1.0;

            while (preload > MAX_PRELOAD) {
                prescaler *= 2.0;
                prescaler_index++;
                preload = (clockFreq / (rate * prescaler * chanCount)) - 1.0;
            }

            /* if prescaler exceeds available hardware prescale values - limit */
            if (prescaler_index > 8) {
                prescaler = 256.0;
                prescaler_index = 8;
                preload = (clockFreq / (rate * prescaler * chanCount)) - 1.0;
            }

            pacerParams.prescale_index = prescaler_index;

            if(preload < 0.0)
                pacerParams.period = 0;
            else if(preload > MAX_PRELOAD)
                pacerParams.period = MAX_PRELOAD;
            else
                pacerParams.period = (int) preload;

            // Recomputes the rate the truncated period actually gives. Continuing the example:
            // 12,000,000 / 32 / 37500 / 1 = 10 Hz. With 2 channels at rate 1000 and no prescale,
            // the period is 5999 and the rate is again exactly 1000.
            double actualrate = clockFreq;
            //calculate rate based on clock/prescale/value+1
            actualrate /= prescaler;
            actualrate /= (double) (pacerParams.period + 1);
            actualrate /= (double) chanCount;
            setActualScanRate(actualrate);
        } else { /* if external clock is enabled */
            // With an external clock, the device is not paced internally, so the requested rate is
            // reported unchanged.
            pacerParams.prescale_index = 0;
            pacerParams.period = 0;
            setActualScanRate(rate);
        }

        return pacerParams;
    }

    private byte getOptionsCode(EnumSet<AiScanOption> options) {
        byte optcode;
        // Bit 0 is 0 for BLOCKIO transfers and 1 otherwise. Bit 7 is always set.
        optcode = (byte) (mTransferMode == TransferMode.BLOCKIO ? 0 : 1);
        optcode |= 0x80;

        return optcode;
    }

    @Override
    synchronized void aLoadQueue(AQueueElement aQueue[]) throws ULException
    {
        // A null or empty array removes the queue. Scans then use the lowChan..highChan range.
        if(aQueue == null || aQueue.length == 0)
        {
            mAQueue = null;
            return;
        }

        // Elements are collected separately and mAQueue is replaced only after every element
        // passes, so a rejected queue leaves the previous one in place.
        ArrayList aQueueList = new ArrayList<AQueueElement>();

        AiChanMode chanMode = aQueue[0].mode;
        int rangeCode = 0;

        EnumSet<AiChanMode> supportedChanModes = getChanModes();

        for(int i=0; i<aQueue.length; i++)
        {
            if(aQueue[i] == null)
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

            if(aQueue[i].mode == null || !supportedChanModes.contains(aQueue[i].mode))
                throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

            if(aQueue.length > getMaxQueueLength(aQueue[i].mode))
                throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);

            // All elements must share the first element's mode. Channels must also strictly
            // increase, which rules out duplicates as well as descending order.
            if(chanMode != aQueue[i].mode)
                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);

            if(aQueue[i].channel >= getNumChans(chanMode))
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

            if( (i > 0) && (aQueue[i].channel <= aQueue[i-1].channel) )
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

            rangeCode = mapRangeCode(chanMode, aQueue[i].range); // ignored
            aQueueList.add(aQueue[i]);
        }

        mAQueue = aQueueList;
    }

    private int mapRangeCode(AiChanMode chanMode,
                             Range range) throws ULException
    {
        int rangeCode = 0;

        if(range != Range.UNI5VOLTS)
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);

        return rangeCode;
    }

    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode,
                        Range range) throws ULException
    {
        check_GetCalCoefIndex_Args(channel, chanMode, range);
        // The device has one calibration coefficient per channel, so the index is the channel
        // number itself (16 coefficients, 0..15).
        return channel;
    }

    void addSupportedRanges()
    {
        addRange(AiChanMode.SINGLE_ENDED, Range.UNI5VOLTS);
    }

    @Override
    void stopBackground() throws ULException
    {
        if(mStatusTimer != null)
            mStatusTimer.cancel();
        daqDev().mTransferIn.stopTransfer();
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        try {
            // Waits 50 ms after the stop command so in-flight bulk requests can complete. Any that
            // are still pending are then flushed from the device.
            Thread.sleep(50);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "NumOfRequestPending = "+numOFRequestsPending);

        if(numOFRequestsPending > 0)
            errInfo = aInBulkFlush();

        // The base cleanup runs before any error is thrown. The error reported is the flush result
        // when a flush ran, otherwise the stop command's result.
        super.stopBackground();

        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
    }

    ErrorInfo consumePendingRequests()
    {
        Log.d(TAG, "ConsumePendingRequests<-----");
        // Resubmission is halted first, so the pending count can only fall.
        daqDev().mTransferIn.stopResubmission();

        ErrorInfo errInfo = ErrorInfo.NOERROR;
        // The queue is set aside so that scanConfigArray masks only channel 0. A finite single-IO
        // scan of exactly as many samples as there are pending requests is then run to fill them.
        // The queue is restored after the stop command.
        ArrayList tempAQueue = mAQueue;
        mAQueue = null;

        // The rate is fixed at 25000 and capped to the device maximum, which the constructor also
        // sets to 25000.
        double rate = 25000.0;
        if(rate > getMaxScanRate())
            rate = getMaxScanRate();

        EnumSet<AiScanOption> optionSet = EnumSet.of(AiScanOption.SINGLEIO);
        setTransferMode(optionSet, rate);

        int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "Scan Count:"+numPoints);
        ByteBuffer scanCfg = scanConfigArray(0, 0, numPoints, rate, optionSet);
        final int timeout = 1000;

        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), timeout);
        if(errInfo != ErrorInfo.NOERROR)
        {
            Log.d(TAG, "Unable to start scan !!!!");
            mAQueue = tempAQueue;
            return errInfo;
        }

        // Busy-waits until every outstanding request has been completed by the filler scan.
        while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            Thread.yield();

        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        mAQueue = tempAQueue;
        tempAQueue = null;

        Log.d(TAG, "ConsumePendingRequests----->");
        return errInfo;
    }

    ErrorInfo aInBulkFlush()
    {
        Log.d(TAG, "aInBulkFlush<-----");
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "Num Requests pending:"+numRequests);
        // The number of pending requests is passed as the command's value. Once it is sent, the
        // method yields until mTransferIn reports that none remain.
        errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);

        while (errInfo == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            Thread.yield();

        Log.d(TAG, "aInBulkFlush----->");
        return errInfo;
    }
}
