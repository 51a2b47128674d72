/*
 * Drives the analog-input side of one USB data-acquisition device: single conversions,
 * hardware-paced scans, and the teardown of a running scan. The constructor records the device's
 * capabilities in the base module, choosing resolution and top rate by product id. A scan runs
 * setTransferMode, then aInConfig to send per-channel range codes, then scanConfigArray to pack
 * the count, retrigger count, pacer period, channel mask and option bits. It then clears the FIFO,
 * primes daqDev().mTransferIn and sends the start command. The channel queue (mAQueue), trigger
 * code and retrigger count set by aLoadQueue and setTrigger feed into that packing, and
 * stopBackground halts the device and runs a short drain scan through consumePendingRequests so
 * outstanding transfer requests complete.
 */
package com.ixronix.ul;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1208fs_Plus extends Ai_UsbModule
{
  private static final String TAG = "UL->"+Ai_Usb1208fs_Plus.class.getSimpleName();
  private static final int FIFO_SIZE = 16384;
  /**
   * Largest value a 32-bit unsigned pacer period can hold; calcPacerPeriod clamps to it.
   */
  private static final long MAX_PACER_PERIOD = 4294967295L;
  /**
   * Request codes passed as the first argument of daqDev().query and daqDev().send.
   */
  private static final int CMD_AIN = 16;
  private static final int CMD_AINSCAN_START = 17;
  private static final int CMD_AINSTOP = 18;
  private static final int CMD_AINCONFIG = 20;
  private static final int CMD_AINSCAN_CLEARFIFO = 21;
  /**
   * Trigger codes stored in mTrigMode and shifted into bits 2 to 4 of the option byte by
   * getOptionsCode; the largest, 4, becomes 0x10.
   */
  private static final byte TRIG_EDGE_RISING = 1;
  private static final byte TRIG_EDGE_FALLING = 2;
  private static final byte TRIG_LEVEL_HIGH = 3;
  private static final byte TRIG_LEVEL_LOW = 4;
  /**
   * Status bits handed to the base module through setOverrunBitMask and setScanRunningBitMask in
   * the constructor.
   */
  private static final int OVERRUN_BITMASK = 4;
  private static final int SCANRUNNING_BITMASK = 2;
  /**
   * One of the TRIG_* codes set by setTrigger; initialize sets it to rising edge.
   */
  private byte mTrigMode;
  /**
   * Channel mode of the last scan whose option byte was built; consumePendingRequests reuses it so
   * the drain scan runs in that same mode.
   */
  AiChanMode mCurrentScanChanMode;
  
  Ai_Usb1208fs_Plus(UsbDaqDevice usbDaqDevice)
  {
    super(usbDaqDevice);

    // Slowest rate the pacer can reach: the clock divided by the largest 32-bit period.
    double minRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;
    
    EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, 
                                                   AiScanOption.CONTINUOUS, 
                                                   AiScanOption.EXTTRIGGER, 
                                                   AiScanOption.EXTCLOCK, 
                                                   AiScanOption.BLOCKIO,
                                                   AiScanOption.SINGLEIO, 
                                                   AiScanOption.BLOCKIO,
                                                   AiScanOption.NOCALIBRATEDATA,
                                                   AiScanOption.RETRIGGER);
    setScanOptions(scanOptions);
    
    hasPacer(true);
    setTotalNumChans(8);
    setNumChans(AiChanMode.DIFFERENTIAL, 4);
    setNumChans(AiChanMode.SINGLE_ENDED, 8);
    addChanType(0, 7, AiChanType.VOLTAGE);
    setMinScanRate(minRate);
    
    // The USB-1408FS-Plus gets 14-bit resolution and a 48000 S/s ceiling; every other device gets
    // 12 bits and 52000 S/s.
    if (daqDev().getProductId() == DaqDeviceId.USB_1408FS_PLUS)
    {
      setResolution(14);
      setMaxScanRate(48000.0D);
      setMaxThroughput(48000.0D);
    }
    else
    {
      setResolution(12);
      setMaxScanRate(52000.0D);
      setMaxThroughput(52000.0D);
    }
    
    setMaxBurstRate(0.0D);
    setMaxBurstThroughput(0.0D);
    setFifoSize(FIFO_SIZE);
    
    setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
    addSupportedRanges();
    setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
    setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE)); 
    setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
    setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
    setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
    // aLoadQueue enforces both limits, rejecting repeated or descending channels.
    setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
    setCalCoefsStartAddr(0);
    setCalDateAddr(512);
    // 40 coefficients cover 8 differential gain indexes of 4 channels plus 8 single-ended
    // channels; getCalCoefIndex's largest index is 4*8+7 = 39.
    setCalCoefCount(40);
    setSampleSize(2);
    setOverrunBitMask(OVERRUN_BITMASK);
    setScanRunningBitMask(SCANRUNNING_BITMASK);
  }
  
  @Override
  void initialize()
  {
    try
    {
      // Coefficients load before the default trigger is set; any failure is printed and not
      // rethrown.
      loadAdcCoefficients();
      // Default trigger is rising edge with retrigger count 0; setTrigger does not read the
      // channel, threshold or unit arguments.
      setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0D, 0.0D, null, 0);
    }
    catch (ULException e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit)
    throws ULException
  {
    int rangeCode = 0;
    long data = 0;
    ErrorInfo errInfo = ErrorInfo.NOERROR;
    double data0;

    check_AIn_Args(channel, chanMode, range, unit);

    // Throws BADRANGE before any USB traffic if the range is not valid for the mode.
    rangeCode = mapRangeCode(chanMode, range);

    ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

    int mode = (chanMode == AiChanMode.SINGLE_ENDED) ? 0 : 1;

    // mode is the high byte of w_value
    mode <<= 8;
    // w_value carries the mode in the high byte and the channel in the low byte, so differential
    // channel 2 gives 0x0102; w_index carries the range code.
    errInfo = daqDev().query(CMD_AIN, mode | channel, rangeCode,
                             aiDataBuf.array(), aiDataBuf.limit(), 1000);

    if (errInfo == ErrorInfo.NOERROR)
    {
      // Masks the signed short to an unsigned raw count in 0..65535 before calibration and unit
      // conversion.
      data = (long)(aiDataBuf.getShort() & 0xFFFF);

      data0 = calData(channel, chanMode, range, data, unit);
    }
    else
    {
      throw new ULException(getAppContext(), errInfo);
    }
    return data0;
  }
  
  @Override
  public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
    throws ULException
  {
    ErrorInfo errInfo = ErrorInfo.NOERROR;

    // Must run first: calcStageSize and getOptionsCode read the transfer mode it sets.
    setTransferMode(options, rate);

    // With a queue loaded, its first element's mode overrides the chanMode argument; aLoadQueue
    // requires every element to share that mode.
    if (queueEnabled()) {
      chanMode = mAQueue.get(0).mode;
    }

    int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
    int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

    // These coefficients are handed to setScanInfo below along with the unit and the caller's data
    // array.
    CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);
    aInConfig(lowChan, highChan, chanMode, range);
    // Building the config also computes the pacer period, sets the actual rate returned at the
    // end, and records mCurrentScanChanMode.
    ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, chanMode, samplesPerChan, rate, options);

    LongRef pipeStatus = new LongRef();
    errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

    // Clearing the FIFO before the start command discards samples left over from an earlier scan.
    errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

    if (errInfo == ErrorInfo.NOERROR)
    {
      mTransferErrInfo = ErrorInfo.NOERROR;
      // Transfers are set up before CMD_AINSCAN_START is sent, so requests are in place when the
      // device begins streaming.
      daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options, getTransferMode(), calCoefs, unit, data);
      daqDev().mTransferIn.initializeTransfers(stageSize);
      errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
    }

    if (errInfo == ErrorInfo.NOERROR)
    {
      //! A scan is running
      setScanState(1);
      //! Start Timer Task to monitor the FIFO state
      startStatusTimer();
    }
    else
    {
      // Any failure stops transfers and the status timer before the exception is raised.
      stopBackground();
      throw new ULException(getAppContext(), errInfo);
    }
    return actualScanRate();
  }
  
  ByteBuffer scanConfigArray(int lowChan, int highChan, AiChanMode chanMode, int numPoints, double rate, EnumSet<AiScanOption> options)
  {
    ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);
    byte channelMask = getChannelMask(lowChan, highChan);
    // Queue length overrides the channel range; lowChan 0 and highChan 3 give 4 channels and, for
    // 100 points, a scanCount of 400.
    int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
    int scanCount = numPoints * chanCount;
    long period = calcPacerPeriod(rate, chanCount, options);

    byte optionCode = getOptionsCode(chanMode, options);

    int retrigCount = 0;

    // With mRetrigCount 0 and 100 points the count is 100; with 500 it is capped to 100 unless the
    // scan is continuous, which sends 500.
    if (options.contains(AiScanOption.RETRIGGER))
    {
      if (mRetrigCount <= 0)
      {
        retrigCount = numPoints;
      }
      else if (!options.contains(AiScanOption.CONTINUOUS))
      {
        retrigCount = mRetrigCount > numPoints ? numPoints : mRetrigCount;
      }
      else {
        retrigCount = mRetrigCount;
      }

    }
   
    // Continuous scans send a scan count of zero but keep the retrigger count computed above.
    if (options.contains(AiScanOption.CONTINUOUS))
    {
      scanCount = 0;
    }

    // Layout: bytes 0-3 scan count, 4-7 retrigger count, 8-11 pacer period cast to int, 12 channel
    // mask, 13 option byte.
    scanCfg.putInt(0, scanCount);
    scanCfg.putInt(4, retrigCount);
    scanCfg.putInt(8, (int)period);
    scanCfg.put(12, channelMask);
    scanCfg.put(13, optionCode);
    return scanCfg;
  }
  
  byte getChannelMask(int lowChan, int highChan)
  {
    byte chanMask = 0;

    // Sets one bit per channel, so channels 1 to 3 give 0x0E; channel 7 sets the byte's sign bit.
    if (!queueEnabled())
    {
      for (int chan = lowChan; chan <= highChan; chan++) {
        chanMask = (byte)(chanMask | 1 << chan);
      }
      return chanMask;
    }

    // Queued channels decide the mask, so lowChan and highChan are not read on this path.
    for (int i = 0; i < queueLength(); i++) {
      chanMask = (byte)(chanMask | 1 << mAQueue.get(i).channel);
    }
    return chanMask;
  }
  
  long calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options)
  {
    long period = 0L;

    // An external clock paces the ADC, so the period is zero and the requested rate is reported as
    // the actual rate.
    if (!options.contains(AiScanOption.EXTCLOCK))
    {
      double clockFreq = daqDev().getClockFreq();

      double minADCRate = clockFreq / 4294967296.0D;

      if (rate < minADCRate)
      {
        rate = minADCRate;
      }

      // If getClockFreq() returned 40,000,000, then rate 1000 on 4 channels gives 10000, minus 1
      // is 9999, and actualRate = 40e6/((9999+1)*4), 1000.
      period = (long)(clockFreq / (rate * chanCount));

      if (period > 0L)
      {
        period -= 1L;
      }

      double actualRate = clockFreq / ((period + 1L) * chanCount);

      // Lengthens the period one step at a time until the per-channel rate no longer exceeds the
      // device maximum for these options.
      while (actualRate > getMaxScanRate(options) / chanCount) {
        period += 1L;

        actualRate = clockFreq / ((period + 1.0D) * chanCount);
      }

      if (period > MAX_PACER_PERIOD)
      {
        period = MAX_PACER_PERIOD;
      }

      setActualScanRate(actualRate);
    }
    else
    {
      period = 0L;

      setActualScanRate(rate);
    }

    return period;
  }
  
  void aInConfig(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException
  {
    ErrorInfo errInfo = ErrorInfo.NOERROR;
    byte[] aiCfg = new byte[8];
    int rangeCode = 0;

    for (int i = 0; i < aiCfg.length; i++) {
      aiCfg[i] = 0;
    }
    // Unlisted channels keep code 0; without a queue every channel in lowChan..highChan shares one
    // code, while with a queue each channel takes its own.
    if (!queueEnabled())
    {
      rangeCode = mapRangeCode(chanMode, range);

      for (int chan = lowChan; chan <= highChan; chan++) {
        aiCfg[chan] = (byte)rangeCode;
      }
    }
    else
    {
      for (int i = 0; i < mAQueue.size(); i++)
      {
        int chan = mAQueue.get(i).channel;
        rangeCode = mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);

        aiCfg[chan] = (byte)rangeCode;
      }

    }

    // aInScan sends this before the scan configuration, so the ranges are set when the scan
    // starts.
    errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);

    if (errInfo != ErrorInfo.NOERROR) {
      throw new ULException(getAppContext(), errInfo);
    }
  }
  
  private byte getOptionsCode(AiChanMode chanMode, EnumSet<AiScanOption> options)
  {
    // Bit 0 is 0 for BLOCKIO and 1 otherwise; bit 1 is 0 for single-ended and 1 for differential.
    byte optCode = (byte)(mTransferMode == TransferMode.BLOCKIO ? 0 : 1);

    byte chanModeCode = (byte)(chanMode == AiChanMode.SINGLE_ENDED ? 0 : 1);
    mCurrentScanChanMode = chanMode;
    optCode = (byte)(optCode | (byte)(chanModeCode << 1));

    // RETRIGGER sets bit 5 and the trigger code, while EXTTRIGGER alone sets just the code;
    // BLOCKIO, differential and a falling-edge EXTTRIGGER give 0x02|0x08|0x80 = 0x8A.
    if (options.contains(AiScanOption.RETRIGGER))
    {
      optCode = (byte)(optCode | 0x20);
      optCode = (byte)(optCode | (byte)(mTrigMode << 2));
    }
    else if (options.contains(AiScanOption.EXTTRIGGER))
    {
      optCode = (byte)(optCode | (byte)(mTrigMode << 2));
    }
    
    // Bit 7 is set in every option byte.
    optCode = (byte)(optCode | 0xFFFFFF80);
    
    return optCode;
  }
  
  /**
   * Differential codes 0 to 7 run from the widest range to the narrowest, and single-ended
   * BIP10VOLTS uses code 0; the differential order matches the gain index in getCalCoefIndex.
   */
  private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
  {
    if (chanMode == AiChanMode.SINGLE_ENDED)
    {
      switch (range)
      {
      case BIP10VOLTS:
        return 0;
      default:
        break;
      }

    }
    else
    {
      switch (range)
      {
      case BIP20VOLTS:
        return 0;
      case BIP10VOLTS:
        return 1;
      case BIP5VOLTS:
        return 2;
      case BIP4VOLTS:
        return 3;
      case BIP2PT5VOLTS:
        return 4;
      case BIP2VOLTS:
        return 5;
      case BIP1PT25VOLTS:
        return 6;
      case BIP1VOLTS:
        return 7;
      default:
        break;
      }
    }
    
    // Reached for any range the mode does not list.
    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
  }
  
  @Override
  int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)
    throws ULException
  {
    int gainIndex = 0;

    check_GetCalCoefIndex_Args(channel, chanMode, range);

    if (chanMode == AiChanMode.SINGLE_ENDED)
    {
      switch (range)
      {
      case BIP10VOLTS:
        gainIndex = 8;
        break;
      default:
        throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
      }

    }
    else
    {
      switch (range)
      {
      case BIP20VOLTS:
        gainIndex = 0;
        break;
      case BIP10VOLTS:
        gainIndex = 1;
        break;
      case BIP5VOLTS:
        gainIndex = 2;
        break;
      case BIP4VOLTS:
        gainIndex = 3;
        break;
      case BIP2PT5VOLTS:
        gainIndex = 4;
        break;
      case BIP2VOLTS:
        gainIndex = 5;
        break;
      case BIP1PT25VOLTS:
        gainIndex = 6;
        break;
      case BIP1VOLTS:
        gainIndex = 7;
        break;
      default:
        throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
      }
    }

    // Differential BIP5VOLTS on channel 3 gives 4*2+3 = 11; single-ended BIP10VOLTS on channel 5
    // gives 4*8+5 = 37.
    return getNumChans(AiChanMode.DIFFERENTIAL) * gainIndex + channel;
  }
  
  @Override
  synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit unit, long retriggerCount)
    throws ULException
  {
    if (type == null)
    {
      throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
    }

    switch (type)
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

    // Counts above Integer.MAX_VALUE are rejected; a negative count is stored as is, and
    // scanConfigArray then treats it like zero.
    if (retriggerCount > 2147483647L)
    {
      throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
    }
    else {
      mRetrigCount = ((int)retriggerCount);
    }
  }
  
  @Override
  synchronized void aLoadQueue(AQueueElement[] queue)
    throws ULException
  {
    // A null or empty array clears the queue, so aInScan goes back to using lowChan..highChan.
    if (queue == null || queue.length == 0)
    {
      mAQueue = null;
      return;
    }

    // Elements collect in a temporary list, so a failed check leaves the previous queue in place.
    ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
    int rangeCode = 0;
    AiChanMode chanMode = (queue[0] != null) ? queue[0].mode : null;	// a null first element fails the element check below
    EnumSet<AiChanMode> supportedChanModes = getChanModes();

    for (int i = 0; i < queue.length; i++)
    {
      if (queue[i] == null)
      {
        throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
      }

      if ((queue[i].mode != null) && supportedChanModes.contains(queue[i].mode))
      {
        // The constructor allows 4 differential and 8 single-ended entries.
        if (queue.length > getMaxQueueLength(queue[i].mode))
        {
          throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
        }

        if (chanMode != queue[i].mode)
        {
          throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
        }

        // Each channel must exist in this mode and exceed the previous one; 0,2,3 passes and 0,2,2
        // fails.
        if ((queue[i].channel >= getNumChans(chanMode)) || ((i > 0) && (queue[i].channel <= queue[(i - 1)].channel)))
        {
          throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        }

        // validates the range; throws on an unsupported one
        rangeCode = mapRangeCode(chanMode, queue[i].range);

        tempAQueue.add(queue[i]);
      }
      else
      {
        throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
      }
    }

    mAQueue = tempAQueue;
  }
  
  void addSupportedRanges()
  {
    addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP2PT5VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP1PT25VOLTS);
    addRange(AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);
  }
  
  @Override
  void stopBackground()
    throws ULException
  {
    // Teardown order: cancel the status timer, stop host transfers, send the device stop, then
    // drain whatever requests remain.
    if (mStatusTimer != null)
    {
      mStatusTimer.cancel();
    }

    daqDev().mTransferIn.stopTransfer();

    ErrorInfo errInfo = ErrorInfo.NOERROR;

    // This result is kept unless the drain below replaces it.
    errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

    try
    {
      Thread.sleep(50L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
    Log.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
    // Outstanding requests are completed by a drain scan; super.stopBackground runs either way,
    // and any error is thrown after it.
    if (numOFRequestsPending > 0)
    {
      errInfo = consumePendingRequests();
    }

    super.stopBackground();

    if (errInfo != ErrorInfo.NOERROR)
    {
      throw new ULException(getAppContext(), errInfo);
    }
  }
  
  ErrorInfo consumePendingRequests()
  {
    Log.d(TAG, "ConsumePendingRequests<-----");
    
    // Resubmission stops first so that each completed request lowers the pending count instead of
    // being reissued.
    daqDev().mTransferIn.stopResubmission();

    ErrorInfo errInfo = ErrorInfo.NOERROR;

    ArrayList<AQueueElement> tempAQueue = mAQueue;

    // With the queue cleared, scanConfigArray uses channel 0 alone (one channel, mask 0x01) rather
    // than the caller's queue.
    mAQueue = null;

    // The rate is 50000 or the device maximum if that is lower; SINGLEIO makes calcStageSize use a
    // single 2-byte sample per stage.
    double rate = 50000.0D;
    if (rate > getMaxScanRate()) {
      rate = getMaxScanRate();
    }

    EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);

    setTransferMode(options, rate);

    // One point per pending request on one channel, so the device produces exactly as many samples
    // as the requests still await.
    int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
    Log.d(TAG, "Scan Count:" + numPoints);

    ByteBuffer scanCfg = scanConfigArray(0, 0, mCurrentScanChanMode, numPoints, rate, options);

    errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);

    if (errInfo != ErrorInfo.NOERROR)
    {
      Log.d(TAG, "Unable to start scan !!!!");
      return errInfo;
    }
    
    // Busy-waits with Thread.yield until no request is pending.
    while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
    {
      Thread.yield();
    }
    
    errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

    // The caller's queue is put back after the stop command.
    mAQueue = tempAQueue;
    tempAQueue = null;
    Log.d(TAG, "ConsumePendingRequests----->");
    return errInfo;
  }
  
  @Override
  public int calcStageSize(double rate, int chanCount, int sampleCount)
  {
    int stageSize;
    // In SINGLEIO mode a stage holds one 2-byte sample; other modes use the base calculation.
    if (getTransferMode() == TransferMode.SINGLEIO)
    {
      stageSize = getSampleSize();
    }
    else
    {
      stageSize = super.calcStageSize(rate, chanCount, sampleCount);
    }
    return stageSize;
  }
}
