// Stand-in for the vendor SDK's analytics tracker (outside code, not served by any registry): only the
// members the app calls. Events are recorded locally: written to logcat and kept in a small in-memory
// list of the newest entries. Nothing is sent anywhere: the app never hands the tracker a URL
// (updateEndpoint takes no argument, and Defaults, which ConfigLoadTask fills just before calling it,
// holds the institution's names, not an address), so a flush logs the pending events and drops them.
//
// The names below double as module keys: the app files modules, tabs and badges under them (ModuleKey
// refers to the same values), so each one names a screen in plain words.
package com.app.config.tracking;

import android.util.Log;

import com.app.core.modules.ChatModule;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EventTracker {

	public static final String admissionsEvent = "Admissions";
	public static final String bannerEnrollmentEvent = "Banner Enrollment";
	public static final String billPayEvent = "Bill Pay";
	public static final String bursarEvent = "Bursar";
	// The chat module is filed under its config key everywhere ("ChatModule" in HomeTask, ModuleManager
	// and the badge counts).
	public static final String chatEvent = ChatModule.moduleName;
	public static final String courseListEvent = "Courses";
	public static final String coursesAnnouncementEvent = "Courses Announcements";
	public static final String coursesAssignmentEvent = "Courses Assignments";
	public static final String coursesDiscussionDetailEvent = "Courses Discussion Detail";
	public static final String coursesDiscussionsEvent = "Courses Discussions";
	public static final String coursesGradesEvent = "Courses Grades";
	public static final String coursesMapViewEvent = "Courses Map View";
	public static final String coursesRosterEvent = "Courses Roster";
	public static final String diningDetailsEvent = "Dining Details";
	public static final String diningListEvent = "Dining";
	public static final String diningMenuEvent = "Dining Menu";
	public static final String directoryListEvent = "Directory";
	public static final String emailDetailEvent = "Email Detail";
	public static final String emailListEvent = "Email";
	public static final String emailReplyEvent = "Email Reply";
	public static final String eventDetailEvent = "Event Detail";
	public static final String eventsListEvent = "Events";
	// The events screens' own tracking name; the module itself is filed under eventsListEvent.
	public static final String eventsEvent = eventsListEvent;
	public static final String feedbackEvent = "Feedback";
	public static final String financialAidEvent = "Financial Aid";
	public static final String holdsEvent = "Holds";
	public static final String homeEvent = "Home";
	public static final String imageDetailsEvent = "Image Details";
	public static final String imageListEvent = "Images";
	public static final String importantNumbersDetailEvent = "Important Numbers Detail";
	public static final String importantNumbersListEvent = "Important Numbers";
	public static final String infoEvent = "Info";
	public static final String loginEvent = "Login";
	public static final String mapsDetailEvent = "Maps Detail";
	public static final String mapsListEvent = "Maps";
	// ModuleManager files the maps module under mapsEvent, HomeTask and deep links under mapsListEvent.
	public static final String mapsEvent = mapsListEvent;
	public static final String newsListEvent = "News";
	public static final String notificationsDetailEvent = "Notifications Detail";
	public static final String notificationsEvent = "Notifications";
	public static final String rssFeedDetailsEvent = "RSS Detail";
	// A prefix: each feed adds its module number ("RSS Feed 3").
	public static final String rssFeedListEvent = "RSS Feed ";
	public static final String searchCoursesEvent = "Search Courses";
	public static final String settingsEvent = "Settings";
	public static final String shareEvent = "Share";
	public static final String sportsListEvent = "Sports";
	public static final String videoListEvent = "Videos";
	public static final String ADMISSIONS_TEAM_DETAIL = "Admissions Team Detail";
	public static final String AUTHENTICATION_WEB = "Authentication Web";

	private static final String TAG = "EventTracker";
	private static final int MAX_EVENTS = 100;

	private static EventTracker instance;

	private final LinkedList<String> events = new LinkedList<>();

	public static synchronized EventTracker getInstance() {
		if (instance == null) {
			instance = new EventTracker();
		}
		return instance;
	}

	/**
	 * Records a named event; with flush, the pending events are logged and dropped (nothing is sent).
	 * A null name records nothing.
	 */
	public static void trackEvent(String name, String details, boolean flush) {
		EventTracker tracker = getInstance();
		if (name != null) {
			tracker.record("event", name, details);
		}
		if (flush) {
			tracker.flush();
		}
	}

	/**
	 * Called after the info module's organization, service tag, stage and app id went to Defaults.
	 * The stand-in has no server to point at, so it only notes the change.
	 */
	public static void updateEndpoint() {
		Log.i(TAG, "tracking endpoint refreshed from the campus config; events stay on the device");
	}

	/** Records a screen view. */
	public void track(String screenName) {
		record("view", screenName, null);
	}

	/** Records a named event. */
	public void trackEventName(String name) {
		record("event", name, null);
	}

	/**
	 * Records an event with details. The details are a JSON fragment that closes the quoted event name
	 * and adds fields (e.g. "\",\"TermId\":\"2024"), so they go right after the name.
	 */
	public void trackEventDetails(String name, String details) {
		record("event", name, details);
	}

	private synchronized void record(String kind, String name, String details) {
		String entry = "{\"Kind\":\"" + kind + "\",\"Time\":" + System.currentTimeMillis()
				+ ",\"Event\":\"" + name + (details == null ? "" : details) + "\"}";
		events.addLast(entry);
		while (events.size() > MAX_EVENTS) {
			events.removeFirst();
		}
		Log.d(TAG, entry);
	}

	private void flush() {
		List<String> pending;
		synchronized (this) {
			pending = new ArrayList<>(events);
			events.clear();
		}
		Log.i(TAG, "flush: " + pending.size() + " event(s) recorded, none sent");
	}
}
