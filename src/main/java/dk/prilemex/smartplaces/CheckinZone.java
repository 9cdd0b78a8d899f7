/*
 * Models a circular geographic zone and records how long the phone stays inside it: an all-time
 * total, totals for the current day, week and month, the longest continuous stay, check-in counts
 * and a running balance against a weekly or monthly target. Location updates go through
 * phoneLocationChanged, which first credits the elapsed interval to the totals according to the
 * previous inside/outside state and only then stores the new state. The time getters refresh the
 * totals from the clock before returning them. getFullMessage turns the totals into text, either
 * as a fixed stats block or by replacing %-tokens in the user's message; both forms are cached for
 * a minute and share one cache timestamp. Instances are serialized, with the caches, the inside
 * flag and the place list marked transient so they start empty after loading.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sorting by compareTo orders zones by their selected place name.
 */
public class CheckinZone implements Serializable, Comparable {
	
	private static final long serialVersionUID = 2;

	/**
	 * Constants
	 */
	
	public static String PLACE_NAME = "%PLACE";
	public static String COUNTRY = "%COUNTRY";
	public static String CITY = "%CITY";
	
	public static String TIME_TOTAL = "%T_TOTAL";
	public static String TIME_CREATED = "%T_CREATED";
	public static String TIME_PREVIOUS = "%T_PREV";
	public static String TIME_SINCE_PREVIOUS = "%T_SINCE_PREV";
	public static String TIME_TODAY = "%T_DAY";
	public static String TIME_WEEK = "%T_WEEK";
	public static String TIME_MONTH = "%T_MONTH";
	public static String ATIME_DAY = "%AT_DAY";
	public static String ATIME_WEEK = "%AT_WEEK";
	public static String ATIME_MONTH = "%AT_MONTH";

	public static String CI_TOTAL = "%CI_TOTAL";
	public static String CI_DAY = "%CI_DAY";
	public static String CI_WEEK = "%CI_WEEK";
	public static String CI_MONTH = "%CI_MONTH";
	
	public static String AUTO = "%AUTO";
	
	/**
	 * Tokens that getCustomMessage replaces with live values; the array has 18 entries in the same
	 * order as getStatDesc, so index i here matches the label at index i there.
	 */
	public static String[] mStatVars = new String[] {
		AUTO,
		PLACE_NAME,
		COUNTRY,
		CITY,
		TIME_TOTAL,
		TIME_CREATED,
		TIME_PREVIOUS,
		TIME_SINCE_PREVIOUS,
		TIME_TODAY,
		TIME_WEEK,
		TIME_MONTH,
		ATIME_DAY,
		ATIME_WEEK,
		ATIME_MONTH,
		CI_TOTAL,
		CI_DAY,
		CI_WEEK,
		CI_MONTH
	};
	
	/**
	 * Builds a new array on each call from the given Context's strings, one label per entry of
	 * mStatVars in the same order.
	 */
	public static String[] getStatDesc(Context ctx) {
		
		String[] statDesc = new String[] {
			ctx.getString(R.string.lbl_default),
			ctx.getString(R.string.lbl_place2),
			ctx.getString(R.string.lbl_country),
			ctx.getString(R.string.lbl_city),
			ctx.getString(R.string.lbl_total_time_in_zone),
			ctx.getString(R.string.lbl_zone_created),
			ctx.getString(R.string.lbl_previous_checkin_time),
			ctx.getString(R.string.lbl_time_since_prev_checkin),
			ctx.getString(R.string.lbl_time_today),
			ctx.getString(R.string.lbl_time_this_week),
			ctx.getString(R.string.lbl_time_this_month),
			ctx.getString(R.string.lbl_avg_time_per_day),
			ctx.getString(R.string.lbl_avg_time_per_week),
			ctx.getString(R.string.lbl_avg_timer_per_month),
			ctx.getString(R.string.lbl_total_checkins),
			ctx.getString(R.string.lbl_checkins_today),
			ctx.getString(R.string.lbl_checkins_this_week),
			ctx.getString(R.string.lbl_checkins_this_month)
		};
		
		return statDesc;
	}

	/**
	 * General properties
	 */
	
	private long mTimeRecordedUntilLastUpdate = 0;
	/**
	 * The day, week and month totals are zeroed by updateTime when the calendar day, week or month
	 * changes; the all-time total above is cleared only by reset.
	 */
	private long mTimeRecordedUntilLastUpdateToday = 0;
	private long mTimeRecordedUntilLastUpdateThisWeek = 0;
	private long mTimeRecordedUntilLastUpdateThisMonth = 0;

	private boolean mEnabled = true;

	/**
	 * Transient, so a deserialized zone counts as outside until the next phoneLocationChanged
	 * call.
	 */
	public transient boolean mPhoneWithinTimerRadius = false;

	/**
	 * Wall-clock time up to which all totals are settled; each updateTime call credits only the
	 * span after it.
	 */
	private long mLastUpdateTime = 0;
	
	/**
	 * Persistent properties
	 */
	
	// Center of the timer zone:
	public double mCenterLat = 0, mCenterLon = 0;
	/**
	 * Compared inclusively against the distance from Location.distanceBetween, so a point exactly
	 * on the edge counts as inside.
	 */
	public float mRadius = 0;							// In meters
	public boolean mUseFineLocationWhenNeeded = false;
	
