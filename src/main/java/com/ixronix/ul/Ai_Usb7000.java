/*
 * Implements analog input for a family of USB modules through vendor control transfers. A single
 * read sends the channel and range code as one query and calibrates the 16-bit reply. A scan sets
 * the rate floor and transfer mode, loads the channel queue and configures the pacer. It then arms
 * the bulk-in transfer engine and sends a start command, with subclasses supplying the
 * configuration bytes, range codes, queue loading and sync setting. setTrigger only records the
 * edge and retrigger count, and setupTrigger sends the edge when a scan asks for it. Stopping a
 * scan drains any still-pending bulk requests before the superclass cleanup runs.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A superclass for USB 7000 devices.
 * 
 * @see Ai_UsbModule
 */
abstract class Ai_Usb7000 extends Ai_UsbModule
{
    private static final String TAG = "UL->" + Ai_Usb7000.class.getSimpleName();

    /**
     * Lowest rate allowed for internally paced BURSTIO scans; aInScan raises smaller requested
     * rates to this value.
     */
    private static final double MIN_BURSTIO_RATE = 20;

    // Device commands
    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x11;
    private static final int CMD_AINSTOP = 0x12;
    private static final int CMD_AIN_BULK_FLUSH = 0x18;
    private static final int CMD_SETTRIG = 0x42;

    /**
     * Single payload byte of CMD_SETTRIG: a positive-edge trigger maps to rising and a
     * negative-edge trigger to falling.
     */
    private static final byte TRIG_EDGE_FALLING = 0;
    private static final byte TRIG_EDGE_RISING = (byte)1;

    // Masks for status byte from aInScan
    private static final int OVERRUN_BITMASK = 0x04;
    private static final int SCANRUNNING_BITMASK = 0x00;

    /**
     * Edge byte chosen by setTrigger (rising after initialize) and sent later by setupTrigger.
     */
    private byte mTrigMode;

    /**
     * Pacer limits: the prescaler doubles up to 256 (index 8), and the preload counter runs to
     * 65535, so the rate is clockFreq / (prescale * (preload + 1)).
     */
    private static final int MAX_PRESCALE = 256;
    private static final int MAX_PRELOAD = 65535;

    Ai_Usb7000( final UsbDaqDevice daqDevice )
    {
        super( daqDevice );

        //Set the minimum scan rate from the slowest pacer setting
        final double minRate = daqDev().getClockFreq() / ((MAX_PRELOAD + 1) * MAX_PRESCALE);
        setMinScanRate( minRate );

        //Set scan status bitmasks
        setOverrunBitMask( OVERRUN_BITMASK );
        setScanRunningBitMask( SCANRUNNING_BITMASK );

    }

    // ********** Public methods **************
    
    /*
     * Calls loadAdcCoefficients() and setTrigger().
     * (non-Javadoc)
     * @see com.ixronix.ul.Ai_UsbModule#initialize()
     */
    @Override
    void initialize()
    {
        // Errors here are printed and swallowed, so setup continues; the default trigger is a
        // positive edge with no retriggers.
        try
        {
            loadAdcCoefficients();
            setTrigger( 0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0 );
        }
        catch( ULException e )
        {
            e.printStackTrace();
        }
    }

    /*
     * Reads a single A/D input channel
     * (non-Javadoc)
     * @see com.ixronix.ul.Ai_UsbModule#aIn(int, com.ixronix.ul.AiChanMode, com.ixronix.ul.Range, com.ixronix.ul.AiUnit)
     */
    @Override
    public synchronized double aIn( final int channel, final AiChanMode chanMode, final Range range, final AiUnit unit )
            throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        double data = 0;

        // Validate arguments
        check_AIn_Args( channel, chanMode, range, unit );

        final int rangeCode = mapRangeCode( chanMode, range );

        final ByteBuffer aiDataBuf = DaqDevice.createByteBuffer( 2 );

        // Channel and range code are packed into two bytes and read back as one short, in the
        // buffer's byte order, to form the request value of the control query.
        final ByteBuffer outparams = DaqDevice.createByteBuffer( 2 );
        outparams.put( ( byte )channel ); //chan
        outparams.put( ( byte )rangeCode ); //rangeCode
        errInfo = daqDev().query( CMD_AIN,
                outparams.getShort( 0 ),
                ( short )0, /*index*/ aiDataBuf.array(), aiDataBuf.limit(), 1000 );

