package com.ixronix.ul;

import android.content.Context;

import java.util.Calendar;

class Utility {
	/** Returns the id of the application resource of the given type and name, or 0 when there is none. */
	static int getResourseIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** Tells whether the fields make a real calendar date and time. */
	static boolean isCalDateValid(int year, int month, int day, int hours, int minutes, int seconds) {
		if (month < 1 || month > 12 || day < 1 || hours < 0 || hours > 23
				|| minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59)
			return false;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
