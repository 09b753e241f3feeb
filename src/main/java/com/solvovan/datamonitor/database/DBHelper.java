package com.solvovan.datamonitor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Recording and querying data usage database.
 * 
 * Date field is primary key.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * One row per day, keyed by "yyyy-MM-dd" text, with mobile (m) and Wi-Fi (w) byte counts.
	 */
	private static final String DATABASE_NAME = "data_usages.db";
	private static final String TABLE = "usages";

	private Date start;
	private Date end;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dates stored as "yyyy-MM-dd" text compare in date order, which the range queries rely
		// on.
		db.execSQL(String.format("CREATE TABLE '%s' (date TEXT PRIMARY KEY, m INTEGER, w INTEGER)", TABLE));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all recorded usage.
		db.execSQL(String.format("DROP TABLE IF EXISTS '%s'", TABLE));
		onCreate(db);
	}

	/**
	 * Adds to the day's totals instead of replacing them: record(d, 100, 0) then record(d, 50, 20)
	 * leaves m 150 and w 20.
	 */
	public void record(Date date, long m, long w) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (checkRowExists(date) == 0)
			db.execSQL(String.format("INSERT INTO '%s' (date, m, w) VALUES ('%s', %d, %d)", TABLE, DateFormat.format("yyyy-MM-dd", date), m, w));
		else
			db.execSQL(String.format("UPDATE '%s' SET m = m + %d, w = w + %d WHERE date = '%s'", TABLE, m, w, DateFormat.format("yyyy-MM-dd", date)));
		db.close();
	}

	public void reset() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM '%s'", TABLE));
		db.close();
	}

	public Cursor getThisDateRecords() {
		Calendar cal = Calendar.getInstance();
		Date startDate = cal.getTime();
		cal.add(Calendar.DATE, 1);
		Date nextDate = cal.getTime();

		SQLiteDatabase db = this.getReadableDatabase();
		// BETWEEN is inclusive, so rows for both today and tomorrow match.
		String query = String.format("SELECT * FROM '%s' WHERE date BETWEEN '%s' AND '%s'", TABLE, DateFormat.format("yyyy-MM-dd", startDate),
				DateFormat.format("yyyy-MM-dd", nextDate));
		return db.rawQuery(query, null);
	}

	public Cursor getThisCycleRecords(int cycleDate) {
		// Get the last day of this month
		Date lastDayThisMonth = getLastDayOfThisMonth();
		// Get today's date (read after the last day, so a clamp to it is never later in the day)
		Date today = Calendar.getInstance().getTime();
		// Try to set cycle at this month
		Date tryToSetCycleThisMonth = (Date) today.clone();
		// Date.setDate is lenient: cycle day 31 in a 30-day month rolls into the next month, which
		// the check below clamps to the last day.
		tryToSetCycleThisMonth.setDate(cycleDate);
		// If the cycle is supposed to set after the last day, then cycle ends at last day
		if (lastDayThisMonth.before(tryToSetCycleThisMonth))
			tryToSetCycleThisMonth = lastDayThisMonth;

		// Get last month's last day
		Date lastDayLastMonth = getLastDayOfLastMonth();
		// Try to set cycle at last month
		Date tryToSetCycleLastMonth = getLastDayOfLastMonth();
		// Same clamp for last month, e.g. cycle day 30 becomes the 28th or 29th when last month
		// was February.
		tryToSetCycleLastMonth.setDate(cycleDate);
		// If the cycle is supposed to set after the last day, then cycle ends at last day
		if (lastDayLastMonth.before(tryToSetCycleLastMonth))
			tryToSetCycleLastMonth = lastDayLastMonth;

		// Before this month's cycle day, the cycle began last month: cycle day 15 on the 10th
		// starts on the 15th of last month.
		if (today.before(tryToSetCycleThisMonth)) {
			start = tryToSetCycleLastMonth;
			end = today;
		} else {
			start = tryToSetCycleThisMonth;
			end = today;
		}

		SQLiteDatabase db = this.getReadableDatabase();
		// Only the formatted date is compared, so the time of day in start and end is ignored;
		// both ends are inclusive.
		String query = String.format("SELECT * FROM '%s' WHERE '%s' <= date AND date <= '%s'", TABLE, DateFormat.format("yyyy-MM-dd", start), DateFormat.format("yyyy-MM-dd", end));
		return db.rawQuery(query, null);
	}

	public long getMobileCycleUsage(int cycleDate) {
		long usage = 0L;
		Cursor cursor = getThisCycleRecords(cycleDate);
		if (cursor != null)
			cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			usage += cursor.getLong(1);
			cursor.moveToNext();
		}
		cursor.close();

		return usage;
	}

	private Date getLastDayOfThisMonth() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Day 1 of next month minus one day is the last day of this month.
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	private Date getLastDayOfLastMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	private int checkRowExists(Date date) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = String.format("SELECT COUNT(*) FROM '%s' WHERE date = '%s'", TABLE, DateFormat.format("yyyy-MM-dd", date));
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * start and end are set only by getThisCycleRecords, so that must run first.
	 */
	public String getCycleRange() {
		return String.format("%s - %s", DateFormat.format("yyyy-MM-dd", start), DateFormat.format("yyyy-MM-dd", end));
	}
}
