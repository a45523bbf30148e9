/*
 * Downloads a dining-hall menu section and stores its roles, sorted, in the shared
 * AppState.diningMenus. Static helpers read breakfast, lunch and dinner hours from a role's
 * properties and classify each meal as open, restricted or closed. findOptionKey picks a property
 * key such as "X-DH-LUNCH;OPTION=3" whose text names the target weekday. parseMealInfo splits that
 * text into a TimeRange, and createMealStatus compares the resolved times with
 * TimeUtils.daysFromNow. getMeals builds the meals in breakfast, lunch, dinner order, and the find
 * methods scan that list.
 */
package ca.torvotix.tasks;

import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.IconStatus;
import ca.torvotix.common.TimeRange;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.comparators.MenuItemComparator;
import ca.torvotix.naitmobileprod.R;

import com.c.config.Constants;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.Section;
import com.platform.core.util.StringUtils;
import com.c.a.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DiningHallMenuTask extends BaseTask {

	private String url = null;

	public DiningHallMenuTask(String url) {
		this.url = url;
	}
	
	/**
	 * Parses "HHmmss" in GMT as milliseconds from midnight, or returns -1 and logs when parsing
	 * fails. Parsing stops after the six digits, so a trailing "Z" is ignored: "130000Z" gives
	 * 46800000. The value "240000Z" is mapped to 86400000.
	 */
	public static long parseTimeOfDay(final String time) {
		long milliSeconds = -1;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			dateFormat.setLenient(false);
			
			if (time.contains("+")) {
				// a "+N" suffix means N hours past the end of the day
				String[] temp = time.split("\\+");
				int offset = 0;
				
				try {
					offset = Integer.parseInt(temp[1]);
				} catch (Exception e) {
					offset = 0;
				}
				// Only the hours after '+' are read and the text before it is ignored. "x+2" gives
				// 86400000 + 2*3600000 = 93600000. A missing or non-numeric offset counts as 0;
				// nothing after '+' makes temp[1] throw, and the inner catch turns that into 0.
				milliSeconds = dateFormat.parse("000000Z").getTime() + 86400000L + (offset * 3600000L);
			} else if ("240000Z".equals(time)) {
				// end of the day
				milliSeconds = dateFormat.parse("000000Z").getTime() + 86400000L;
				
			} else {
				milliSeconds = dateFormat.parse(time).getTime();
			}
			
		} catch (ParseException parseException) {
			Log.i("CampusApp", "DiningHallTask.getTime, ParseException on time:" + time);
		}
		return milliSeconds;
	}
	
	/**
	 * Adds TimeUtils.startOfToday to a parsed time but passes -1 through unchanged, so callers can
	 * still detect a parse failure.
	 */
	private static long resolveTime(final String time, final long startOfToday) {
		long parseTimeOfDay = parseTimeOfDay(time);
		if (parseTimeOfDay != -1) {
			parseTimeOfDay = parseTimeOfDay + startOfToday;
		}
		return parseTimeOfDay;
	}
	
	/**
	 * Returns the first meal, in breakfast, lunch, dinner order, whose end time resolved against
	 * today's start is at or after TimeUtils.daysFromNow(dayOffset). Returns null when no meal
	 * qualifies.
	 */
	public static IconStatus findCurrentMeal(final Section.CampusRole role, final int dayOffset) {
		IconStatus retval = null;

		List<IconStatus> meals = getMeals(role, dayOffset);
		for (IconStatus meal : meals) {
			boolean ok = false;

			// only a meal with an end time that has not passed yet can be returned.
			if (meal.hours != null && meal.hours.end != null) {
				
				String endTime = meal.hours.end;

				long timeOfDay = resolveTime(endTime, TimeUtils.startOfToday());
					
				long daysFromNow = TimeUtils.daysFromNow(dayOffset);

				if (daysFromNow <= timeOfDay) {
					ok = true;
				}
			}

			if (ok) {
				retval = meal;
				break;
			}
		}

		return retval;
	}	

	public static IconStatus findMeal(Section.CampusRole role, int dayOffset, final int status) {
		return findMealFiltered(role, dayOffset, status, false);
	}

    /**
     * Without the filter, returns the first meal whose icon equals status, whatever the time. With
     * it, that meal's end time must also not be before the daysFromNow moment.
     */
    public static IconStatus findMealFiltered(Section.CampusRole role, int dayOffset, final int status, final boolean execTimeFilter) {
		IconStatus retval = null;

		List<IconStatus> meals = getMeals(role, dayOffset);
		if (execTimeFilter) {
			for (IconStatus meal : meals) {
				boolean ok = false;

				// only a meal with an end time that has not passed yet can be returned.
				if (meal.hours != null && meal.hours.end != null) {

					String endTime = meal.hours.end;

					long timeOfDay = resolveTime(endTime, TimeUtils.startOfToday());

					long daysFromNow = TimeUtils.daysFromNow(dayOffset);
					if (daysFromNow <= timeOfDay) {
						ok = true;
					}
				}

				if (ok && meal.iconResId == status) {
					retval = meal;
					break;
				}
			}
		} else {
			for (IconStatus meal : meals) {
				if (meal.iconResId == status) {
					retval = meal;
					break;
				}
			}
		}

		return retval;
	}

	public static IconStatus createMealStatus(final String beginTime, final String endTime, final String extra, final int dayOffset) {

		int newStatus = R.drawable.icon_closed;
		IconStatus mealStatus = new IconStatus(R.drawable.icon_closed, -1);


		// Missing hours leave the status closed, as constructed.
		if (beginTime == null || endTime == null) {

			// no hours known, keep the status as constructed

		} else if (beginTime.equals("240000Z") && endTime.equals("240000Z")) {
			mealStatus.iconResId = R.drawable.icon_open;
			

		} else if (beginTime.equals("000000Z") && endTime.equals("000000Z")) {

			// this is closed
			mealStatus.iconResId = newStatus;

		} else {
			long daysFromNow = TimeUtils.daysFromNow(dayOffset);
			final long startOfToday = TimeUtils.startOfToday();
			long startTime = resolveTime(beginTime, startOfToday);
			long closeTime = resolveTime(endTime, startOfToday);
			
			// closing after midnight
			if (closeTime > 0 && closeTime < startTime) {
				closeTime += 86400000L;
			}

			if (startTime < 0 || closeTime < 0) {
				
				// just return closed
				return mealStatus;
			}

			// Both bounds are inclusive. A non-empty extra value marks an open meal as restricted.
			if (startTime <= daysFromNow && closeTime >= daysFromNow) {
				if (! StringUtils.isEmpty(extra)) {
					newStatus = R.drawable.icon_restricted;
				} else {
					newStatus = R.drawable.icon_open;
				}
			}
			mealStatus.iconResId = newStatus;
		}

		return mealStatus;
	}

	/**
	 * Returns the first of options 1 to 7 whose text contains the target day's two-letter weekday
	 * code and whose start and end are non-empty and not "000000Z". Returns null if none match.
	 * The weekday test is a plain substring check.
	 */
	public static String findOptionKey(final String meal, final Section.CampusRole role, final int dayOffset) {
		String retval = null;

		String[] options = { ";OPTION=1", ";OPTION=2", ";OPTION=3", ";OPTION=4", ";OPTION=5", ";OPTION=6", ";OPTION=7" };
		String[] weekday = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

		Calendar calendar = startOfDay(TimeUtils.daysFromNow(dayOffset));

		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes from "SU".
		String day = weekday[calendar.get(Calendar.DAY_OF_WEEK) - 1];

		for (String option : options) {
			String key = meal + option;
			String text = role.getProperty((Object) key);
			if (! StringUtils.isEmpty(text) && text.contains(day)) {
				TimeRange mealInfo = parseMealInfo(text);

				if (! StringUtils.isEmpty(mealInfo.start) && (! "000000Z".equals(mealInfo.start)) &&
					! StringUtils.isEmpty(mealInfo.end) && (! "000000Z".equals(mealInfo.end)))
				{
					retval = key;
					break;
				}
			}
		}

		return retval;
	}
	
	
	
	/**
	 * Truncates to midnight in the default time zone used by Calendar.getInstance.
	 */
	private static Calendar startOfDay(final long date) {
		Calendar retval = Calendar.getInstance();
		retval.setTimeInMillis(date);

		retval.set(Calendar.HOUR_OF_DAY, 0);
		retval.set(Calendar.MINUTE, 0);
		retval.set(Calendar.SECOND, 0);
		retval.set(Calendar.MILLISECOND, 0);

		return retval;
	}

	/**
	 * A null section or null roles leaves the previous shared list in place.
	 */
	private void storeMenus(Section menu) {
		if (menu != null) {
			Section.CampusRole[] menus = menu.getRoles();
			if (menus != null) {

				Arrays.sort(menus, new MenuItemComparator());

				// assign values to the AppState menus
				AppState.diningMenus.clear();
				for (Section.CampusRole m : menus) {
					
					AppState.diningMenus.add(m);
				}

			}
		}
	}
	
	public static IconStatus findOpenMeal(Section.CampusRole role, int dayOffset) {
		return findMeal(role, dayOffset, R.drawable.icon_open);
	}
	
	/**
	 * Any id other than 1 or 2 becomes dinner and is rewritten to 3 before being stored as
	 * mealType. Returns null when no option matches the day.
	 */
	private static IconStatus buildMeal(Section.CampusRole role, int dayOffset, int id) {
		IconStatus retval = null;

		String meal = null;
		if (1 == id) {
			meal = "X-DH-BREAKFAST";
		} else if (2 == id) {
			meal = "X-DH-LUNCH";
		} else {
			id = 3;
			meal = "X-DH-DINNER";
		}

		String key = findOptionKey(meal, role, dayOffset);
		if (key != null) {
			String value = role.getProperty((Object) key);
			TimeRange mealInfo = parseMealInfo(value);
			retval = createMealStatus(mealInfo.start, mealInfo.end, mealInfo.extra, dayOffset);
			retval.mealType = id;
			retval.hours = mealInfo;
		}

		return retval;
	}
	
	/**
	 * Splits on ';'. One part gives the start; two give start and end; three skip the first part;
	 * four skip the first and keep the last as extra; more than four use the last two. For
	 * example, "A;110000Z;140000Z" gives start "110000Z" and end "140000Z".
	 */
	public static TimeRange parseMealInfo(String value) {
		TimeRange retval = null;

		if (StringUtils.isEmpty(value)) {
			retval = new TimeRange();
		} else {
			// start and end time, with extra info when there are four parts
			String[] strings = value.split(";");
			int length = strings.length;
			// split drops trailing empty strings, so a value made only of ';' gives length 0.
			if (length == 0) {
				retval = new TimeRange(null, null, null);
			} else if (length == 1) {
				retval = new TimeRange(strings[0], null, null);
			} else if (length == 2) {
				retval = new TimeRange(strings[0], strings[1], null);
			} else if (length == 3) {
				retval = new TimeRange(strings[1], strings[2], null);
			} else if (length == 4) {
				retval = new TimeRange(strings[1], strings[2], strings[3]);
			} else {
				retval = new TimeRange(strings[length-2], strings[length-1], null);
			}
		}
		
		return retval;
	}
	
	public static IconStatus findRestrictedMeal(Section.CampusRole role, int dayOffset) {
		return findMeal(role, dayOffset, R.drawable.icon_restricted);
	}
	
	public static String findFirstMealKey(Section.CampusRole role, int dayOffset) {
		String retval = null;

		String[] meals = { "BREAKFAST", "LUNCH", "DINNER" };
		for (String meal : meals) {
			retval = findOptionKey("X-DH-" + meal, role, dayOffset);
			if (! StringUtils.isEmpty(retval)) {
				break;
			}
		}

		return retval;
	}
	
	public static List<IconStatus> getMeals(Section.CampusRole role, int dayOffset) {
		List<IconStatus> retval = new ArrayList<IconStatus>(3);


		IconStatus meal = buildMeal(role, dayOffset, 1);
		if (meal != null) {
			retval.add(meal);
		}

		meal = buildMeal(role, dayOffset, 2);
		if (meal != null) {
			retval.add(meal);
		}

		meal = buildMeal(role, dayOffset, 3);
		if (meal != null) {
			retval.add(meal);
		}

		return retval;
	}

	protected Section.CampusRole[] fetchMenus(Object... errorMessage) {
		Section.CampusRole[] menus = null;

		if (!StringUtils.isEmpty(url)) {
			HttpRequest request = new HttpRequest(url.trim());
			// Keep-alive is requested only once menus are already cached.
			request.setKeepAlive(!AppState.diningMenus.isEmpty());
			
			HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis*3L);
			if (response != null) {
				if (response.isError()) {
					AppUtils.log("Error: " + response.getErrorMessage() + "\nFrom: "  + url);
					errorMessage = new Object[1];
					errorMessage[0] = "error";
					publishProgressSafely(errorMessage);
				} else {
					Section menu = Section.parse(response.getBody());
					storeMenus(menu);
				}
			} else {
				AppUtils.log("Timed out waiting for a response from the network."  + "\nFrom: " + url);
				errorMessage = new Object[1];
				errorMessage[0] = "error";
				publishProgressSafely(errorMessage);
			}
		}
		// Every path returns the shared list, so after an error or an empty URL the caller gets
		// the menus stored earlier, possibly none.
		menus = AppState.diningMenus.toArray(new Section.CampusRole[]{});
		return menus;
	}
	

	@Override
	protected Object doInBackground(Object... errorMessage) {
		Section.CampusRole[] menus = null;

		menus = fetchMenus(errorMessage);
		return menus;
	}
	
}
