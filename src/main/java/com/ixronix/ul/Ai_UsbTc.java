/*
 * Thermocouple input module for an eight-channel, differential-only USB device. Each operation is
 * a short command packet sent over interrupt transfers, with a reply read back where one is
 * needed. Single reads and range reads decode 32-bit floats from the reply. Some reply values
 * whose integer part marks an invalid channel, an open connection or a not-ready state are turned
 * into errors or left-alone data. Channels are paired on ADCs: a channel's ADC is chan / 2 and its
 * input on that ADC is chan % 2, and this pair addresses the per-channel thermocouple-type item.
 * calibrate starts calibration and then polls the device status until the busy bit clears or it
 * gives up.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Ai_UsbTc extends Ai_UsbModule {
	// Commands
	static final byte CMD_TIN = 0x18;
	static final byte CMD_TINSCAN = 0x19;
	static final byte CMD_GETSTATUS = 0x44;
	static final byte CMD_CALIBRATE = 0x4b;
	static final byte CMD_SETITEM = 0x49;
	static final byte CMD_GETITEM = 0x4a;

	/**
	 * tIn accepts these two channel numbers in addition to channels 0 to 7. Cast to a byte, they
	 * go out as 0x80 and 0x81.
	 */
	static final int CJC0 = 128;
	static final int CJC1 = 129;
	/**
	 * The ADC input number is added to this base, giving sub-item 0x10 or 0x11.
	 */
	static final byte SUB_ITEM_TC_TYPE = 0x10;
	/**
	 * A get-item reply holds one leading byte plus up to this many data bytes.
	 */
	static final byte MAX_SUBITEM_SIZE = 0x04;

	Ai_UsbTc(UsbDaqDevice usbDaqDevice) {
		super(usbDaqDevice);

		// Sets up eight thermocouple channels at 24-bit resolution, differential mode only, with
		// no channel queue.
		hasTempChan(true);

		setTotalNumChans(8);

		setNumChans(AiChanMode.DIFFERENTIAL, 8);

		addChanType(0, 7, AiChanType.TC);

		addSupportedTcTypes();

		setResolution(24);

		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL));

		setQueueTypes(EnumSet.noneOf(AiQueueType.class));

	}

	@Override
	public double tIn(int channel, TempScale scale) throws ULException {
		double temp = 0.0;

		// Channels 0 to getTotalNumChans() - 1 pass this check; CJC0 and CJC1 are also allowed.
		if ((channel < 0) || ((channel >= getTotalNumChans()) && (channel != CJC0) && (channel != CJC1)))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		// Only NOSCALE sends unit code 1. Every other scale sends 0 and is converted on the host
		// by convertTemp.
		byte unitCode = 0;

		if (scale == TempScale.NOSCALE) {
			unitCode = 1;
		}

		ByteBuffer outBuf = DaqDevice.createByteBuffer(3);
		outBuf.put(0, CMD_TIN);
		outBuf.put(1, (byte) channel);
		outBuf.put(2, unitCode);

		// The reply is one leading byte followed by a float at offset 1.
		ByteBuffer inBuf = DaqDevice.createByteBuffer(5);

		ErrorInfo errInfo = daqDev().intrWriteAndRead(outBuf, inBuf);

		if (errInfo == ErrorInfo.NOERROR) {
			// switch out temperature definitions from values returned from device
			final double openConnection = -8888.0;
			final double invalidChan = -9999.0;
			final double notReady = -9000.0;

			double tempC = inBuf.getFloat(1);
			// The reading is truncated to an int before matching, so any value whose integer part
			// is -8888 (for example -8888.4) counts as an open connection. For the invalid-channel
			// case, tIn returns 0.0.
			switch ((int)tempC) {
				case (int)invalidChan:
					break;  // leave default setting of temp returned after switch statement
				case (int)openConnection:
					throw new ULException(getAppContext(), ErrorInfo.OPENCONNECTION);
				case (int)notReady:
					throw new ULException(getAppContext(), ErrorInfo.NOTREADY);
				default:
					temp = convertTemp(tempC, scale);
					break;
			}
		} else {
			throw new ULException(getAppContext(), errInfo);
		}
		return temp;
	}

	@Override
	public void tInScan(int lowChan, int highChan, TempScale scale, double[] data) throws ULException {
		// Unlike tIn, a range scan rejects the CJC channels and any range outside channels 0 to 7.
		if ((lowChan < 0) || (lowChan >= getTotalNumChans()) || (highChan < 0) || (highChan >= getTotalNumChans()) || (highChan < lowChan))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		int chanCount = highChan - lowChan + 1;

		if (data == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);
		}

		if (data.length < chanCount) {
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
		}

		byte unitCode = 0;

		if (scale == TempScale.NOSCALE) {
			unitCode = 1;
		}

		ByteBuffer outBuf = DaqDevice.createByteBuffer(4);
		outBuf.put(0, CMD_TINSCAN);
		outBuf.put(1, (byte) lowChan);
		outBuf.put(2, (byte) highChan);
		outBuf.put(3, unitCode);

		// 33 bytes hold one leading byte plus eight 4-byte floats, one for each possible channel.
		ByteBuffer inBuf = DaqDevice.createByteBuffer(33);

		ErrorInfo errInfo = daqDev().intrWriteAndRead(outBuf, inBuf);

		if (errInfo == ErrorInfo.NOERROR) {
			// Rewinding and skipping the first byte makes each relative getFloat read the next
			// channel, starting at offset 1.
			inBuf.rewind();
			inBuf.get();

			for (int i = 0; i < chanCount; i++) {
				// switch out temperature definitions from values returned from device
				final double openConnection = -8888.0;
				final double invalidChan = -9999.0;
				final double notReady = -9000.0;

				double tempC = inBuf.getFloat();
				// Every channel is decoded even after an error. An open connection writes -9999.0
				// into that slot, while invalid-channel and not-ready readings leave the slot
				// unchanged. The last error seen is thrown after the loop, so data may already be
				// partly filled when the exception arrives.
				switch ((int)tempC) {
					case (int)invalidChan:
						break;  // leave the data value unchanged
					case (int)openConnection:
						errInfo = ErrorInfo.OPENCONNECTION;
						data[i] = invalidChan;
						break;
					case (int)notReady:
						errInfo = ErrorInfo.NOTREADY;
						break;
					default:
						data[i] = convertTemp(tempC, scale);
						break;
				}
			}

			if (errInfo != ErrorInfo.NOERROR) {
				throw new ULException(getAppContext(), errInfo);
			}

		}
		else
			throw new ULException(getAppContext(), errInfo);
	}

	/**
	 * For example, channel 5 maps to ADC 2, input 1, and so to sub-item 0x11.
	 */
	int getAdc(int chan) {
		return chan / 2;
	}

	int getAdcChan(int chan) {
		return chan % 2;
	}

	void addSupportedTcTypes() {
		addTcType(0, 7, TcType.J);
		addTcType(0, 7, TcType.K);
		addTcType(0, 7, TcType.T);
		addTcType(0, 7, TcType.E);
		addTcType(0, 7, TcType.R);
		addTcType(0, 7, TcType.S);
		addTcType(0, 7, TcType.B);
		addTcType(0, 7, TcType.N);
	}

	/**
	 * Codes 0 to 7 follow the order J, K, T, E, R, S, B, N; convertTcCodeToTcType is the exact
	 * inverse.
	 */
	int convertTcTypeToTcCode(TcType tcType) throws ULException {
		int tcCode;

		switch (tcType) {
			case J:
				tcCode = 0;
				break;
			case K:
				tcCode = 1;
				break;
			case T:
				tcCode = 2;
				break;
			case E:
				tcCode = 3;
				break;
			case R:
				tcCode = 4;
				break;
			case S:
				tcCode = 5;
				break;
			case B:
				tcCode = 6;
				break;
			case N:
				tcCode = 7;
				break;
			default:
				throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);
		}
		return tcCode;
	}

	TcType convertTcCodeToTcType(int tcCode) throws ULException {
		TcType tcType;

		switch (tcCode) {
			case 0:
				tcType = TcType.J;
				break;
			case 1:
				tcType = TcType.K;
				break;
			case 2:
				tcType = TcType.T;
				break;
			case 3:
				tcType = TcType.E;
				break;
			case 4:
				tcType = TcType.R;
				break;
			case 5:
				tcType = TcType.S;
				break;
			case 6:
				tcType = TcType.B;
				break;
			case 7:
				tcType = TcType.N;
				break;
			default:
				throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);
		}
		return tcType;
	}

	@Override
	void setChanTcType(int chanNum, TcType tcType) throws ULException {

		// Channels 0 to 7 pass this check and map to ADCs 0 to 3.
		if ((chanNum < 0) || (chanNum >= getTotalNumChans()))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		byte adc = (byte) getAdc(chanNum);
		byte adcChan = (byte) getAdcChan(chanNum);
		byte tcCode = (byte)convertTcTypeToTcCode(tcType);

		ByteBuffer outBuf = DaqDevice.createByteBuffer(4);
		outBuf.put(0, CMD_SETITEM);
		outBuf.put(1, adc);
		outBuf.put(2, (byte) (SUB_ITEM_TC_TYPE + adcChan));
		outBuf.put(3, tcCode);

		// Setting an item is a write only; no reply is read.
		ErrorInfo errInfo = daqDev().intrWrite(outBuf);

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	@Override
	TcType getChanTcType(int chanNum) throws ULException {
		TcType tcType;

		if ((chanNum < 0) || (chanNum >= getTotalNumChans()))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		byte adc = (byte) getAdc(chanNum);
		byte adcChan = (byte) getAdcChan(chanNum);

		ByteBuffer outBuf = DaqDevice.createByteBuffer(3);
		outBuf.put(0, CMD_GETITEM);
		outBuf.put(1, adc);
		outBuf.put(2, (byte) (SUB_ITEM_TC_TYPE + adcChan));

		ByteBuffer inBuf = DaqDevice.createByteBuffer(1+MAX_SUBITEM_SIZE);

		ErrorInfo errInfo = daqDev().intrWriteAndRead(outBuf, inBuf);

		if (errInfo == ErrorInfo.NOERROR) {
			// The code is read as a signed byte. Any value outside 0 to 7 raises BADTCTYPE.
			int tcCode = inBuf.get(1);
			tcType = convertTcCodeToTcType(tcCode);
		} else
			throw new ULException(getAppContext(), errInfo);

		return tcType;
	}

	@Override
	void calibrate() throws ULException {
		ByteBuffer outBuf = DaqDevice.createByteBuffer(1);
		outBuf.put(CMD_CALIBRATE);

		// send the calibrate command to the device
		ErrorInfo errInfo = daqDev().intrWrite(outBuf);

		if (errInfo == ErrorInfo.NOERROR) {

			ByteBuffer inBuf = DaqDevice.createByteBuffer(2);

			// The relative put above moved the position to 1, so it is reset to 0 before the
			// one-byte buffer is reused for the status command.
			outBuf.rewind();
			outBuf.put(CMD_GETSTATUS);

			byte calStatus = 0;
			int loopCount = 0;
			boolean interrupted = false;
			// wait until device reports calibration has finished, polling every 500 ms; an
			// interrupt is kept and set again on the thread once polling ends
			do {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupted = true;
				}

				// send command to device asking status
				errInfo = daqDev().intrWriteAndRead(outBuf, inBuf);
				if (errInfo != ErrorInfo.NOERROR)
					throw new ULException(getAppContext(), errInfo);

				// see if the calibration is still running
				calStatus = inBuf.get(1);
				inBuf.rewind();

				// bump up the loop counter
				loopCount++;
			} while (((calStatus & 0x01) == 0x01) && (loopCount <= 24));
			// An interrupt during a sleep does not end polling early; the thread's interrupt flag
			// is set again once polling ends.
			if (interrupted)
				Thread.currentThread().interrupt();

			// The loop allows at most 25 polls, about 12.5 s of sleeping. If bit 0 of the status
			// byte is still set after that, calibration never finished and DEADDEV is raised.
			if (((calStatus & 0x01) == 0x01)) {
				throw new ULException(getAppContext(),ErrorInfo.DEADDEV);
			}
		} else
			throw new ULException(getAppContext(), errInfo);
	}
}