	// Time when timer was created:
	public long mTimeCreated = 0;
	
	// Whether to append basic time stats to custom SmartPlace message:
	public boolean mAppendTimeStats = false;

	// Static info about location:
	public String mCountry = null;
	public String mCity = null;
	/**
	 * Transient and never filled here, so it is null after deserialization even though
	 * mSelectedPlace is kept.
	 */
	public transient List<Place> mPlaceList = null;
	public Place mSelectedPlace = null;
	
	// Continuous timer spent in the zone:
	private long mContinuousTimeRecordedUntilLastPhoneLocationChange = 0;
	
	// Check-in functionality:
	public long mLastCheckinTime = 0, mPrevCheckinTime = 0;
	/**
	 * Both defaults are in milliseconds: 5 * 60 * 1000 = 300,000 and 6 * 60 * 60 * 1000 =
	 * 21,600,000, both small enough for int arithmetic.
	 */
	public long minTimeBeforeCheckin = 5 * 60 * 1000;			// Default to 5 minutes
	public long minTimeBeforeRecheckin = 6 * 60 * 60 * 1000;	// Default to 6 hours
	public String mMessage = "";
	/**
	 * The day, week and month counts are raised together by incCheckinCount and zeroed separately
	 * by updateTime when their period rolls over.
	 */
	public int mNumCheckins = 0, mNumCheckinsDay = 0, mNumCheckinsWeek = 0, mNumCheckinsMonth = 0;
	/**
	 * updateTime keeps the first value at the longest continuous stay seen so far, raising it only
	 * when the current run is longer, and sets the second to the time of the last update made
	 * while inside.
	 */
	public long mLastContTimeInZone = 0, mLastTimeInZone = 0;

	// IDs of the most recent check-ins
	public List<String> mLastCheckinIDs = new ArrayList<String>();
	
	// Check-out functionality:
	public long mMinTimeAwayBeforeCheckout = Long.MAX_VALUE;
	public boolean mRequireCheckinForCheckout = true;
	public long mMinTimeInsideBeforeCheckout = Long.MAX_VALUE;
	public String mMessageCheckout = "";
	public boolean mAppendTimeStatsCheckout = false;			// Whether to append basic time stats to custom SmartPlace checkout message
	public boolean mOnlyDeleteCheckinOnCheckout = true;
	public boolean mOnlyPostMessageOnCheckout = false;
	
	/**
	 * Cached instances
	 */
	
	private transient String mAutoStatCached = null;
	/**
	 * Shared by both caches, so rebuilding either one also restarts the 60 second window of the
	 * other.
	 */
	private transient long mLastCacheTime = 0;
	private transient Map<String, String> mVarValMapCached = null;
	
	/**
	 * Target hours functionality
	 */
	
	public boolean mTargetWeekly = true;
	public int mTargetHours = 0, mTargetMins = 0;
	/**
	 * Grows or shrinks at each week or month rollover by the period's recorded time minus the
	 * target.
	 */
	public long mTargetBalanceMillis = 0;
	// Array of boolean days: Mon, Tue, Wed, Thu, Fri, Sat, Sun
	public static boolean[] mDefaultExcludedDays = new boolean[] { false, false, false, false, false, true, true };
	/**
	 * Stays null until formatExcludedDays or isCalendarDayExcluded fills it with a copy of the
	 * defaults.
	 */
	public boolean[] mExcludedDays = null;
	
	/**
	 * GUI-specific properties
	 */
	
	public boolean mIsLongPressed = false;
	public int mTransparency = 0;
	public String mTimerName = "(No name)";
	public long mLostTime = 0;
	
	/**
	 * Sets the creation and update time to now, then classifies the phone position; with both
	 * times equal the first updateTime credits nothing.
	 */
	public CheckinZone(double centerLat, double centerLon, float radius, double phoneLat, double phoneLon) {
		
		mCenterLat = centerLat;
		mCenterLon = centerLon;
		mRadius = radius;
		
		mLastUpdateTime = System.currentTimeMillis();
		mTimeCreated = mLastUpdateTime;
		
		// Passing true clears the inside flag first, so no time is credited before the first real
		// position.
		phoneLocationChanged(phoneLat, phoneLon, mLastUpdateTime, true);
	}
	
	/**
	 * Other static methods
	 */
	
	public static String[] getDayNames(Context ctx) {
		
		String[] dayNames = new String[] {
				ctx.getString(R.string.lbl_monday),
				ctx.getString(R.string.lbl_tuesday),
				ctx.getString(R.string.lbl_wednesday),
				ctx.getString(R.string.lbl_thursday),
				ctx.getString(R.string.lbl_friday),
				ctx.getString(R.string.lbl_saturday),
				ctx.getString(R.string.lbl_sunday)
		};
		
		return dayNames;
	}
	
	/**
	 * Counters only; the check-in times and ID list are left to the caller.
	 */
	public void incCheckinCount() {
		mNumCheckins++;
		mNumCheckinsDay++;
		mNumCheckinsWeek++;
		mNumCheckinsMonth++;
	}
	
