/*
 * Keeps one enabled event: its fixed type, parameter and listener, and the data, error and flag of
 * its latest occurrence, which setEvent marks and resetEvent clears.
 */
package com.ixronix.ul;

/** One enabled event: its type, parameter and listener, and the data of its last occurrence. */
class DaqEvent implements Cloneable {
	private final DaqEventType mEventType;
	private final Object mEventParameter;
	private final DaqEventListener mListener;
	private Object mEventData;
	private ErrorInfo mErrorInfo = ErrorInfo.NOERROR;
	private boolean mOccured;

	DaqEvent(DaqEventType eventType, Object eventParameter, DaqEventListener listener) {
		mEventType = eventType;
		mEventParameter = eventParameter;
		mListener = listener;
	}

	void setEventData(Object eventData) { mEventData = eventData; }
	void setErrorInfo(ErrorInfo errorInfo) { mErrorInfo = errorInfo; }
	void setEvent() { mOccured = true; }

	/**
	 * Clears the occurrence so that a later one starts with no data or error left from before.
	 */
	void resetEvent() {
		mOccured = false;
		mEventData = null;
		mErrorInfo = ErrorInfo.NOERROR;
	}

	boolean eventOccured() { return mOccured; }
	DaqEventType getEventType() { return mEventType; }
	Object getEventData() { return mEventData; }
	ErrorInfo getErrorInfo() { return mErrorInfo; }
	DaqEventListener getListener() { return mListener; }
	Object getEventParameter() { return mEventParameter; }

	@Override
	public Object clone() {
		try {
			// A shallow copy: the copy shares the parameter, listener and data objects with this
			// one.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
