package com.solvovan.datamonitor;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.text.format.DateFormat;

import com.solvovan.datamonitor.database.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());

	private String range(int cycleDay) {
		dbHelper.getThisCycleRecords(cycleDay).close();
		return dbHelper.getCycleRange();
	}

	private static String day(Calendar cal) {
		return DateFormat.format("yyyy-MM-dd", cal).toString();
	}

	@Test
	public void recordAddsToTheDaysTotals() {
		Date today = new Date();
		dbHelper.record(today, 100, 0);
		dbHelper.record(today, 50, 20);
		Cursor cursor = dbHelper.getThisDateRecords();
		cursor.moveToFirst();
		assertEquals(1, cursor.getCount());
		assertEquals(150, cursor.getLong(1));
		assertEquals(20, cursor.getLong(2));
		cursor.close();
	}

	@Test
	public void cycleRangeBeforeOnAndAfterTheCycleDay() {
		Calendar today = Calendar.getInstance();
		String end = " - " + day(today);

		// On the cycle day the cycle starts today, however the clock ticks between readings.
		for (int i = 0; i < 500; i++)
			assertEquals(day(today) + end, range(today.get(Calendar.DAY_OF_MONTH)));

		// After the cycle day: cycle day 1 starts on the 1st of this month.
		Calendar first = (Calendar) today.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals(day(first) + end, range(1));

		// Cycle day 31 lies past the end of shorter months and is clamped to their last day.
		// Before it, the cycle began last month; on the last day of this month, it begins today.
		Calendar start = (Calendar) first.clone();
		if (today.get(Calendar.DAY_OF_MONTH) < today.getActualMaximum(Calendar.DAY_OF_MONTH))
			start.add(Calendar.MONTH, -1);
		start.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertEquals(day(start) + end, range(31));
	}
}