	/**
	 * Clears the creation time and all time totals but keeps check-in counts, the longest stay and
	 * the target balance.
	 */
	public void reset() {
		
		mLastUpdateTime = System.currentTimeMillis();
		mTimeCreated = mLastUpdateTime;
		mTimeRecordedUntilLastUpdate = 0;
		mTimeRecordedUntilLastUpdateToday = 0;
		mTimeRecordedUntilLastUpdateThisWeek = 0;
		mTimeRecordedUntilLastUpdateThisMonth = 0;
		
		mContinuousTimeRecordedUntilLastPhoneLocationChange = 0;
	}
	
	/**
	 * Settles elapsed time under the old state before the new flag is stored.
	 */
	public void setEnabled(boolean enabled) {
		
		long currentTime = System.currentTimeMillis();
		
		updateTime(currentTime);
		
		mEnabled = enabled;
	}
	
	public boolean getEnabled() {
		
		return mEnabled;
	}
	
	/**
	 * Credits time from mLastUpdateTime to currentTime when the phone is inside. If the clock
	 * reads earlier than the last update, nothing changes, mLastUpdateTime included, so the next
	 * later call credits the whole span.
	 */
	private void updateTime(long currentTime) {
		
		if (currentTime >= mLastUpdateTime) {
			long deltaT = currentTime - mLastUpdateTime;

			// Is it a new day now?
			Calendar calCur = Calendar.getInstance();
			// calCur is read from the system clock, not from currentTime, so the rollover check
			// always compares the current moment with the last update.
			Calendar calPrev = Calendar.getInstance();
			calPrev.setTimeInMillis(mLastUpdateTime);
			int curDayOfWeek = calCur.get(Calendar.DAY_OF_WEEK);
			int prevDayOfWeek = calPrev.get(Calendar.DAY_OF_WEEK);
			int curWeekOfYear = calCur.get(Calendar.WEEK_OF_YEAR);
			int prevWeekOfYear = calPrev.get(Calendar.WEEK_OF_YEAR);
			int curMonthOfYear = calCur.get(Calendar.MONTH);
			int prevMonthOfYear = calPrev.get(Calendar.MONTH);
			long deltaTAdjustedDay = deltaT;
			long deltaTAdjustedWeek = deltaT;
			long deltaTAdjustedMonth = deltaT;

			// A change in any of the three fields means at least a new day. Exactly seven days
			// apart gives the same weekday, but the week number still differs.
			if ((curDayOfWeek != prevDayOfWeek) || (curWeekOfYear != prevWeekOfYear) || (curMonthOfYear != prevMonthOfYear)) {
				
				Calendar calStartOfDay = Calendar.getInstance();
				calStartOfDay.set(Calendar.HOUR_OF_DAY, 0);
				calStartOfDay.set(Calendar.MINUTE, 0);
				calStartOfDay.set(Calendar.SECOND, 0);
				calStartOfDay.set(Calendar.MILLISECOND, 0);
				
				// On a rollover the day total restarts with only the time since local midnight.
				// Example: last update 23:50, now 00:10, inside the whole time: the total gains 20
				// minutes while the day total is zeroed and gets 10 minutes. The week and month
				// totals also take this 10 minute figure when their period changed.
				long deltaTAdjusted = currentTime - calStartOfDay.getTimeInMillis();
				mTimeRecordedUntilLastUpdateToday = 0;
				deltaTAdjustedDay = deltaTAdjusted;
				mNumCheckinsDay = 0;
				
				if (curWeekOfYear != prevWeekOfYear) {
					
					// Weekly target: add last week's surplus or deficit to the balance
					if ((mTargetWeekly) && ((mTargetHours != 0) || (mTargetMins != 0))) {
						// The hours and minutes are combined in int and then widened by 1000L.
						// Example: a 40 h target gives 144,000,000 ms; a week with 38 h recorded
						// adds -7,200,000 ms (minus 2 h) to the balance.
						long targetMillis = ((mTargetHours * 60) + mTargetMins) * 60 * 1000L;
						long deltaMillis = mTimeRecordedUntilLastUpdateThisWeek - (targetMillis);
						mTargetBalanceMillis += deltaMillis;
					}
						
					mTimeRecordedUntilLastUpdateThisWeek = 0;
					deltaTAdjustedWeek = deltaTAdjusted;
					mNumCheckinsWeek = 0;
				}
				
				if (curMonthOfYear != prevMonthOfYear) {
					
					// Monthly target: add last month's surplus or deficit to the balance
					if ((mTargetWeekly == false) && ((mTargetHours != 0) || (mTargetMins != 0))) {
						long targetMillis = ((mTargetHours * 60) + mTargetMins) * 60 * 1000L;
						long deltaMillis = mTimeRecordedUntilLastUpdateThisMonth - (targetMillis);
						mTargetBalanceMillis += deltaMillis;
					}
					
					mTimeRecordedUntilLastUpdateThisMonth = 0;
					deltaTAdjustedMonth = deltaTAdjusted;
					mNumCheckinsMonth = 0;
				}
			}

			// Record delta time if phone is currently within timer radius
			if (mPhoneWithinTimerRadius) {
				// The total and the continuous run always get the full span, while each period
				// total gets either the full span or the part since midnight, depending on whether
				// its period rolled over.
				mTimeRecordedUntilLastUpdate += deltaT;
				mContinuousTimeRecordedUntilLastPhoneLocationChange += deltaT;
				mTimeRecordedUntilLastUpdateToday += deltaTAdjustedDay;
				mTimeRecordedUntilLastUpdateThisWeek += deltaTAdjustedWeek;
				mTimeRecordedUntilLastUpdateThisMonth += deltaTAdjustedMonth;
				
				// Update longest continuous time in zone stat:
				if (mContinuousTimeRecordedUntilLastPhoneLocationChange > mLastContTimeInZone) {
					mLastContTimeInZone = mContinuousTimeRecordedUntilLastPhoneLocationChange;
				}
				
				mLastTimeInZone = currentTime;
			}
			else {
				// Any update made while outside ends the continuous run.
				mContinuousTimeRecordedUntilLastPhoneLocationChange = 0;
			}
			
			// Advanced even when outside, so time spent outside is never credited later.
			mLastUpdateTime = currentTime;
		}
	}
	
