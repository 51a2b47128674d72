package com.ixronix.ul.debug;

import android.util.Log;

/** The library's debug log. */
public class ULLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
