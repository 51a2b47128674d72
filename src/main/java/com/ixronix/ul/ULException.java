package com.ixronix.ul;

import android.content.Context;

/** Thrown when a library call fails; carries the {@link ErrorInfo} and its localized message. */
public class ULException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ErrorInfo mErrorInfo;

	ULException(Context context, ErrorInfo errorInfo) {
		super(errorInfo.getErrorMessage(context));
		mErrorInfo = errorInfo;
	}

	/** @return the error that occurred */
	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}
}
