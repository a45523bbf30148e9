/*
 * Tests the notifications area: the alerts feed opened by the home screen's notification icon, its
 * offline behaviour, the course header for a term that began lately, select mode for marking read
 * and deleting, the detail screen with its navigation and actions, push messages, token
 * registration, boot alarms, the notification settings and the feed's filter. A last group checks
 * rules directly: the date headings, which channels AlertsTask leaves out, the read and unread
 * tabs, and the preference sync sent to /registrations/manage. Server effects are checked by
 * scanning the campus server's request log with posted and count.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

import standin.campus.CampusServer;

/**
 * The notifications: the alerts feed, its select mode, the detail, actions, push, settings and badges.
 * A taller phone, so that the feed's course header and all three alerts fit on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1200dp")
public class NotificationsTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own host and server.
	 */
	private final AppHost host = new AppHost();

	/**
	 * The app's classes stay loaded from test to test: the alerts, courses, credentials and counts of
	 * the last start are emptied, and the screens of the last tests (never destroyed) stop hearing the event bus.
	 */
	@org.junit.Before
	public void freshAlerts() throws Exception {
		org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
		// typesBySubscriber is the bus's private map of registered subscribers, read by reflection
		// to list them.
		java.lang.reflect.Field subscribers = bus.getClass().getDeclaredField("typesBySubscriber");
		subscribers.setAccessible(true);
		// The keys are copied first because unregister removes entries from that map during the
		// loop.
		for (Object subscriber : new java.util.ArrayList<>(((java.util.Map<?, ?>) subscribers.get(bus)).keySet())) {
			// Only screens, fragments, views and presenters are unregistered; any other subscriber
			// stays on the bus.
			if (subscriber instanceof android.app.Activity || subscriber instanceof android.support.v4.app.Fragment
					|| subscriber instanceof android.view.View || subscriber instanceof ca.torvotix.common.BasePresenter) {
				bus.unregister(subscriber);
			}
		}
		ca.torvotix.common.helpers.NotificationQueue.clear();
		ca.torvotix.feedview.internals.DeletedCoursesStore.reset();
		// Both the username and the password are set to null, so the app starts each test logged
		// out.
		com.c.a.model.Credentials.getInstance().setUsername(null);
		com.c.a.model.Credentials.getInstance().setPassword(null);
		// These two statics are private, so they are set by reflection.
		setStatic(ca.torvotix.common.helpers.NotificationQueue.class, "ready", false);
		setStatic(ca.torvotix.common.BadgeCountManager.class, "notificationsCount", 0);
		ca.torvotix.AppState.selectedIds.clear();
		ca.torvotix.common.helpers.PushNotificationHelper.clearPushExtras();
	}

	/**
	 * Sets a static field by reflection; the receiver is null because the field is static. It
	 * throws NoSuchFieldException if the field is renamed.
	 */
	private static void setStatic(Class<?> type, String field, Object value) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * The feed opened this way is seen logged out, so the alerts of private channels are not in
	 * it.
	 */
	private Activity openFeed() {
		Activity home = host.launchHome();
		return host.tapId(home, R.id.home_trans_notification_icon_id);
	}

	@Test
	public void theFeedShowsTheAlertsGroupedByDate() {
		Activity feed = openFeed();
		java.util.List<String> texts = AppHost.texts(feed);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Today", "Yesterday", "Library hours extended", "Campus closed Friday")));
		// Each heading comes before its alert in the list's text order, so each alert sits under
		// the right day.
		assertTrue(texts.toString(), texts.indexOf("Today") < texts.indexOf("Library hours extended"));
		assertTrue(texts.toString(), texts.indexOf("Yesterday") < texts.indexOf("Campus closed Friday"));
		assertFalse("a private channel's alert shown while logged out", texts.contains("New reply in Week 3 discussion"));
	}

	@Test
	public void offlineTheFeedShowsTheQueuedAlertsAskingNothingOfTheServerAndARefreshKeepsThem() {
		Activity home = host.launchHome();
		// A first visit while online, finished at once, lets the app load the alerts before the
		// network goes away.
		host.tapId(home, R.id.home_trans_notification_icon_id).finish();
		// the network goes off where the app looks for it (the active network of the connectivity service)
		android.net.ConnectivityManager network = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports that there is no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		// The size of the log before the offline visit; any request added during it shows in the
		// failure message as the tail of the log.
		int asked = host.server.requests().size();
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		assertTrue(AppHost.describe(feed), AppHost.texts(feed).containsAll(java.util.Arrays.asList("Library hours extended", "Campus closed Friday")));
		assertEquals(host.server.requests().subList(asked, host.server.requests().size()).toString(), asked, host.server.requests().size());
		// a pull to refresh that cannot reach the server keeps them
		host.server.stop();
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) ((android.support.v4.app.FragmentActivity) feed)
				.getSupportFragmentManager().findFragmentById(R.id.notifications_list_container)).onRefresh();
		// follow lets the failed refresh finish before the texts are read.
		assertTrue(AppHost.describe(feed), AppHost.texts(host.follow(feed)).containsAll(java.util.Arrays.asList("Library hours extended", "Campus closed Friday")));
	}

	@Test
	public void aTermThatBeganLatelyHeadsTheFeedWithItsCourses() {
		Activity home = host.launchHome();
		logIn(home);
		// The header is the string resource formatted with the term's name, so the expected text
		// is built the same way.
		String fall = home.getString(R.string.feed_view_courses_format, "Fall 2026");
		// followUntilShown keeps going until the header text is on the screen, instead of checking
		// after a single settling.
		Activity feed = host.followUntilShown(host.tapId(home, R.id.home_trans_notification_icon_id), fall);
		java.util.List<String> texts = AppHost.texts(feed);
		assertTrue(texts.toString(), texts.contains(fall));
		assertFalse("a term a month away", texts.contains(home.getString(R.string.feed_view_courses_format, "Winter 2027")));
	}

	@Test
	public void selectModeMarksTheSelectedAlertsReadOnTheServer() {
		Activity feed = openFeed();
		// The floating menu's item is found by its icon; this one turns select mode on, so a tap
		// on an alert selects it instead of opening it.
		host.tapFabItem(feed, R.drawable.edit_inactive);
		host.tap(feed, "Library hours extended");
		host.tap(feed, feed.getString(R.string.feed_filter_view_mark_read));
		// Marking asks for confirmation first; OK is what sends it.
		host.answerDialog(feed, feed.getString(R.string.ok));
		AppHost.settle();
		// The READ status and the alert's id must be in the same POST body.
		assertTrue(host.server.requests().toString(), posted("/alerts/status", "\"READ\"", "alert-1"));
	}

	@Test
	public void selectModeDeletesOnlyOnceConfirmedAndTheAlertLeavesTheFeed() {
		Activity feed = openFeed();
		host.tapFabItem(feed, R.drawable.edit_inactive);
		host.tap(feed, "Campus closed Friday");
		host.tap(feed, feed.getString(R.string.notifications_delete));
		// Cancelling has to send nothing: no DELETE status is found in any POST body.
		host.answerDialog(feed, feed.getString(R.string.cancel));
		AppHost.settle();
		assertFalse(host.server.requests().toString(), posted("/alerts/status", "\"DELETE\""));
		host.tap(feed, feed.getString(R.string.notifications_delete));
		// The second try is confirmed with OK, so the DELETE for that alert is posted.
		host.answerDialog(feed, feed.getString(R.string.ok));
		AppHost.settle();
		assertTrue(host.server.requests().toString(), posted("/alerts/status", "\"DELETE\"", "alert-2"));
		// follow lets the feed redraw after the delete before its texts are read.
		java.util.List<String> texts = AppHost.texts(host.follow(feed));
		assertTrue(texts.toString(), texts.contains("Library hours extended") && !texts.contains("Campus closed Friday"));
	}

	@Test
	public void aCourseHeaderDeletedInSelectModeStaysAway() {
		Activity home = host.launchHome();
		logIn(home);
		String fall = home.getString(R.string.feed_view_courses_format, "Fall 2026");
		Activity feed = host.followUntilShown(host.tapId(home, R.id.home_trans_notification_icon_id), fall);
		host.tapFabItem(feed, R.drawable.edit_inactive);
		// In select mode each row has a check box; the header row is found by its text and its box
		// is clicked directly.
		rowShowing(feed.getWindow().getDecorView(), fall).findViewById(R.id.feed_item_check).performClick();
		host.tap(feed, feed.getString(R.string.notifications_delete));
		host.answerDialog(feed, feed.getString(R.string.ok));
		// The header leaves the open feed as soon as the delete is confirmed.
		assertFalse(AppHost.texts(feed).toString(), AppHost.texts(feed).contains(fall));
		feed.finish();
		// The feed is finished and opened again from home, so the check shows that the deleted
		// header is remembered and not only hidden on the first screen.
		java.util.List<String> texts = AppHost.texts(host.tapId(home, R.id.home_trans_notification_icon_id));
		assertTrue(texts.toString(), texts.contains("Library hours extended") && !texts.contains(fall));
	}

	@Test
	public void theDetailShowsTheCleanedBodyAndDeletesFromItsButton() {
		Activity feed = openFeed();
		Activity detail = host.tap(feed, "Campus closed Friday");
		assertEquals("NotificationDetailScreen", detail.getClass().getSimpleName());
		WebView body = (WebView) detail.findViewById(R.id.notification_container_id);
		// The body is loaded as data with a base URL, and the last such load holds the HTML that
		// is shown.
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		// Markup such as bold survives the cleaning, while anything with script is removed.
		assertTrue(html, html.contains("<b>closed</b>") && !html.contains("script"));
		// Previous shows the other alert's body and Next comes back, so each move changes the text
		// that is shown.
		host.tapId(detail, R.id.action_previous_notification);
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("The library is open until midnight during exam week."));
		host.tapId(detail, R.id.action_next_notification);
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("All campus buildings are closed on Friday for maintenance."));
		// The trash item of the detail's floating menu deletes the alert shown after an OK.
		host.tapFabItem(detail, R.drawable.trash);
		host.answerDialog(detail, detail.getString(R.string.ok));
		AppHost.settle();
		assertTrue(host.server.requests().toString(), posted("/alerts/status", "\"DELETE\"", "alert-2"));
	}

	@Test
	public void anAlertsLinkOpensItsPage() {
		Activity feed = openFeed();
		host.tap(feed, "Library hours");
		// host.outside records the intents that left the app, and the last one must carry the
		// link's address on the campus server.
		assertEquals(host.server.baseUrl() + "/library/hours", host.outside.get(host.outside.size() - 1).getDataString());
	}

	@Test
	public void aReplyToADiscussionAlertIsPostedToItsCourse() {
		replyToTheDiscussionAlert(false);
	}

	@Test
	public void theReplyDialogStillPostsAfterTheDeviceTurns() {
		replyToTheDiscussionAlert(true);
	}

	/**
	 * Logged in, so the private channel's discussion alert appears. When turnWhileOpen is set, the
	 * detail screen is recreated while the reply dialog is open, and the dialog is then looked up
	 * in the new screen.
	 */
	private void replyToTheDiscussionAlert(boolean turnWhileOpen) {
		Activity home = host.launchHome();
		logIn(home);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		Activity detail = host.tap(feed, "New reply in Week 3 discussion");
		host.tap(detail, detail.getString(R.string.feed_view_action_discussion_reply));
		detail = turnWhileOpen ? host.recreate(detail) : detail;
		// The dialog is found by the tag TAG in the framework fragment manager; after recreation
		// this is the restored dialog, whose view must still post.
		android.app.DialogFragment reply = (android.app.DialogFragment) detail.getFragmentManager().findFragmentByTag("TAG");
		((android.widget.EditText) reply.getView().findViewById(R.id.textInputLayout)).setText("Thanks, Sam");
		reply.getView().findViewById(R.id.post_button).performClick();
		AppHost.settle();
		// One POST body must hold the reply text together with the thread and message ids of the
		// alert.
		assertTrue(host.server.requests().toString(),
				posted("/courses/CMPE-1200-A01/discussions2", "\"body\":\"Thanks, Sam\"", "\"threadId\":\"t-7\"", "\"messageId\":\"m-12\""));
	}

	@Test
	public void aCourseAlertsOwnActionOpensItsCourse() {
		Activity home = host.launchHome();
		logIn(home);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		Activity detail = host.tap(feed, "New reply in Week 3 discussion");
		// The action label comes from a string resource, so the test taps whatever text that
		// resource holds.
		Activity course = host.tap(detail, detail.getString(R.string.noti_dr_action_label));
		assertEquals(AppHost.describe(course), "CoursesDetailScreen", course.getClass().getSimpleName());
		// The course code goes to the course screen in the banner_title extra.
		assertEquals("CMPE 1200", course.getIntent().getStringExtra("com.dub.app.banner_title"));
	}

	@Test
	public void aRegistrationAlertsOwnActionOpensCourseRegistration() {
		Activity home = host.launchHome();
		logIn(home);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		// The registration alert's action is tapped on the feed itself, where the alert shows its
		// label.
		Activity registration = host.tap(feed, feed.getString(R.string.noti_detail_en_action_label));
		assertEquals(AppHost.describe(registration), "EnrollmentScreen", registration.getClass().getSimpleName());
		// The alert's unique id goes to the enrollment screen in the intent extra.
		assertEquals("alert-4", registration.getIntent().getStringExtra("com.dub.app.vanilla.push_notification_unique_key"));
	}

	@Test
	public void addToCalendarHandsTheAlertToTheCalendar() {
		// An activity for ACTION_EDIT on calendar event items is registered in the shadow package
		// manager, so the intent the app builds can be resolved.
		android.content.Intent edit = new android.content.Intent(android.content.Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
		android.content.pm.ResolveInfo calendar = new android.content.pm.ResolveInfo();
		calendar.activityInfo = new android.content.pm.ActivityInfo();
		calendar.activityInfo.packageName = "com.example.calendar";
		calendar.activityInfo.name = "EditEvent";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(edit, calendar);
		Activity home = host.launchHome();
		logIn(home);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		Activity detail = host.tap(feed, "New reply in Week 3 discussion");
		host.tap(detail, detail.getString(R.string.feed_view_action_add_to_calendar));
		// The last intent that left the app is a chooser; the calendar intent itself is in its
		// EXTRA_INTENT.
		android.content.Intent chosen = host.outside.get(host.outside.size() - 1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("New reply in Week 3 discussion", chosen.getStringExtra(android.provider.CalendarContract.Events.TITLE));
		assertEquals("Sam replied to your post in Week 3.", chosen.getStringExtra(android.provider.CalendarContract.Events.DESCRIPTION));
	}

	@Test
	public void aPushShowsANotificationThatOpensItsAlert() {
		host.launchHome();
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		java.util.Map<String, String> data = new java.util.HashMap<>();
		data.put("uniqueId", "alert-2");
		data.put("action", "em");
		data.put("title", "Campus closed Friday");
		data.put("body", "All campus buildings are closed on Friday.");
		// The handler is called directly with the data a push would carry; the action key gives
		// the alert's channel code.
		ca.torvotix.services.FirebaseMessageService.onMessageReceived(app, data);
		android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		java.util.List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
		// Exactly one notification is posted for the one message.
		assertEquals(1, shown.size());
		// The saved intent inside the content PendingIntent is what a tap on the notification
		// would start.
		android.content.Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		// When the intent names no component, null is passed as the class; otherwise the class is
		// loaded by name through classOf.
		Activity screen = host.launch(open.getComponent() == null ? null : classOf(open), open);
		assertEquals(AppHost.describe(screen), "NotificationDetailScreen", screen.getClass().getSimpleName());
		// The screen shows the alert's full text, which is longer than the body in the push, so
		// the detail was loaded by its id.
		assertTrue(AppHost.describe(screen), AppHost.texts(screen).contains("All campus buildings are closed on Friday for maintenance."));
	}

	@Test
	public void theTokenIsRegisteredOnLoginAndUnregisteredOnLogout() {
		Activity home = host.launchHome();
		logIn(home);
		AppHost.settle();
		// The token is read from the app cache after login, so the checks use whatever token the
		// app holds.
		String token = com.platform.core.data.cache.AppCache.getInstance().get("com.dub.app.vanilla.push_token");
		assertTrue(host.server.requests().toString(), posted("/push/register", "\"deviceToken\":\"" + token + "\""));
		host.chooseFromOverflow(home, "Logout");
		host.answerDialog(home, "Yes");
		AppHost.settle();
		// The same token that was registered is sent to /push/unregister after the logout.
		assertTrue(host.server.requests().toString(), posted("/push/unregister", "\"deviceToken\":\"" + token + "\""));
	}

	@Test
	public void bootSchedulesThePushAndTrackingAlarms() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// The boot receiver is called directly with ACTION_BOOT_COMPLETED, and no real broadcast
		// is sent.
		new ca.torvotix.services.PushService.SetupAlarm().onReceive(app, new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
		android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		java.util.List<String> targets = new java.util.ArrayList<>();
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Each alarm's saved intent names the component it starts; getShortClassName keeps the
			// full name when the class is outside the component's package, and the expected names
			// below depend on this.
			targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
		}
		assertTrue(targets.toString(), targets.contains("ca.torvotix.services.PushService") && targets.contains("ca.torvotix.services.TrackService"));
	}

	@Test
	public void turningACategoryOffSendsItWhenLeavingTheSettings() {
		Activity home = host.launchHome();
		logIn(home);
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		Activity manage = host.tap(settings, settings.getString(R.string.settings_notification_label));
		// Tapping the category switches it off.
		host.tap(manage, "Campus news");
		host.tapId(manage, R.id.tvDone);
		// Done finishes the screen, and the sync waits for the pause that follows it.
		assertTrue(manage.isFinishing());
		// the system pauses the screen that finished
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(manage);
		AppHost.settle();
		// disablePushActions holds the code of the channel switched off.
		assertTrue(host.server.requests().toString(), posted("/registrations/manage", "\"disablePushActions\":\"n\""));
	}

	@Test
	public void withNotificationsBlockedTheSettingsOfferTheSystemSettings() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// With notifications disabled for the app, the settings screen shows the blocked row.
		shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		Activity home = host.launchHome();
		logIn(home);
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		Activity manage = host.tap(settings, settings.getString(R.string.settings_notification_label));
		host.tap(manage, manage.getString(R.string.notifications_blocked_row));
		android.content.Intent opened = host.outside.get(host.outside.size() - 1);
		// The blocked row opens the system's details page for this app, named by a package: URI.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", opened.getAction());
		assertEquals("package:" + app.getPackageName(), opened.getDataString());
	}

	@Test
	public void theFeedsFilterButtonManagesCategoriesAndAppliesThem() {
		Activity home = host.launchHome();
		logIn(home);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		host.tapFabItem(feed, R.drawable.filter_inactive);
		// The screen that was opened is taken as the last one in host.screens().
		Activity manage = host.screens().get(host.screens().size() - 1);
		assertEquals(AppHost.describe(manage), "NotificationManagementScreen", manage.getClass().getSimpleName());
		host.tap(manage, "Campus news");
		host.tap(manage, manage.getString(R.string.notifications_apply));
		assertTrue(manage.isFinishing());
		// Apply sends the change at once, so there is no pause or settle before the check, unlike
		// Done in the settings.
		assertTrue(host.server.requests().toString(), posted("/registrations/manage", "\"disablePushActions\":\"n\""));
	}

	@Test
	public void theLocalManagementsDeleteKeepsTheSwitchedCategoryOnThePhoneAlone() {
		Activity home = host.launchHome();
		logIn(home);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		host.tapFabItem(feed, R.drawable.filter_inactive);
		Activity manage = host.screens().get(host.screens().size() - 1);
		host.tap(manage, "Campus news");
		// Delete here finishes the screen too, and the pause that sends a sync after Done still
		// sends nothing.
		host.tap(manage, manage.getString(R.string.notifications_delete));
		assertTrue(manage.isFinishing());
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(manage);
		AppHost.settle();
		// The change is kept in the cache on the phone, where the channel's push is no longer
		// active.
		assertFalse(ca.torvotix.common.helpers.NotificationActionCache.get("n").isPushActive());
		// No request to /registrations/manage was made.
		assertEquals(host.server.requests().toString(), 0, count("/registrations/manage"));
	}

	@Test
	public void theHomeFooterShowsUnreadAlerts() {
		Activity home = host.launchHome();
		android.widget.ImageView icon = (android.widget.ImageView) home.findViewById(R.id.home_trans_notification_icon_id);
		// The icon is drawn from the unread-alerts resource once the home screen has loaded the
		// alerts.
		assertEquals(R.drawable.icon_alert_notifications, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	// ---- rules

	@Test
	public void alertsAreGroupedUnderTodayYesterdayAndOlderHeadings() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		long day = java.util.concurrent.TimeUnit.DAYS.toMillis(1);
		long now = System.currentTimeMillis();
		// The keys are headings read from string resources, so the checks look them up with the
		// same resources.
		java.util.Map<String, java.util.ArrayList<CalendarEvent>> groups = ca.torvotix.feedview.internals.DateGrouper.groupByDate(
				new CalendarEvent[] {alert("a", now), alert("b", now - day), alert("c", now - 70 * day)}, app);
		// 70 days back falls under the more than a month heading, one day back under yesterday,
		// and now under today.
		assertTrue(groups.keySet().toString(), groups.containsKey(app.getString(R.string.atoday)));
		assertEquals("a", groups.get(app.getString(R.string.atoday)).get(0).getUniqueId());
		assertEquals("b", groups.get(app.getString(R.string.yesterday)).get(0).getUniqueId());
		assertEquals("c", groups.get(app.getString(R.string.more_than_a_month_ago)).get(0).getUniqueId());
	}

	@Test
	public void pausedChannelsAndPrivateChannelsLoggedOutAreLeftOut() {
		host.launchHome();
		ca.torvotix.naitmobileprod.model.CategorySource news = ca.torvotix.common.helpers.NotificationActionCache.get("n");
		news.setLocalPaused(true);
		// The paused channel is stored back in the cache, so fetchAlerts sees the change.
		ca.torvotix.common.helpers.NotificationActionCache.store(news);
		java.util.List<String> ids = new java.util.ArrayList<>();
		// Called while logged out: the paused news channel and the private channel are both left
		// out, and only alert-2 remains.
		for (CalendarEvent alert : new ca.torvotix.tasks.AlertsTask().fetchAlerts(false)) {
			ids.add(alert.getUniqueId());
		}
		assertEquals("[alert-2]", ids.toString());
	}

	@Test
	public void theReadTabAndTheMarkButtonFollowWhatWasRead() {
		Activity feed = openFeed();
		// Opening an alert marks it read; finishing the detail returns to the feed.
		host.tap(feed, "Library hours extended").finish();
		feed = host.tap(feed, "Read");
		java.util.List<String> texts = AppHost.texts(feed);
		// The counts in the tab names: two alerts in all, one read and one unread.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("All (2)", "Unread (1)", "Read (1)", "Library hours extended")));
		assertFalse(texts.toString(), texts.contains("Campus closed Friday"));
		feed = host.tap(feed, "All (2)");
		host.tapFabItem(feed, R.drawable.edit_inactive);
		host.tap(feed, "Library hours extended");
		// With only the read alert selected, the bar offers mark unread.
		assertTrue(AppHost.texts(feed).toString(), AppHost.texts(feed).contains(feed.getString(R.string.feed_filter_view_mark_unread)));
		host.tap(feed, "Campus closed Friday");
		// A read alert and an unread one are now both selected.
		assertFalse("mark offered for read and unread alerts together", feed.findViewById(R.id.mark_read).isEnabled());
		// Unselecting the read alert leaves only the unread one, and mark read is offered again.
		host.tap(feed, "Library hours extended");
		assertTrue(AppHost.texts(feed).toString(), AppHost.texts(feed).contains(feed.getString(R.string.feed_filter_view_mark_read)));
	}

	@Test
	public void theSyncSendsOnlyPushChangesAsEnableAndDisableLists() {
		host.launchHome();
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		ca.torvotix.naitmobileprod.model.CategorySource news = ca.torvotix.common.helpers.NotificationActionCache.get("n");
		// Three changes are made: push switched off for n, push paused but enabled for em, and
		// email switched off for dr.
		news.setPushEnabled(false);
		ca.torvotix.naitmobileprod.model.CategorySource emergency = ca.torvotix.common.helpers.NotificationActionCache.get("em");
		emergency.setPushPaused(true);
		emergency.setPushEnabled(true);
		ca.torvotix.naitmobileprod.model.CategorySource replies = ca.torvotix.common.helpers.NotificationActionCache.get("dr");
		replies.setEmailEnabled(false);
		new ca.torvotix.notifications.push.PushRegistrationManager(app).syncPreferences();
		AppHost.settle();
		CampusServer.Request sync = null;
		// The loop keeps the last /registrations/manage request in the log.
		for (CampusServer.Request r : host.server.requests()) {
			if (r.path.equals("/registrations/manage")) {
				sync = r;
			}
		}
		assertTrue(host.server.requests().toString(), sync != null);
		// Only push changes are sent: em goes in the enable list, n in the disable list, and dr's
		// email change does not appear at all.
		assertTrue(sync.body, sync.body.contains("\"enablePushActions\":\"em\"") && sync.body.contains("\"disablePushActions\":\"n\"")
				&& !sync.body.contains("dr"));
		// The tracking id goes as a request parameter, not in the body.
		assertEquals(ca.torvotix.CommonUtil.getTrackingId(), sync.param("trackingId"));
		// After the sync, push is no longer active for the news channel in the local cache.
		assertFalse(news.isPushActive());

		replies.setEmailEnabled(true);
		int before = count("/registrations/manage");
		new ca.torvotix.notifications.push.PushRegistrationManager(app).syncPreferences();
		AppHost.settle();
		// An email-only change makes no new request.
		assertEquals("a local change alone is not sent", before, count("/registrations/manage"));
		assertTrue("but it takes effect", ca.torvotix.common.helpers.NotificationActionCache.get("dr").isEmailEnabled());
	}

	private static CalendarEvent alert(String id, long time) {
		// The CalendarEvent constructor takes a table of fields; Date holds epoch milliseconds as
		// a string.
		java.util.Hashtable<String, String> fields = new java.util.Hashtable<>();
		fields.put("UniqueId", id);
		fields.put("Date", String.valueOf(time));
		return new CalendarEvent(fields);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(android.content.Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs in through the home screen's dashboard button and comes back to the dashboard. */
	private void logIn(Activity home) {
		// Fails early with the screen described if home has no dashboard button to log in with.
		assertTrue(AppHost.describe(home), home.findViewById(R.id.home_dashboard_button_id) != null);
		Activity login = host.tapId(home, R.id.home_dashboard_button_id);
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		// a busy machine can take longer than one settling for the first login of a run
		for (int i = 0; i < 3 && !login.isFinishing(); i++) {
			host.follow(login);
		}
		// Hands the finished login screen's result back to the home screen.
		host.returnFrom(login);
	}

	private int count(String path) {
		int n = 0;
		for (CampusServer.Request r : host.server.requests()) {
			if (r.path.equals(path)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * True when any POST to the path has a body that contains every part, in any order; with no
	 * parts, any POST to the path matches.
	 */
	private boolean posted(String path, String... parts) {
		for (CampusServer.Request r : host.server.requests()) {
			if ("POST".equals(r.method) && r.path.equals(path)) {
				boolean all = true;
				for (String part : parts) {
					// &= goes on through all the parts, so one part missing makes this request
					// fail the match.
					all &= r.body.contains(part);
				}
				if (all) {
					return true;
				}
			}
		}
		return false;
	}

	/** The list row (a child of the list) showing this text. */
	private static View rowShowing(View view, String text) {
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			// Climbs from the matching text view up to the ancestor whose parent is a
			// RecyclerView, which is the row; the text has to sit inside a RecyclerView row.
			while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
				view = (View) view.getParent();
			}
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = rowShowing(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// No text view in this subtree shows the text.
		return null;
	}

}