	/**
	 * updateTime must run before the flag is changed, so the interval since the last update counts
	 * under the state the phone was in during it. If dismissLastLocation is true, that interval
	 * counts as outside.
	 */
	public void phoneLocationChanged(double lat, double lon, long currentTime, boolean dismissLastLocation) {
		
		if (dismissLastLocation) {
			mPhoneWithinTimerRadius = false;
		}
		
		updateTime(currentTime);
		
		mPhoneWithinTimerRadius = withinTimerRadius(lat, lon);
	}
	
	public boolean withinTimerRadius(double lat, double lon) {
		
		float[] distance = new float[1];
		// Location.distanceBetween writes the distance in meters into distance[0].
		Location.distanceBetween(lat, lon, mCenterLat, mCenterLon, distance);
		
		return (distance[0] <= mRadius);
	}
	
	public float distanceTo(double lat, double lon) {
		
		float[] distance = new float[1];
		Location.distanceBetween(lat, lon, mCenterLat, mCenterLon, distance);
		
		return distance[0];
	}
	
	/**
	 * Always settles the totals up to now, unlike the throttled period getters below.
	 */
	public long getTime() {
		
		updateTime(System.currentTimeMillis());
		
		return mTimeRecordedUntilLastUpdate;
	}
	
	public long getTimeToday() {
		
		long time = System.currentTimeMillis();
		
		// Refreshes at most once per 5 seconds; a clock that reads earlier than the last update
		// gives a negative difference and skips the refresh.
		if ((time - mLastUpdateTime) > 5000) {
			updateTime(time);
		}
		
		return mTimeRecordedUntilLastUpdateToday;
	}
	
	public long getTimeThisWeek() {
		
		long time = System.currentTimeMillis();
		
		if ((time - mLastUpdateTime) > 5000) {
			updateTime(time);
		}
		
		return mTimeRecordedUntilLastUpdateThisWeek;
	}
	
	public long getTimeThisMonth() {
		
		long time = System.currentTimeMillis();
		
		if ((time - mLastUpdateTime) > 5000) {
			updateTime(time);
		}
		
		return mTimeRecordedUntilLastUpdateThisMonth;
	}
	
	public long getContinuousTime() {
		
		// Adds the time since the last update to the stored run, plus 2 ms, without settling any
		// totals; outside the zone it is always 0.
		return mPhoneWithinTimerRadius
				? (mContinuousTimeRecordedUntilLastPhoneLocationChange + (System.currentTimeMillis() - mLastUpdateTime) + 2L)
				: 0L;
	}
	
	public Location getCenterLocation() {
		
		// Uses an empty provider name because only the coordinates are used.
		Location loc = new Location("");
		loc.setLatitude(mCenterLat);
		loc.setLongitude(mCenterLon);
		
		return loc;
	}
	
	/**
	 * Message getter
	 */
	
	public String getFullMessage(Context ctx, boolean checkout) {
		
		String message = null;
		// Reads the same preferences file and keys as getAutoStats, so both follow the same
		// settings.
		SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		boolean customTimeStats = prefs.getBoolean("prefs_key_custom_time_stats", false);
		
		// Three outcomes: with custom stats off and the append flag set for this kind of message,
		// the message gets a newline (only when it is non-empty) and the auto stats block; with
		// custom stats on, tokens are replaced; otherwise the message is returned as it is.
		if ((customTimeStats == false) && (checkout ? mAppendTimeStatsCheckout : mAppendTimeStats)) {			// Plain old time stat message
			
			message = checkout ? mMessageCheckout : mMessage;
			
			if (message.equals("") == false) {
				message += "\n";
			}
			
			message += getAutoStats(ctx);
		}
		else {
			// When customTimeStats is false here, the append flag must be off, so the plain
			// message is used.
			message = (customTimeStats ? getCustomMessage(ctx, checkout) : getPlainMessage(checkout));
		}
		
		return message;
	}
	
	private String getPlainMessage(boolean checkout) {
		
		String message = checkout ? mMessageCheckout : mMessage;
		
		return (message != null) ? message : "";
	}
	
	public String instantiateVar(Context ctx, String text) {
		
		return getCustomMessage(ctx, text);
	}
	
	private String getCustomMessage(Context ctx, boolean checkout) {
		
		// Substitutes tokens in the checkout or the check-in message, as chosen by the flag.
		String result = getCustomMessage(ctx, checkout ? mMessageCheckout : mMessage);
		
		return result;
	}
	
