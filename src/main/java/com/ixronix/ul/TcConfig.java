package com.ixronix.ul;

/**
 * Provides methods to configure an individual analog input channel.
 * <p>
 *
 */
public class TcConfig {

	private Ai_Module mAiModule = null;
	private int mChanNum;
	
	TcConfig(Ai_Module aiModule, int chanNum){
		mAiModule = aiModule;
		mChanNum = chanNum;
	}

	/**
	 * Sets the thermocouple type for the specified channel.
	 *
	 */
	public void setTcType(TcType tcType) throws ULException {
		// The connection is checked before the channel's thermocouple type is set.
		mAiModule.daqDev().checkConnection();
		mAiModule.setChanTcType(mChanNum, tcType);
	}
	
	/**
	 * Returns the thermocouple type that is currently configured.
	 * @return The thermocouple type.
	 */
	public TcType getTcType() throws ULException{
		// The connection is checked before the configured type is read.
		mAiModule.daqDev().checkConnection();
		return mAiModule.getChanTcType(mChanNum);
	}
}
