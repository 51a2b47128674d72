/*
 * Drives the analog input of the USB-20x devices. The constructor fills the inherited capability
 * tables: an 8-channel single-ended voltage input, 12-bit samples, the ±10 V range only, and a
 * rate ceiling that depends on the product id. aIn reads one sample with a single query. aInScan
 * builds a 12-byte configuration through scanConfigArray, getChannelMask, calcPacerPeriod and
 * getOptionsCode, then arms the shared inbound transfer object before starting the device.
 * stopBackground halts a scan and drains any bulk requests still pending, either by a device flush
 * or by a short filler scan. setTrigger only stores mTrigMode, which takes effect when the next
 * scan configuration is built.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Encapsulates Analog Input Capabilities of the USB-20x devices.
 * Extends the Ai_UsbModule class.
 */
class Ai_Usb20x extends Ai_UsbModule
{

	private static final String TAG = "UL->" +   Ai_Usb20x.class.getSimpleName();

    /**
     * FIFO size, in samples, reported to the base class through setFifoSize.
     */
    private static final int FIFO_SIZE = (12 * 1024);

    /**
     * Largest pacer period that fits the 32-bit period field of the scan configuration. It also
     * sets the slowest rate the constructor reports.
     */
    private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL;

    // cmds
    private static final int CMD_AIN = 16;
    private static final int CMD_AINSCAN_START = 17;
    private static final int CMD_AINSTOP = 18;
    private static final int CMD_AINSCAN_CLEARFIFO  = 21;
    private static final int CMD_AIN_BULK_FLUSH		= 22;

    // AInScan configuration
    private static final byte TRIG_EDGE_RISING = 0x0;
    private static final byte TRIG_EDGE_FALLING = 0x1;
    private static final byte TRIG_LEVEL_HIGH = 0x2;
    private static final byte TRIG_LEVEL_LOW = 0x3;
    private static final int OVERRUN_BITMASK = 4;
    private static final int SCANRUNNING_BITMASK = 2;
    
    /**
     * Trigger code written as the last byte of every scan configuration. It holds one of the
     * TRIG_* constants and stays zero (rising edge) until setTrigger runs.
     */
    private byte mTrigMode;

    // //
    // Methods
    // //

    /*
     * Constructor.
     */
    Ai_Usb20x(UsbDaqDevice daqDev)
    {
        super(daqDev);
        
        // The slowest rate is the clock frequency divided by the longest pacer period, so it
        // follows whatever getClockFreq returns.
        double minRate = 0.0;

        // ==============
        // clock details
        // ==============

        // calculate the minimum sampling rate based on max pacer period
        minRate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;

        // add default and external clock as options
        EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
                AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER,
                AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO,
                AiScanOption.SINGLEIO, AiScanOption.NOCALIBRATEDATA);

        // //set the scan options
        setScanOptions(scanOptions);

        // Marks the device as paced by its internal clock, which calcPacerPeriod relies on unless
        // EXTCLOCK is given.
        hasPacer(true);

        // ======================
        // AI details
        // ======================
        // set the number of A/D channels
        setTotalNumChans(8);

        // set number of channels for each channel mode
        setNumChans(AiChanMode.SINGLE_ENDED, 8);

        // add the channel type range
        addChanType(0, 7, AiChanType.VOLTAGE);

        // set the resolution
        setResolution(12);

        // set the minimum rate
        setMinScanRate(minRate);

        // the USB-204 and USB-205 support the higher rate
        if((daqDev().getProductId() == DaqDeviceId.USB_204)
        		|| (daqDev().getProductId() == DaqDeviceId.USB_205))
        {
        	// Rate and throughput limits are equal here, so one channel can run at the full
        	// aggregate rate. calcPacerPeriod divides this limit by the channel count.
        	setMaxScanRate(500000.0);
        	setMaxThroughput(500000.0);
        }
        else
        {
        	setMaxScanRate(100000.0);
        	setMaxThroughput(100000.0);
        }
        // set the max burst rate
        setMaxBurstRate(0.0);
        // Zero burst limits mean no burst mode is offered.
        setMaxBurstThroughput(0.0);