	private String getCustomMessage(Context ctx, String intermediate) {
		
		String result = intermediate;
		if (result == null)
			result = "";
		
		// May come from the cache, so values can be up to a minute old.
		Map<String, String> map = buildVarValMap(ctx);
		
		Iterator<String> iter = map.keySet().iterator();
		// Each token is replaced with String.replace in HashMap iteration order. No token occurs
		// inside another token, so the order only matters if a value itself contains a token.
		while (iter.hasNext()) {
			String var = iter.next();
			String val = map.get(var);
			
			// Literal replacement of every occurrence
			result = result.replace(var, val);
		}
		
		return result;
	}
	
	private Map<String, String> buildVarValMap(Context ctx) {
		
		Map<String, String> map;
		
		// Reuses the map for up to 60,000 ms after it or the auto stats were last cached.
		if ((mVarValMapCached != null) && ((System.currentTimeMillis() - mLastCacheTime) < 60000L)) {
			map = mVarValMapCached;
		}
		else {
			map = new HashMap<String, String>();
			
			// Place name:
			String placeName = (mSelectedPlace != null) ? mSelectedPlace.mName : ("(" + ctx.getString(R.string.lbl_unnamed) + ")");
			map.put(PLACE_NAME, placeName);
	
			// Country:
			String country = (mCountry != null) ? mCountry : ("(" + ctx.getString(R.string.kw_unknown) + ")");
			map.put(COUNTRY, country);
			
			// City:
			String city = (mCity != null) ? mCity : ("(" + ctx.getString(R.string.kw_unknown) + ")");
			map.put(CITY, city);
			
			// Total time in zone:
			long secondsTotal = getTime() / 1000L;
			// Dividing by 1000 and multiplying back drops the sub-second part; for example, 90,500
			// ms is formatted as 90,000 ms.
			String totalStr = PlacesMapActivity.formatElapsedTime(secondsTotal * 1000L, ctx);
			map.put(TIME_TOTAL, totalStr);
			
			// Time created:
			String createdStr = (String) DateUtils.getRelativeTimeSpanString(ctx, mTimeCreated, false);
			map.put(TIME_CREATED, createdStr);
			
			// Previous checkin time:
			String timePrevStr = (String) DateUtils.getRelativeTimeSpanString(ctx, mPrevCheckinTime, false);
			// A previous check-in time of 0 means none yet, so the relative text is replaced by
			// the not-available label.
			if (mPrevCheckinTime == 0)
				timePrevStr = ctx.getString(R.string.lbl_not_available);
			map.put(TIME_PREVIOUS, timePrevStr);
			
			// Time since previous checkin:
			String timeSincePrevStr = (String) DateUtils.getRelativeDateTimeString(ctx, mPrevCheckinTime,
					DateUtils.MINUTE_IN_MILLIS, DateUtils.YEAR_IN_MILLIS, 0);
			int commaPos;
			// Keeps only the text before the last comma of the relative date-time string; text
			// with no comma is kept as it is.
			if (((commaPos = timeSincePrevStr.lastIndexOf(",")) >= 0) && (commaPos < timeSincePrevStr.length()))
				timeSincePrevStr = timeSincePrevStr.substring(0,  commaPos);
			if (mPrevCheckinTime == 0)
				timeSincePrevStr = ctx.getString(R.string.lbl_not_available);
			map.put(TIME_SINCE_PREVIOUS, timeSincePrevStr);
			
			// Time today:
			long secondsToday = getTimeToday() / 1000L;
			String todayStr = PlacesMapActivity.formatElapsedTime(secondsToday * 1000L, ctx);
			map.put(TIME_TODAY, todayStr);
	
			// Time this week:
			long secondsThisWeek = getTimeThisWeek() / 1000L;
			String thisWeekStr = PlacesMapActivity.formatElapsedTime(secondsThisWeek * 1000L, ctx);
			map.put(TIME_WEEK, thisWeekStr);
			
			// Time this month:
			long secondsThisMonth = getTimeThisMonth() / 1000L;
			String thisMonthStr = PlacesMapActivity.formatElapsedTime(secondsThisMonth * 1000L, ctx);
			map.put(TIME_MONTH, thisMonthStr);
			
			// Average per day,  week, month:
			float totalTimeActive = System.currentTimeMillis() - mTimeCreated;
			// Months are counted as 30 days. Example: created 10 days ago with 20 h inside gives
			// 10 days, about 1.43 weeks and 0.33 months.
			float totalDaysActive = totalTimeActive / (float) DateUtils.DAY_IN_MILLIS;
			float totalWeeksActive = totalTimeActive / (float) DateUtils.WEEK_IN_MILLIS;
			float totalMonthsActive = totalTimeActive / (float) (30 * DateUtils.DAY_IN_MILLIS);
			// Continuing the example: 20 h / 10 days = 2 h per day, and 20 h / 1.43 weeks = 14 h
			// per week. The month average is computed but replaced by the not-available label
			// because 0.33 is below 1.
			long avgSecondsPerDay = (long) (getTime() / totalDaysActive) / 1000L;
			String avgPerDayStr = PlacesMapActivity.formatElapsedTime(avgSecondsPerDay * 1000L, ctx);
			// A period is shown only once the zone has existed at least that long; the average is
			// still computed first and then discarded.
			if (totalDaysActive < 1.0f) {
				avgPerDayStr = ctx.getString(R.string.lbl_not_available);
			}
			map.put(ATIME_DAY, avgPerDayStr);
			long avgSecondsPerWeek = (long) (getTime() / totalWeeksActive) / 1000L;
			String avgPerWeekStr = PlacesMapActivity.formatElapsedTime(avgSecondsPerWeek * 1000L, ctx);
			if (totalWeeksActive < 1.0f) {
				avgPerWeekStr = ctx.getString(R.string.lbl_not_available);
			}
			map.put(ATIME_WEEK, avgPerWeekStr);
			long avgSecondsPerMonth = (long) (getTime() / totalMonthsActive) / 1000L;
			String avgPerMonthStr = PlacesMapActivity.formatElapsedTime(avgSecondsPerMonth * 1000L, ctx);
			if (totalMonthsActive < 1.0f) {
				avgPerMonthStr = ctx.getString(R.string.lbl_not_available);
			}
			map.put(ATIME_MONTH, avgPerMonthStr);
			
			// Total # of checkins:
			map.put(CI_TOTAL, Integer.toString(mNumCheckins));
	
			// # of checkins today:
			map.put(CI_DAY, Integer.toString(mNumCheckinsDay));
	
			// # of checkins this week:
			map.put(CI_WEEK, Integer.toString(mNumCheckinsWeek));
	
			// # of checkins this month:
			map.put(CI_MONTH, Integer.toString(mNumCheckinsMonth));
			
			// Auto stats:
			String autoStr = getAutoStats(ctx);
			map.put(AUTO, autoStr);
			
			// The map is cached only when a place is selected, so a zone without one rebuilds it
			// on every call.
			if (mSelectedPlace != null) {
				mVarValMapCached = map;
				mLastCacheTime = System.currentTimeMillis();
			}
		}
		
		return map;
	}
	
