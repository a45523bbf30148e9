package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.DateFormatter;
import ca.torvotix.naitmobileprod.R;

import com.c.config.Constants;
import com.c.a.model.Credentials;
import com.c.a.model.FeedResult;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppUtils;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the feed loaders: GETs one feed url, parses it with FeedResult.parse and keeps the
 * entries inside the age window (undated entries are kept), sorted by the sort order. The generic
 * form of feeds.fetch.FeedFetchTask. Also holds the date helpers the feed screens use.
 */
public abstract class BaseFeedTask extends BaseTask {

	private Context context;
	private String url;
	private boolean refresh;
	private boolean authenticated;
	private String sortOrder;
	private int windowDays;

	public BaseFeedTask(final Context context, final String url, final boolean refresh, final boolean authenticated,
						final String sortOrder, final int windowDays) {
		this.context = context;
		this.url = url;
		this.refresh = refresh;
		this.authenticated = authenticated;
		this.sortOrder = sortOrder;
		this.windowDays = windowDays;
	}

	/**
	 * Last chance to change the request; by default a refresh bypasses the HTTP cache and other
	 * loads reuse the connection.
	 */
	protected void configure(final HttpRequest request) {
		prepareRequest(request);
	}

	protected void prepareRequest(final HttpRequest request) {
		if (refresh) {
			request.setMode(2);
		} else {
			request.setKeepAlive(true);
		}
	}

	/**
	 * Start of the age window; date is now minus windowDays days.
	 */
	protected long getWindowStart(final Calendar date) {
		return date.getTimeInMillis();
	}

	/**
	 * Whether an entry dated to lies in the window starting at from.
	 */
	protected boolean isWithinWindow(final long from, final long to) {
		return to >= from;
	}

	private boolean keep(final long windowStart, final long time) {
		return time == 0 || isWithinWindow(windowStart, time);
	}