        // set the fifo size
        setFifoSize(FIFO_SIZE);

        // Single-ended is the only mode aLoadQueue accepts. The zero differential queue length
        // therefore never admits a differential queue.
        setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));

        // set ADC ranges
        addSupportedRanges();

        // set the supported A/D units
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));

        // set the supported trigger types
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW,
                TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));

        // =============================
        // scan queue - Channel Type
        // =============================
        // set the maximum queue length - changes depending on the channel type

        // single-ended
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
        // A queue may hold at most 8 elements, one per channel. This fits the unique-and-ascending
        // rule enforced in aLoadQueue.
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);

        // set supported queue types
        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL));

        // set the chanQueueLimitations - unique and ascending
        setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE,
                AiChanQueueLimitation.ASCENDING));

        // ==========
        // misc
        // ==========
        // set the start address of ADC calibration coefficients
        setCalCoefsStartAddr(0);

        // set the start address of ADC calibration date
        setCalDateAddr(64);

        // set the number of ADC calibration coefficients to read
        setCalCoefCount(8);

        // set the sample trasnfer size in bytes (12-bit sample = 2)
        setSampleSize(2);

        // set the status register bit masks for overruns
        setOverrunBitMask(OVERRUN_BITMASK);
        // The base class reads the status register with these masks to detect FIFO overruns and
        // whether a scan is still running.
        setScanRunningBitMask(SCANRUNNING_BITMASK);

    }// end Ai_Usb20x(UsbDaqDevice daqDev)

    /*
     * Do everything necessary to initialize in a background thread.
     */
    @Override
    void initialize()
    {
        // Coefficients are loaded before the default trigger is set. A ULException from either
        // step is printed and not rethrown, so initialization continues.
        try {

            loadAdcCoefficients();
            
            // Default the trigger to trigger at zero crossing.
            setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
        }
        catch(ULException e)
        {
        	e.printStackTrace();
        }

    }

    /*
     * Perform an A/D conversion on the specified channel, channel mode, range,
     * and return the data in the selected units.
     */
    @Override
    public synchronized double aIn(int channel, AiChanMode chanMode,
            Range range, AiUnit unit) throws ULException
    {

        // The 2-byte reply is read as an unsigned count, so it covers 0 to 65535 before calData
        // converts it to the requested unit.
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        double data = 0;

        check_AIn_Args(channel, chanMode, range, unit);

        // This call only validates the range and throws BADRANGE for anything but BIP10VOLTS. Its
        // return value is not used.
        mapRangeCode(chanMode, range);

        // perform the a/d conversion
        // use 0 for range code here as the 20x does not support
        // internal ranges
        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
        // The channel goes in the value field of the query. The index field stays 0 because the
        // device has a single input range.
        errInfo = daqDev().query(CMD_AIN, channel, 0, aiDataBuf.array(),
                aiDataBuf.capacity(), 1000);

        if(errInfo == ErrorInfo.NOERROR)
        {
            // Masking with 0xFFFF stops sign extension, so a reading of 0x8000 becomes 32768 and
            // not -32768.
            long rawData = aiDataBuf.getShort() & 0XFFFF;

            data = calData(channel, chanMode, range, rawData, unit);

        } else
        {
            throw new ULException(getAppContext(), errInfo);
        }

        return data;

    }// end aIn

    /*
     * Scan a range of A/D channels and return the data in the selected units.
     */
    @Override
    public synchronized double aInScan(int lowChan, int highChan,
            AiChanMode chanMode, Range range, int samplesPerChan, double rate,
            EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
            throws ULException
    {

        // intialize local variables
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // Coefficients are chosen per channel from the range and options. They are handed to the
        // transfer object so samples can be calibrated as they arrive.
        CalCoef[] calCoefs = null;
        
        // This must run before scanConfigArray, because getOptionsCode reads the transfer mode it
        // sets.
        setTransferMode(options, rate);

        // With a loaded queue the count is the queue length. Otherwise it is the inclusive channel
        // span, e.g. channels 2..5 give 4.
        int chanCount = (queueEnabled()) ? queueLength() : highChan
                - lowChan + 1;

        // Stage size is the transfer chunk size, derived from rate, channel count and samples per
        // channel. It is passed to initializeTransfers below.
        int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

        // set up the calibration coeffiecients
        calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options,
                unit);

        // Set up the scan configuration array
        ByteBuffer scanCfg = scanConfigArray(lowChan, highChan,
        			samplesPerChan, rate, options);

        /* See if the pipe will return failure now */
        LongRef pipeStatus = new LongRef();
        // The pipe status is read, but errInfo is overwritten by the FIFO clear on the next line.
        errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
        
        //  clear
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

        // start the scan
        if(errInfo == ErrorInfo.NOERROR)
        {
        	// The transfer error is reset and the transfer object is armed before
        	// CMD_AINSCAN_START, so inbound transfers are set up before the device is told to
        	// start.
        	mTransferErrInfo = ErrorInfo.NOERROR;
        	daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, 
        			getSampleSize(), getResolution(), options, getTransferMode(), 
        			calCoefs, unit, data);
         	
        	daqDev().mTransferIn.initializeTransfers(stageSize);

        	errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0,
                    scanCfg.array(), scanCfg.limit(), 1000);
        }

        // On success the scan state is set and a status timer starts polling. The returned rate
        // was computed by calcPacerPeriod during scanConfigArray.
        if(errInfo == ErrorInfo.NOERROR)
        {
            // scan running
            setScanState(1);
            // start a timer to check the status
            startStatusTimer();

            return actualScanRate();
        } else
        {
            // On failure, stopBackground cancels whatever transfers or timer were already started
            // before the exception is raised.
            stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }

    }// end aInScan()

    /*
     * Setup the configuration array for aInScan
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints,
            double rate, EnumSet<AiScanOption> options)
    {

        // The layout is: bytes 0–3 scan count, bytes 4–7 pacer period, byte 8 channel mask, byte 9
        // option code, byte 10 trigger source, byte 11 trigger mode. Writes use absolute indexes.
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(12);
        int scanCount = numPoints;
        long period;

        // Update the chanMask
        byte channelMask = getChannelMask(lowChan, highChan);

        int chanCount = queueEnabled() ? queueLength() : highChan
                - lowChan + 1;

        // Set the scan period
        period = calcPacerPeriod(rate, chanCount, options);

        // Set the the scan options in the configuration buffer
        byte optionCode = getOptionsCode(options);

        // 0 selects the internal trigger. 1 selects the external trigger input when EXTTRIGGER is
        // requested.
        byte trigSource = 0;

        // Set the trigger on external input
        if(options.contains(AiScanOption.EXTTRIGGER))
        {
        	trigSource = 1;
        } 

        // If this is continuous then set scanCount to zero
        if(options.contains(AiScanOption.CONTINUOUS))
        {
        	// A scan count of zero is how a continuous scan is requested.
        	scanCount = 0;
        }

        // update the buffer
        scanCfg.putInt(0, scanCount);
        // Narrowing keeps the low 32 bits. The maximum period 0xFFFFFFFF therefore becomes -1 as
        // an int but is sent as the same four bytes.
        scanCfg.putInt(4, (int)period);
        scanCfg.put(8, channelMask);
        scanCfg.put(9, optionCode);
        scanCfg.put(10, trigSource);
        scanCfg.put(11, mTrigMode);
        
        return scanCfg;

    }

    /*
     * Determine the channel mask for the scan
     */
    byte getChannelMask(int lowChan, int highChan)
    {
        // One bit per channel in a byte, which covers channels 0–7. Example: lowChan 2, highChan 4
        // sets bits 2, 3 and 4, giving 0x1C.
        byte chanMask = 0;
        
        // Update the chanMask
        if(!queueEnabled())
        {
            for(int chan = lowChan; chan <= highChan; ++chan)
            {
                chanMask |= (1 << chan);
            }
        }
        else
        {
            for(int i = 0; i < queueLength(); i++)
            {
                // In queue mode, each queued channel sets its own bit. Because aLoadQueue requires
                // ascending channels, the mask alone describes the order.
                chanMask |= (1 << mAQueue.get(i).channel);
            }
        }
        
        return chanMask;
        
    }
    /*
     * Determine the scan period based on rate, chanCount and options
     */
    long calcPacerPeriod(double rate, int chanCount,
            EnumSet<AiScanOption> options)
    {
        // As a side effect, the method stores the achieved rate through setActualScanRate, which
        // aInScan later returns.
        double actualRate;
        double clockFreq ;
        long period = 0;

        // if external, default period to 0
        if(!options.contains(AiScanOption.EXTCLOCK))
        {
                // Get the clock frequency
                clockFreq = daqDev().getClockFreq();

                // Set the scan period
                period = (long) (clockFreq / (rate * chanCount));

                // Set the actual rate
                if(period > 0)
                {
                    // The period counts from zero, so one is subtracted. Example: a clock of
                    // 1,000,000, rate 1000 and 2 channels give (long)(1e6/2000) = 500, then 499.
                    // The actual rate is 1e6/((499+1)*2) = 1000.
                    period -= 1;
                }

                // calculate the actual rate (samples/sec)
                actualRate = clockFreq / ((period + 1) * chanCount);

                // If the rounded period still runs faster than the per-channel share of the
                // maximum rate, the period is raised one step at a time. For example, a maximum of
                // 100000 with 2 channels allows up to 50000 per channel.
                while(actualRate > (getMaxScanRate(options) / chanCount))
                {
                    ++period;
                    actualRate = clockFreq / ((period + 1.0) * chanCount);
                }

                // The period is clamped to the 32-bit field. The actual rate already stored is not
                // recomputed after clamping.
                if(period > MAX_PACER_PERIOD)
                {
                    period = MAX_PACER_PERIOD;
                }
        }// end if(!options.contains(AiScanOption.EXTCLOCK))
        else
        {
            // for external clock, set the actualRate = rate
            actualRate = rate;
        }
        // set the scan period and the actual rate in the
        // private data struct
        setActualScanRate(actualRate);

        return period;
    }
    
    /**
     * The result depends only on mTransferMode: bit 0 is 0 for BLOCKIO and 1 otherwise, and bit 7
     * is always set. BLOCKIO thus yields 0x80 and the other modes 0x81.
     */
    private byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        byte optcode;
        
        optcode = (byte) ((mTransferMode == TransferMode.BLOCKIO) ? 0 : 1);
    	optcode |= 0x80;
    	return optcode;
    }

    /*
     * Load the allocated ArrayList of scan channel info. For the Usb20x
     * devices each element in the queue contains a channel. We
     * consider the range to be "channel, or physical" mode. The gain is always
     * in the default.
     * 
     * Handling the Single Ended (Channel) channel mode.
     */
    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
    {

        // zero size is OK here, it just clears the queue
        if(queue == null || queue.length == 0)
        {
        	// A null or empty array clears the queue, so scans fall back to the lowChan..highChan
        	// span.
        	mAQueue = null;
        	return;
        }

        int i;

        // Elements are collected in a temporary list and assigned only after every check passes. A
        // rejected queue therefore leaves the previous queue untouched.
        ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

        // the first element sets the rule
        AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
        // The first element's mode is the reference that every later element must match
        // (MIXEDCHANMODE otherwise).
        int rangeCode = 0;

        EnumSet<AiChanMode> supportedChanModes = getChanModes();

        // load the queue, checking each element and the queue as we go
        for(i = 0; i < queue.length; i++)
        {
            // case 1: the element is NULL
            if(queue[i] == null)
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // case 2: unsupported channel mode
            if(queue[i].mode == null || !supportedChanModes.contains(queue[i].mode))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
            }

            // case 3: the queue is bigger than max for the channel mode
            if(queue.length > getMaxQueueLength(queue[i].mode))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
            }

            // case 4: not all channel modes in the queue were the same
            if(chanMode != queue[i].mode)
            {
                throw new ULException(getAppContext(),
                        ErrorInfo.MIXEDCHANMODE);
            }

            // case 5: bad channel number
            if(queue[i].channel >= getNumChans(chanMode))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // case 6: the channels are not unique and ascending, (all device)
            // follow
            // these rules for ALL channel modes
            if((i > 0) && (queue[i].channel <= queue[i - 1].channel))
            {
                // Each channel must be strictly greater than the one before. {1, 3, 5} passes,
                // while {3, 3} or {4, 2} fail here with BADADCHAN.
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // case 7: all channel modes are in the same range
            rangeCode = mapRangeCode(chanMode, queue[i].range);

            // The element is added only after mapRangeCode has accepted its range, so a
            // non-BIP10VOLTS range throws BADRANGE.
            tempAQueue.add(queue[i]);
        }// end loop to check the queue

        mAQueue = tempAQueue;

    }// end aLoadQueue(AQueueElements[] queue)

    /*
     * Set up the trigger - TRIG_HIGH/TRIG_LOW select a level trigger,
     * TRIG_POS_EDGE/TRIG_NEG_EDGE select an edge trigger.
     */
    @Override
    synchronized void setTrigger(int trigChan, TriggerType type,
            double lowThreshold, double highThreshold, ThresholdUnit unit,
            long retriggerCount) throws ULException
    {
        if(type == null)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // Only type and retriggerCount are examined. The channel, thresholds and threshold unit do
        // not affect the device configuration.
        switch(type)
        {
        case TRIG_HIGH:
        	mTrigMode = TRIG_LEVEL_HIGH;
            break;
        case TRIG_LOW:
        	mTrigMode = TRIG_LEVEL_LOW;
            break;
        case TRIG_POS_EDGE:
        	mTrigMode = TRIG_EDGE_RISING;
        	break;
        case TRIG_NEG_EDGE:
        	mTrigMode = TRIG_EDGE_FALLING;
            break;
        default:
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // mTrigMode is already updated by the time this check runs, so an oversized retrigger
        // count throws but still leaves the new trigger mode in place.
        if(retriggerCount > Integer.MAX_VALUE)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        }
    }

    /**
     * validate the range for each channel mode and set the rangeCode if the
     * arguments are okay
     */
    private int mapRangeCode(AiChanMode chanMode, Range range)
            throws ULException
    {
        // Zero is the only code, matching the single supported range. The method exists to reject
        // any other range.
        int rangeCode = 0;

        // only BIP10VOLTS is supported
        if(range != Range.BIP10VOLTS)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        return rangeCode;
    }// end mapRangeCode

    /*
     * Return the index into caltable given the channel, mode, and range.
     */
    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)
    throws ULException
    {
    	check_GetCalCoefIndex_Args(channel, chanMode, range);
    	// There is one coefficient set per channel, indexed by channel number. This matches the 8
    	// coefficients the constructor asks to load.
    	return channel;
    }


    /*
     * Tells the base class the ranges for each channel mode.
     */
    void addSupportedRanges()
    {
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);

    }// end addSupportedRanges()

    /*
     * Stop a currently executing background operation.
     */
    @Override
    void stopBackground() throws ULException
    {
    	// The timer is cancelled and inbound transfers are stopped before CMD_AINSTOP is sent. The
    	// errInfo from the stop command is later replaced if a drain runs.
    	if (mStatusTimer != null)	
    		mStatusTimer.cancel();
    	daqDev().mTransferIn.stopTransfer();
    	
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        
        try {
			// The short pause gives in-flight transfers time to complete before the pending count
			// is read. An interrupt only prints the stack trace.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        // did a scan complete ?
        // if there are still outstanding transfers, consume them all
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        // Requests still pending after the stop are drained in one of two ways. Product ids 299
        // and 300 use the device bulk flush; other ids run a filler scan.
        if(numOFRequestsPending > 0)
        {

        	// the USB-202 and USB-205 flush the bulk requests
        	if((daqDev().getProductId() == DaqDeviceId.USB_202)
        			|| (daqDev().getProductId() == DaqDeviceId.USB_205))
        		errInfo = aInBulkFlush();
        	else
        		errInfo = consumePendingRequests();
        	
        }
        
        // The base-class cleanup always runs, even when draining failed. The error is thrown only
        // afterwards.
        super.stopBackground();

        if(errInfo != ErrorInfo.NOERROR)
        {
        	throw new ULException(getAppContext(), errInfo);
        }

    }// end Ai_UsbModule stopBackground

    /*
     * Consume all of the outstanding transfers by running a short scan
     * that fills the pending requests.
     */
    ErrorInfo consumePendingRequests()
    {
        Log.d(TAG, "ConsumePendingRequests<-----");
        // Resubmission is stopped first, so each completed request lowers the pending count
        // instead of being requeued.
        daqDev().mTransferIn.stopResubmission();

        // variables
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // The queue is saved and cleared while the filler scan is configured, then restored once
        // it finishes.
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        mAQueue = null;

        // Use a sample rate of at most 50 kHz
        double rate = 50000.0;

        // The filler rate is 50000, or the device maximum if that is lower.
        if(rate > getMaxScanRate())
        {
            rate = getMaxScanRate();
        }

        // Set up options
        EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);

        setTransferMode(options, rate);

        // The filler scan asks for exactly as many samples as there are pending requests, on
        // channel 0, so the device produces data to complete them.
        int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "Scan Count:" + numPoints);

        // set up the configuration array
        ByteBuffer scanCfg = scanConfigArray(0, 0, // chls
                numPoints, rate, options);

        // start the scan
        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(),
                scanCfg.limit(), 1000);

        if(errInfo != ErrorInfo.NOERROR)
        {
            Log.d(TAG, "Unable to start scan !!!!");
            mAQueue = tempAQueue;
            return errInfo;
        }

        // A busy wait with yield until every pending request has completed. It has no timeout.
        while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
        {
            Thread.yield();
        }

        // The device is stopped again after the filler data has been consumed. The result of this
        // stop becomes the return value.
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0,
                1000);

        mAQueue = tempAQueue;
        tempAQueue = null;

        Log.d(TAG, "ConsumePendingRequests----->");
        return errInfo;
    }// end Ai_UsbModule ConsumePendingRequests

    /*
     * Consume all of the outstanding transfers by asking the device to
     * flush the pending bulk requests.
     */
    ErrorInfo aInBulkFlush()
    {
        Log.d(TAG, "aInBulkFlush<-----");
        daqDev().mTransferIn.stopResubmission();

        // variables
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // The number of pending requests is sent as the value argument of the flush command.
        int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d(TAG, "Num Requests pending:" + numRequests);

        // flush the pending bulk requests
        errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null,
                0, 1000);

        // Once the flush is sent, waits, yielding, until the transfer object reports no pending
        // requests; a failed flush completes none and is returned at once.
        while(errInfo == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
        {
            Thread.yield();
        }

        Log.d(TAG, "aInBulkFlush----->");
        return errInfo;
    }// end Ai_UsbModule aInBulkFlush

}// end class