	private String getAutoStats(Context ctx) {
		
		String stats = null;
		SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// Picks the localized layout when the preference is set, otherwise the fixed English
		// layout.
		boolean newDefaultStats = prefs.getBoolean("prefs_key_new_default_stats", false);
		
		if (newDefaultStats) {
			stats = getAutoStatsNew(ctx);
		}
		else {
			stats = getAutoStatsOld(ctx);
		}
		
		return stats;
	}
	
	private String getAutoStatsNew(Context ctx) {
		
		String stats = null;
		
		// Both layouts read and write mAutoStatCached, so for a minute after one of them builds
		// the text, either one returns that text.
		if ((mAutoStatCached != null) && ((System.currentTimeMillis() - mLastCacheTime) < 60000L)) {
			stats = mAutoStatCached;
		}
		else {
			stats = "";
			String message = "";
			if ((message != null) && (!message.equals("")))
				stats += message + "\n";
			
			String createdStr = (String) DateUtils.getRelativeTimeSpanString(ctx, mTimeCreated, false);
			long secondsTotal = getTime() / 1000L;
			String totalStr = PlacesMapActivity.formatElapsedTime(secondsTotal * 1000L, ctx);
			String placeName = (mSelectedPlace != null) ? mSelectedPlace.mName : ("(" + ctx.getString(R.string.lbl_unnamed) + ")");
			stats += ctx.getString(R.string.desc_spent_at_since, totalStr, placeName, createdStr);

			long secondsToday = getTimeToday() / 1000L;
			String todayStr = PlacesMapActivity.formatElapsedTime(secondsToday * 1000L, ctx);
			stats += "\n" + ctx.getString(R.string.lbl_stat_message_today) + ": " + todayStr;

			long secondsThisWeek = getTimeThisWeek() / 1000L;
			String thisWeekStr = PlacesMapActivity.formatElapsedTime(secondsThisWeek * 1000L, ctx);
			stats += "\n" + ctx.getString(R.string.lbl_stat_message_this_week) + ": " + thisWeekStr;

			long secondsThisMonth = getTimeThisMonth() / 1000L;
			String thisMonthStr = ctx.getString(R.string.lbl_not_available);
			// The month total is checked but not appended to the stats text.
			if ((secondsThisMonth > 3600L) && (secondsThisMonth != secondsThisWeek) && (secondsThisMonth != secondsTotal))
				thisMonthStr = PlacesMapActivity.formatElapsedTime(secondsThisMonth * 1000L, ctx);

			// Calculate avg. per day,  week, month:
			float totalTimeActive = System.currentTimeMillis() - mTimeCreated;
			float totalDaysActive = totalTimeActive / (float) DateUtils.DAY_IN_MILLIS;
			float totalWeeksActive = totalTimeActive / (float) DateUtils.WEEK_IN_MILLIS;
			float totalMonthsActive = totalTimeActive / (float) (30 * DateUtils.DAY_IN_MILLIS);
			
			String avgPerDayStr = ctx.getString(R.string.lbl_not_available);
			// Averages appear only after a full day or week has passed, and only above 300 s per
			// day or 3600 s per week; otherwise the not-available label is shown.
			if (totalDaysActive >= 1.0f) {
				long avgSecondsPerDay = (long) (getTime() / totalDaysActive) / 1000L;
				if (avgSecondsPerDay > 300L) {
					avgPerDayStr = PlacesMapActivity.formatElapsedTime(avgSecondsPerDay * 1000L, ctx);
				}
			}
			stats += "\n" + ctx.getString(R.string.lbl_stat_message_avg_per_day) + ": " + avgPerDayStr;
			String avgPerWeekStr = ctx.getString(R.string.lbl_not_available);
			if (totalWeeksActive >= 1.0f) {
				long avgSecondsPerWeek = (long) (getTime() / totalWeeksActive) / 1000L;
				if (avgSecondsPerWeek > 3600L) {
					avgPerWeekStr = PlacesMapActivity.formatElapsedTime(avgSecondsPerWeek * 1000L, ctx);
				}
			}
			stats += "\n" + ctx.getString(R.string.lbl_stat_message_avg_per_week) + ": " + avgPerWeekStr;
			
			// As in buildVarValMap, the text is cached only when a place is selected.
			if (mSelectedPlace != null) {
				mAutoStatCached = stats;
				mLastCacheTime = System.currentTimeMillis();
			}
		}
		
		return stats;
	}
	