        if( errInfo == ErrorInfo.NOERROR )
        {
            // The raw sample is an unsigned 16-bit value
            long rawData = (long)(aiDataBuf.getShort() & 0xFFFF);
            data = calData(channel, chanMode, range, rawData, unit);
        }
        else
        {
            // Any query failure surfaces as a ULException carrying the returned ErrorInfo; no
            // partial value is returned.
            throw new ULException(getAppContext(), errInfo);
        }
        return data;
    }

    /*
     * Collects data from the specified A/D input channels at the specified rate and range.
     * Analog input data are stored in an array in the order they are acquired. 
     * (non-Javadoc)
     * @see com.ixronix.ul.Ai_UsbModule#aInScan(int, int, com.ixronix.ul.AiChanMode, com.ixronix.ul.Range, int, double, java.util.EnumSet, com.ixronix.ul.AiUnit, double[][])
     */
    @Override
    public synchronized double aInScan( final int lowChan, final int highChan, final AiChanMode chanMode,
            final Range range, final int samplesPerChan, double rate, final EnumSet<AiScanOption> options,
            final AiUnit unit, double[][] data ) throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // Set the minimum acceptable rate
        if( !options.contains( AiScanOption.EXTCLOCK ) )
        {
            if( options.contains( AiScanOption.BURSTIO ) )
            {
                if( rate < MIN_BURSTIO_RATE )
                {
                    rate = MIN_BURSTIO_RATE;
                }
            }
        }

        setTransferMode( options, rate );

        // Determine the number of channels being sampled 
        final int chanCount = queueEnabled() ? queueLength() : (highChan - lowChan) + 1;
        final int stageSize = calcStageSize( rate, chanCount, samplesPerChan );

        // Get the calibration coefficients for the scan
        CalCoef calCoefs[] = getScanCalCoefs( lowChan, highChan, chanMode, range, options, unit );

        // The queue is loaded before the configuration is built and before the start command is
        // sent.
        loadQueue( lowChan, highChan, chanMode, range );

        // Configure the scan state
        final ByteBuffer scanCfg = scanConfigArray( lowChan, highChan, samplesPerChan, rate, options );

        // Check the bulk in pipe
        LongRef pipeStatus = new LongRef();
        // Only a NOERROR pipe status lets the transfer engine arm and the start command go out;
        // otherwise the else branch below tears down and throws.
        errInfo = daqDev().getPipeStatus( daqDev().getBulkInEndpoint(), pipeStatus );

        setSync( options.contains( AiScanOption.EXTCLOCK ) );

        // The trigger byte goes to the device only for EXTTRIGGER or RETRIGGER; setupTrigger
        // throws before any transfer is armed.
        if( options.contains( AiScanOption.EXTTRIGGER ) || options.contains( AiScanOption.RETRIGGER ) )
        {
            setupTrigger();
        }

        if( errInfo == ErrorInfo.NOERROR )
        {
            // Set up the background thread to collect data to the set data buffer
            mTransferErrInfo = ErrorInfo.NOERROR;
            // The transfer engine receives the scan shape, calibration and destination array, and
            // its stage-sized requests are set up before CMD_AINSCAN_START is sent.
            daqDev().mTransferIn.setScanInfo( chanCount, samplesPerChan, getSampleSize(), getResolution(),
                    options, getTransferMode(), calCoefs, unit, data );
            daqDev().mTransferIn.initializeTransfers( stageSize );
            errInfo = daqDev().send( CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000 );
        }

        if( errInfo == ErrorInfo.NOERROR )
        {
            setScanState( 1 );
            startStatusTimer();
        }
        else
        {
            // Any failure tears down the background path, which stops transfers and sends the stop
            // command, before the error is thrown.
            stopBackground();
            throw new ULException( getAppContext(), errInfo );
        }
        // Returns the value last stored by setActualScanRate.
        return actualScanRate();
    }

    abstract ByteBuffer scanConfigArray( final int lowChan, final int highChan, final int samplesPerChan, double rate,
            final EnumSet<AiScanOption> options );
    
    /**
     * Doubles the prescaler until the preload fits in 16 bits. For example, with a 32 MHz clock
     * and 100 Hz, preloads of 319999, 159999 and 79999 are too large, and 39999 at prescale 8
     * (index 3) fits. That gives an actual rate of 32e6 / 8 / 40000 = 100 Hz, stored through
     * setActualScanRate.
     */
    PacerParams calcPacerPeriod( final double rate, final EnumSet<AiScanOption> options )
    {
        double clockFreq = daqDev().getClockFreq();
        PacerParams pacerParams = new PacerParams();

        if( !options.contains( AiScanOption.EXTCLOCK ) )
        {

            // Determine the clock prescale
            double prescaler = 1;
            int prescaler_index = 0x0;
            double preload = clockFreq / (prescaler * rate) - 1;

            while( preload > MAX_PRELOAD )
            {
                prescaler *= 2;
                prescaler_index++;
                preload = clockFreq / (prescaler * rate) - 1;
            }

            // Past eight doublings the prescaler is held at 256 and the preload recomputed; the
            // clamp below then caps it at 65535.
            if( prescaler_index > 8 )
            {
                prescaler = MAX_PRESCALE;
                prescaler_index = 8;
                preload = clockFreq / (prescaler * rate) - 1;
            }

            //set prescaler in pacer control register
            pacerParams.prescale_index = prescaler_index;

            // A negative preload arises when the rate exceeds clockFreq / prescaler, and it is
            // clamped to 0. Truncating to int rounds the period down, so the actual rate is at or
            // slightly above the request.
            if( preload < 0 )
            {
                preload = 0;
            }
            else if( preload > MAX_PRELOAD )
            {
                preload = MAX_PRELOAD;
            }
            pacerParams.period = (int)(preload);
            double actualrate = clockFreq;
            actualrate /= prescaler;
            actualrate /= (pacerParams.period + 1);

            setActualScanRate( actualrate );
        }
        else
        {
            // Board is externally clocked, no need to determine the clock
            // prescale. Set prescale and preload to 0
            pacerParams.prescale_index = 0 ;
            pacerParams.period = 0;
            setActualScanRate( rate );
        }
        return pacerParams;
    }
    
    /*
     * Maps the channel mode and range to the device's range code.
     * @param chanMode
     * @param range
     * @return
     */
    protected abstract int mapRangeCode( final AiChanMode chanMode, final Range range ) throws ULException;
 
    protected abstract byte getOptionsCode( final EnumSet<AiScanOption> options );

    protected abstract void loadQueue( final int lowChan, final int highChan, final AiChanMode chanMode, final Range range )
            throws ULException;
   
    @Override
    synchronized void setTrigger( final int trigChan, final TriggerType type, final double lowThreshold,
            final double highThreshold, final ThresholdUnit unit, final long retriggerCount ) throws ULException
    {
        // A null type is rejected here, since a switch on a null enum would throw
        // NullPointerException.
        if( type == null )
        {
            throw new ULException( getAppContext(), ErrorInfo.BADTRIGTYPE );
        }

        // Keep track of type
        switch( type )
        {
        case TRIG_POS_EDGE:
            mTrigMode = TRIG_EDGE_RISING;
            break;
        case TRIG_NEG_EDGE:
            mTrigMode = TRIG_EDGE_FALLING;
            break;
        default:
            throw new ULException( getAppContext(), ErrorInfo.BADTRIGTYPE );
        }

        // Counts above Integer.MAX_VALUE are rejected so the int cast below cannot wrap.
        if( retriggerCount > Integer.MAX_VALUE )
        {
            throw new ULException( getAppContext(), ErrorInfo.BADCOUNT );
        }

        mRetrigCount = (int)retriggerCount;
    }
    
    /*
     * Start the A/D trigger only applicable for external trigger Mode.
     */
    void setupTrigger() throws ULException
    {
        byte[] trigMode =
        { mTrigMode };

        // The stored edge byte is sent as a one-byte payload; any error becomes a ULException.
        ErrorInfo errInfo = daqDev().send( CMD_SETTRIG, 0, 0, trigMode, trigMode.length, 1000 );

        if( errInfo == ErrorInfo.NOERROR )
        {
            return;
        }
        else
        {
            throw new ULException( getAppContext(), errInfo );
        }
    }

    abstract void setSync( final boolean enabled ) throws ULException;
    
    @Override
    void stopBackground() throws ULException
    {
        // The timer is cancelled only if one exists, for example when no scan has started.
        if( mStatusTimer != null )
        {
            mStatusTimer.cancel();
        }
        daqDev().mTransferIn.stopTransfer();

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        errInfo = daqDev().send( CMD_AINSTOP, 0, 0, null, 0, 1000 );
        try
        {
            // A 50 ms pause comes before the pending requests are counted; an interruption is
            // printed and otherwise ignored.
            Thread.sleep( 50 );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d( TAG, "NumOfRequestPending = " + numOFRequestsPending );
        if( numOFRequestsPending > 0 )
        {
            // Firmware at or above 2.05 drains with the flush command, while older firmware runs a
            // short throwaway scan instead. When requests are pending, the drain result replaces
            // the stop command's result.
            if( daqDev().getFirmwareVersion() >= 2.05f )
            {
                errInfo = aInBulkFlush();
            }
            else
            {
                errInfo = consumePendingRequests();
            }
        }
        // Superclass cleanup runs before any stored error is thrown.
        super.stopBackground();
        if( errInfo != ErrorInfo.NOERROR )
        {
            throw new ULException( getAppContext(), errInfo );
        }
    }

    /**
     * Drains pending bulk requests by running a small scan on channel 0 at up to 50000 Hz, capped
     * at the maximum scan rate. With one pending request it uses BLOCKIO with 1 sample; with, say,
     * 3 pending it uses SINGLEIO with 2. It then waits until none are pending and sends the stop
     * command.
     */
    ErrorInfo consumePendingRequests()
    {
        Log.d( TAG, "ConsumePendingRequests<-----" );
        daqDev().mTransferIn.stopResubmission();

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // The loaded queue is detached while the drain scan is configured and restored on both the
        // failure and the success path.
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        mAQueue = null;
        double rate = 50000;
        if( rate > getMaxScanRate() )
            rate = getMaxScanRate();

        int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d( TAG, "Scan Count:" + numPoints );
        ByteBuffer scanCfg;

        if( numPoints == 1 )
        {
            final EnumSet<AiScanOption> options = EnumSet.of( AiScanOption.BLOCKIO );
            setTransferMode( options, rate );

            scanCfg = scanConfigArray( 0, 0, (numPoints), rate, options );
        }
        else
        {
            final EnumSet<AiScanOption> options = EnumSet.of( AiScanOption.SINGLEIO );
            setTransferMode( options, rate );
            scanCfg = scanConfigArray( 0, 0, (numPoints - 1), rate, options );
        }

        errInfo = daqDev().send( CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000 );

        if( errInfo != ErrorInfo.NOERROR )
        {
            Log.d( TAG, "Unable to start scan !!!!" );
            mAQueue = tempAQueue;
            return errInfo;
        }

        // Busy-waits with yield and no timeout; it returns only once the transfer engine reports
        // zero pending requests.
        while( daqDev().mTransferIn.getNumberOfRequestsPending() > 0 )
        {
            Thread.yield();
        }
        errInfo = daqDev().send( CMD_AINSTOP, 0, 0, null, 0, 1000 );

        mAQueue = tempAQueue;
        tempAQueue = null;
        Log.d( TAG, "ConsumePendingRequests----->" );

        return errInfo;
    }

    /**
     * Sends the flush command with the pending-request count as its value, after resubmission is
     * stopped so the count cannot grow.
     */
    ErrorInfo aInBulkFlush()
    {
        Log.d( TAG, "aInBulkFlush<-----" );
        daqDev().mTransferIn.stopResubmission();

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        Log.d( TAG, "Num Requests pending:" + numRequests );

        errInfo = daqDev().send( CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000 );

        // If the flush command fails, the wait is skipped and the error returned.
        while( errInfo == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0 )
        {
            Thread.yield();
        }

        Log.d( TAG, "aInBulkFlush----->" );
        return errInfo;
    }
}