	private long windowStart() {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -windowDays);
		return getWindowStart(cal);
	}

	/**
	 * +1 newest first, -1 oldest first, 0 server order. "Descending" is tested first because it
	 * contains "ascending"; "Newest to oldest" and "Oldest to newest" are read the same way.
	 */
	private int sortDirection() {
		if (StringUtils.isEmpty(sortOrder)) {
			return 0;
		}
		final String key = sortOrder.replace(" ", "").toLowerCase();
		if (key.contains("descending") || key.contains("newesttooldest")) {
			return 1;
		}
		if (key.contains("ascending") || key.contains("oldesttonewest")) {
			return -1;
		}
		return 0;
	}

	private static int compareTimes(final long a, final long b, final int direction) {
		return (direction > 0) ? Long.compare(b, a) : Long.compare(a, b);
	}

	/**
	 * Sends the request and parses the body; null when the url is blank or the request failed. A
	 * failure publishes "error" as progress; a 401 also runs the unauthorized handling.
	 */
	private FeedResult fetchFeed() {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		final HttpRequest request = new HttpRequest(url.trim());
		if (authenticated) {
			request.setAuth(Credentials.getInstance());
		}
		request.setTimeout(2004);
		configure(request);
		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
		if (response == null) {
			AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
		} else if (response.isError()) {
			if (response.getStatusCode() == 401) {
				CommonUtil.handleUnauthorized(context);
			}
			AppUtils.logError("Error: " + response.getErrorMessage() + "\nFrom: " + url);
		} else {
			return FeedResult.parse(response.getBody());
		}
		publishProgressSafely(new Object[] { "error" });
		return null;
	}

	protected void sortItems(final FeedResult.Item[] items) {
		final int direction = sortDirection();
		if (direction != 0) {
			Arrays.sort(items, new Comparator<FeedResult.Item>() {
				@Override
				public int compare(FeedResult.Item a, FeedResult.Item b) {
					return compareTimes(a.getTimeMillis(), b.getTimeMillis(), direction);
				}
			});
		}
	}

	/**
	 * The feed's items inside the window, sorted with sortItems; null on failure.
	 */
	protected FeedResult.Item[] fetchInBackground(Object... params) {
		final FeedResult feed = fetchFeed();
		if (feed == null || feed.getItems() == null) {
			return null;
		}
		final long start = windowStart();
		final List<FeedResult.Item> kept = new ArrayList<FeedResult.Item>();
		for (FeedResult.Item item : feed.getItems()) {
			if (keep(start, item.getTimeMillis())) {
				kept.add(item);
			}
		}
		final FeedResult.Item[] items = kept.toArray(new FeedResult.Item[kept.size()]);
		sortItems(items);
		return items;
	}

	/**
	 * The feed's entries inside the window, in the sort order; null on failure.
	 */
	protected FeedResult.Item[] loadEntries(Object... params) {
		final FeedResult feed = fetchFeed();
		if (feed == null || feed.getEntries() == null) {
			return null;
		}
		final long start = windowStart();
		final List<FeedResult.Item> kept = new ArrayList<FeedResult.Item>();
		for (FeedResult.Item entry : feed.getEntries()) {
			if (keep(start, entry.getTimestamp())) {
				kept.add(entry);
			}
		}
		final FeedResult.Item[] entries = kept.toArray(new FeedResult.Item[kept.size()]);
		final int direction = sortDirection();
		if (direction != 0) {
			Arrays.sort(entries, new Comparator<FeedResult.Item>() {
				@Override
				public int compare(FeedResult.Item a, FeedResult.Item b) {
					return compareTimes(a.getTimestamp(), b.getTimestamp(), direction);
				}
			});
		}
		return entries;
	}

	public static String formatDate(final String pattern, final long time) {
		return DateFormatter.formatPattern(pattern, time);
	}

	/**
	 * Time relative to now, e.g. "5 minutes ago".
	 */
	public static String formatRelativeTime(final Context context, final long time, final long now) {
		return DateFormatter.formatRelative(context, time, now);
	}

	public static String formatRelative(final Context context, final long time, final long now) {
		return formatRelativeTime(context, time, now);
	}

	public static Map<String, ArrayList<FeedResult.Item>> groupByDate(final FeedResult.Item[] entries, final Context context) {
		return groupEntriesByDate(entries, context, false);
	}

	/**
	 * Groups entries under Today, Yesterday, This week, Last week, This month, Last month and
	 * More than a month ago. Each key starts with one digit that orders the groups ("2Today",
	 * "3Yesterday" ...); the screens drop it when showing the title. Entries dated after today,
	 * and undated entries when keepUndated is set, go into the untitled group "1now".
	 */
	public static Map<String, ArrayList<FeedResult.Item>> groupEntriesByDate(final FeedResult.Item[] entries,
																		  final Context context, final boolean keepUndated) {
		final Map<String, ArrayList<FeedResult.Item>> groups = new HashMap<String, ArrayList<FeedResult.Item>>();
		if (entries == null || context == null) {
			return groups;
		}

		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		final long today = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		final long tomorrow = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, -2);
		final long yesterday = cal.getTimeInMillis();
		cal.setTimeInMillis(today);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		if (cal.getTimeInMillis() > today) {
			cal.add(Calendar.WEEK_OF_YEAR, -1);
		}
		final long thisWeek = cal.getTimeInMillis();
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		final long lastWeek = cal.getTimeInMillis();
		cal.setTimeInMillis(today);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		final long thisMonth = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, -1);
		final long lastMonth = cal.getTimeInMillis();

		for (FeedResult.Item entry : entries) {
			final long time = entry.getTimestamp();
			final String key;
			if (time == 0) {
				if (!keepUndated) {
					continue;
				}
				key = "1now";
			} else if (time >= tomorrow) {
				key = "1now";
			} else if (time >= today) {
				key = "2" + context.getString(R.string.atoday);
			} else if (time >= yesterday) {
				key = "3" + context.getString(R.string.yesterday);
			} else if (time >= thisWeek) {
				key = "4" + context.getString(R.string.this_week);
			} else if (time >= lastWeek) {
				key = "5" + context.getString(R.string.last_week);
			} else if (time >= thisMonth) {
				key = "6" + context.getString(R.string.this_month);
			} else if (time >= lastMonth) {
				key = "7" + context.getString(R.string.last_month);
			} else {
				key = "8" + context.getString(R.string.more_than_a_month_ago);
			}
			ArrayList<FeedResult.Item> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<FeedResult.Item>();
				groups.put(key, group);
			}
			group.add(entry);
		}
		return groups;
	}
}