	private String getAutoStatsOld(Context ctx) {
		
		String stats = null;
		
		// Shares mAutoStatCached and mLastCacheTime with getAutoStatsNew.
		if ((mAutoStatCached != null) && ((System.currentTimeMillis() - mLastCacheTime) < 60000L)) {
			stats = mAutoStatCached;
		}
		else {
			stats = "";
			String message = "";
			if ((message != null) && (!message.equals("")))
				stats += message + "\n";
			
			String createdStr = (String) DateUtils.getRelativeTimeSpanString(ctx, mTimeCreated, false);
			long secondsTotal = getTime() / 1000L;
			String totalStr = PlacesMapActivity.formatElapsedTime(secondsTotal * 1000L, ctx);
			String placeName = (mSelectedPlace != null) ? mSelectedPlace.mName : "(Un-named)";
			stats += "Spent " + totalStr + " at " + placeName + " since " + createdStr + ".";

			long secondsToday = getTimeToday() / 1000L;
			// Lines are added only when they exceed their threshold and differ from a broader
			// figure already shown. Example: a zone created today with 2 h inside has today equal
			// to the total, so the Today line is left out.
			if ((secondsToday > 3600L) && (secondsToday != secondsTotal))
				stats += "\nToday: " + PlacesMapActivity.formatElapsedTime(secondsToday * 1000L, ctx);

			long secondsThisWeek = getTimeThisWeek() / 1000L;
			// The week line is also left out when it equals today's figure, which happens when
			// every hour of the week fell on today.
			if ((secondsThisWeek > 3600L) && (secondsThisWeek != secondsToday) && (secondsThisWeek != secondsTotal))
				stats += "\nThis week: " + PlacesMapActivity.formatElapsedTime(secondsThisWeek * 1000L, ctx);

			long secondsThisMonth = getTimeThisMonth() / 1000L;
			if ((secondsThisMonth > 3600L) && (secondsThisMonth != secondsThisWeek) && (secondsThisMonth != secondsTotal))
				stats += "\nThis month: " + PlacesMapActivity.formatElapsedTime(secondsThisMonth * 1000L, ctx);

			// Calculate avg. per day,  week, month:
			float totalTimeActive = System.currentTimeMillis() - mTimeCreated;
			float totalDaysActive = totalTimeActive / (float) DateUtils.DAY_IN_MILLIS;
			float totalWeeksActive = totalTimeActive / (float) DateUtils.WEEK_IN_MILLIS;
			float totalMonthsActive = totalTimeActive / (float) (30 * DateUtils.DAY_IN_MILLIS);
			// Like the new layout, averages need a full period to have passed; this layout also
			// adds a monthly average above 7200 s.
			if (totalDaysActive >= 1.0f) {
				long avgSecondsPerDay = (long) (getTime() / totalDaysActive) / 1000L;
				if (avgSecondsPerDay > 300L)
					stats += "\nAvg. per day: " + PlacesMapActivity.formatElapsedTime(avgSecondsPerDay * 1000L, ctx);
			}
			if (totalWeeksActive >= 1.0f) {
				long avgSecondsPerWeek = (long) (getTime() / totalWeeksActive) / 1000L;
				if (avgSecondsPerWeek > 3600L)
					stats += "\nAvg. per week: " + PlacesMapActivity.formatElapsedTime(avgSecondsPerWeek * 1000L, ctx);
			}
			if (totalMonthsActive >= 1.0f) {
				long avgSecondsPerMonth = (long) (getTime() / totalMonthsActive) / 1000L;
				if (avgSecondsPerMonth > 7200L)
					stats += "\nAvg. per month: " + PlacesMapActivity.formatElapsedTime(avgSecondsPerMonth * 1000L, ctx);
			}
			
			if (mSelectedPlace != null) {
				mAutoStatCached = stats;
				mLastCacheTime = System.currentTimeMillis();
			}
		}
		
		return stats;
	}

	/**
	 * Pacer-related methods
	 */
	
	public String formatExcludedDays(Context ctx) {
		
		// The fallback takes a copy of the defaults, so edits to this zone's days stay its own.
		if (mExcludedDays == null) {
			mExcludedDays = mDefaultExcludedDays.clone();
		}
		
		String excludedDaysStr = "";
		// Index 0 is Monday and index 6 is Sunday, matching getDayNames; the names of the selected
		// days are joined with commas.
		for (int i = 0; i < mExcludedDays.length; i++) {
			if (mExcludedDays[i]) {
				if (excludedDaysStr.equals("") == false) {
					excludedDaysStr += ", ";
				}
				excludedDaysStr += getDayNames(ctx)[i];
			}
		}
		
		// With no day excluded, the result is the none label in parentheses.
		if (excludedDaysStr.equals("")) {
			excludedDaysStr = "(" + ctx.getString(R.string.kw_none) + ")";
		}
		
		return excludedDaysStr;
	}
	
	/**
	 * Returns the fraction of the current week or month that has elapsed, counting only days that
	 * are not excluded, for comparing progress against the target. Example: weekly target, Monday
	 * as the first day of the week, weekend excluded, Wednesday at noon: 5 counted days, 2.5
	 * elapsed, result 0.5. If all seven days are excluded, both sums stay 0 and 0/0 gives NaN.
	 */
	public float calculatePacer() {
		
		float pacer = 0;
		long adjustedTimeTotal = 0, adjustedTimeSpent = 0;
		
		// Fraction of the current week or month, counting only non-excluded days, that has elapsed so far
		Calendar calStartOfPeriod = Calendar.getInstance();
		// The period starts at the Calendar's locale-dependent first day of the week, or on day 1
		// of the month.
		if (mTargetWeekly) {
			calStartOfPeriod.set(Calendar.DAY_OF_WEEK, calStartOfPeriod.getFirstDayOfWeek());
		}
		else {
			calStartOfPeriod.set(Calendar.DAY_OF_MONTH, 1);
		}
		calStartOfPeriod.set(Calendar.HOUR_OF_DAY, 0);
		calStartOfPeriod.set(Calendar.MINUTE, 0);
		calStartOfPeriod.set(Calendar.SECOND, 0);
		// Starting each day 1 ms after midnight keeps the loop's time steps inside the intended
		// calendar day.
		calStartOfPeriod.set(Calendar.MILLISECOND, 1);
		// The end is exactly one week or one month after the start, so the loop visits 7 days, or
		// as many days as the month has.
		Calendar calEndOfPeriod = (Calendar) calStartOfPeriod.clone();
		if (mTargetWeekly) {
			calEndOfPeriod.add(Calendar.WEEK_OF_YEAR, 1);
		}
		else {
			calEndOfPeriod.add(Calendar.MONTH, 1);
		}
		
		Calendar calToday = Calendar.getInstance();
		while (calStartOfPeriod.getTimeInMillis() < calEndOfPeriod.getTimeInMillis()) {
			
			// Excluded days add nothing to either sum; past days add a full day to both, today
			// adds only the time so far, and later days add only to the total.
			if (isCalendarDayExcluded(calStartOfPeriod) == false) {
				adjustedTimeTotal += DateUtils.DAY_IN_MILLIS;
				
				// Days before today count in full. Today counts only up to now. Days are compared by
				// time, since a week can run into the next year.
				if (calStartOfPeriod.get(Calendar.DAY_OF_YEAR) != calToday.get(Calendar.DAY_OF_YEAR) && calStartOfPeriod.before(calToday)) {
					adjustedTimeSpent += DateUtils.DAY_IN_MILLIS;
				}
				else if (calStartOfPeriod.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)) {
					adjustedTimeSpent += calToday.getTimeInMillis() - calStartOfPeriod.getTimeInMillis();
				}
			}
			
			calStartOfPeriod.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// Dividing in double keeps precision before the result is narrowed to float.
		pacer = (float) ((double) adjustedTimeSpent / (double) adjustedTimeTotal);
		
		return pacer;
	}
	
	private boolean isCalendarDayExcluded(Calendar cal) {
		
		boolean res;
		// Lazily filled from the defaults like in formatExcludedDays, so an unset zone excludes
		// Saturday and Sunday.
		if (mExcludedDays == null) {
			mExcludedDays = mDefaultExcludedDays.clone();
		}
		
		// Calendar numbers days from Sunday, so each constant is mapped to the Monday-first index
		// used by mExcludedDays.
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if (dow == Calendar.MONDAY) {
			res = mExcludedDays[0];
		}
		else if (dow == Calendar.TUESDAY) {
			res = mExcludedDays[1];
		}
		else if (dow == Calendar.WEDNESDAY) {
			res = mExcludedDays[2];
		}
		else if (dow == Calendar.THURSDAY) {
			res = mExcludedDays[3];
		}
		else if (dow == Calendar.FRIDAY) {
			res = mExcludedDays[4];
		}
		else if (dow == Calendar.SATURDAY) {
			res = mExcludedDays[5];
		}
		else if (dow == Calendar.SUNDAY) {
			res = mExcludedDays[6];
		}
		else {
			res = false;		// Only the case if Calendar behaves unexpectedly!
		}
		
		return res;
	}

	/**
	 * Sort rule
	 */
	
	@Override
	public int compareTo(Object other) {
		
		// -1 is also the result when the cast or the name comparison throws, because the catch
		// block leaves it unchanged.
		int result = -1;
		
		try {
			CheckinZone z = (CheckinZone) other;
			
			// The other zone is checked first: if it has no place, this zone sorts after it, even
			// when this zone has none either; otherwise a zone without a place sorts first.
			if (z.mSelectedPlace == null) {
				result = 1;
			}
			else if (mSelectedPlace == null) {
				result = -1;
			}
			else {
				// Names are compared ignoring case.
				result = mSelectedPlace.mName.compareToIgnoreCase(z.mSelectedPlace.mName);
			}
		}
		catch (Exception e) {}
			
		
		return result;
	}
}
