/*
 * Carries out a feed action chosen by the user, dispatching on the action's position. The action
 * may open the notification's link, show a discussion reply dialog, or add an event to the
 * calendar; otherwise the notification is routed to a course detail, enrollment or module web
 * screen. Each screen route builds an Intent, stores it in the intent field, starts it from the
 * activity and records a tracking event. The positions match those assigned by ActionItemBuilder.
 */
package ca.torvotix.feedview.internals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.DeviceUtil;
import ca.torvotix.common.CalendarEventHelper;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.ModuleUtils;
import ca.torvotix.courses.discussion.DiscussionReplyDialog;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.EnrollmentScreen;
import ca.torvotix.naitmobileprod.ui.WebScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletCoursesScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEnrollmentScreen;
import ca.torvotix.ui.FragmentActivity;

import com.app.config.tracking.EventTracker;
import com.app.notifications.ConfigKeys;
import com.c.a.model.CourseList;
import com.platform.core.util.StringUtils;

public class NotificationActionHandler
{
    private static final String LOG_TAG = NotificationActionHandler.class.getCanonicalName();

    /**
     * Holds the last Intent built by any route. getIntent exposes it, and it stays null until a
     * route builds one.
     */
    Intent intent;
    private FragmentActivity activity;
    private CalendarEventHelper navigator;

    public NotificationActionHandler(FragmentActivity fragmentActivity, CalendarEventHelper navigator)
    {
        this.activity = fragmentActivity;
        this.navigator = navigator;
    }

    /**
     * Course actions always go to course detail. Otherwise an "en" code opens the enrollment
     * screen only when enrollment is configured and its module is visible; if not, "en" falls
     * through to the module branch with the other module codes. Any other code does nothing.
     * Exceptions are logged and swallowed.
     */
    private void handleFeedItem(NotificationStore.CalendarEvent calendarEvent)
    {
        if (calendarEvent.isCourseAction()) {
            openCourseDetail(calendarEvent.getButtonLabel(), calendarEvent.getCourseId(), calendarEvent.getActionCode());
            return;
        }

        try {
            String actionCode = calendarEvent.getActionCode();
            if (StringUtils.isEmpty(actionCode)) {
                return;
            }
            String track = null;
            if (calendarEvent.getActionCode().equalsIgnoreCase("en") && AppState2.isConfigured(ConfigKeys.ENROLLMENT_MODULE_KEY, ConfigKeys.ENROLLMENT_FLAG_KEY)
                    && Module.isModuleVisible(ConfigKeys.ENROLLMENT_MODULE_KEY)) {

                // Tablet and phone use different enrollment screens, and only the tablet intent
                // carries a track extra. Both pass the course and unique ids only when they are
                // present.
                if (DeviceUtil.isTablet(activity)) {
                    intent = new Intent(activity, TabletEnrollmentScreen.class);
                    intent.putExtra("track", "Course Registration");
                    if (!StringUtils.isEmpty(calendarEvent.getCourseId())) {
                        intent.putExtra("com.dub.app.vanilla.push_service_course_id", calendarEvent.getCourseId());
                    }
                    if (!StringUtils.isEmpty(calendarEvent.getUniqueId())) {
                        intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", calendarEvent.getUniqueId());
                    }
                    intent.putExtra("com.dub.app.refresh", true);
                    activity.startActivity(intent);
                    track = "Course Registration";
                } else {
                    intent = new Intent(activity, EnrollmentScreen.class);
                    if (!StringUtils.isEmpty(calendarEvent.getCourseId())) {
                        intent.putExtra("com.dub.app.vanilla.push_service_course_id", calendarEvent.getCourseId());
                    }
                    if (!StringUtils.isEmpty(calendarEvent.getUniqueId())) {
                        intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", calendarEvent.getUniqueId());
                    }
                    intent.putExtra("com.dub.app.refresh", true);
                    activity.startActivity(intent);
                    track = "Course Registration";
                }
                // Tracking runs after the screen starts, so a failure while starting skips it and
                // is logged by the catch below.
                EventTracker.getInstance().trackEventName(track);

            } else if (actionCode.equalsIgnoreCase("fi") || actionCode.equalsIgnoreCase("h")
                    || actionCode.equalsIgnoreCase("bu") || actionCode.equalsIgnoreCase("en")) {
                Module module = null;
                String eventName;

                // Each code maps to a tracking event name that also serves as the key for finding
                // its module. A missing or disabled module stops here without opening anything.
                if ("fi".equalsIgnoreCase(actionCode)) {
                    eventName = EventTracker.financialAidEvent;
                    module = ModuleManager.findModuleByKey(eventName);
                } else if ("h".equalsIgnoreCase(actionCode)) {
                    eventName = EventTracker.holdsEvent;
                    module = ModuleManager.findModuleByKey(eventName);
                } else if ("bu".equalsIgnoreCase(actionCode)) {
                    eventName = EventTracker.bursarEvent;
                    module = ModuleManager.findModuleByKey(eventName);
                } else if ("en".equalsIgnoreCase(actionCode)) {
                    eventName = EventTracker.bannerEnrollmentEvent;
                    module = ModuleManager.findModuleByKey(eventName);
                }

                if (module == null || !module.isEnabled()) {
                    return;
                }
                String bannerUrl = null;

                intent = new Intent(activity, WebScreen.class);
                intent.putExtra("com.dub.app.mobile_ready", module.isMobileReady());
                intent.putExtra("com.dub.app.banner_title", module.getBannerTitle());
                intent.putExtra("track", module.getTrack());
                intent.putExtra("senddubtime", true);
                bannerUrl = module.getUrl();

                // The unique id is appended as a query parameter, joined with & when the URL
                // already has a query and with ? otherwise. Without a module URL, WebScreen gets
                // no web_url extra.
                if (!StringUtils.isEmpty(bannerUrl)) {
                    String querySeperator = bannerUrl.contains("?") ? "&" : "?";
                    bannerUrl += querySeperator + "uniqueId=" + calendarEvent.getUniqueId();
                    intent.putExtra("com.dub.app.web_url", bannerUrl);

                }
                intent.putExtra("com.dub.app.vanilla.module_private", "true".equals(module.getPrivateFlag()));
                intent.putExtra("com.dub.app.refresh", true);
                activity.startActivity(intent);
                // Enrollment keeps the same track name as the enrollment screen route, while other
                // modules use their own track.
                if ("en".equalsIgnoreCase(actionCode)) {
                    track = "Course Registration";
                } else {
                    track = module.getTrack();
                }
                EventTracker.getInstance().trackEventName(track);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception occured", e);
        }

    }

    private void openUrl(String url) {
        int SCHEME_DETECTOR = ':';
        String validUrl;

        int i = url.indexOf(SCHEME_DETECTOR);
        if (i > 0) {
            String scheme = url.substring(0, i);
            validUrl = url.replaceFirst(scheme, scheme.toLowerCase());

        } else {
            validUrl = "http://" + url;
        }
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(validUrl));
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Searches the terms for the course id and uses the first match; if none matches, nothing
     * opens. The match is stored in AppState.selectedCourse, which the phone branch then reads for
     * the banner title.
     */
    private void openCourseDetail(String label, String courseId, String actionId) {
        try {
            CourseList.CourseItem selectedCourse = null;
            for (String sectionKey : CoursesScreen.getAllTermKeys()) {
                selectedCourse = ModuleUtils.findCourse(sectionKey, courseId);
                if (selectedCourse != null) {
                    break;
                }
            }
            if (selectedCourse != null) {
                AppState.selectedCourse = selectedCourse;
                String track = null;

                if (DeviceUtil.isTablet(activity)) {
                    intent = new Intent(activity, TabletCoursesScreen.class);
                    intent.putExtra("track", EventTracker.courseListEvent);
                    if (!StringUtils.isEmpty(actionId)) {
                        intent.putExtra("com.dub.app.vanilla.push_service_action_id", actionId);
                    }
                    if (!StringUtils.isEmpty(courseId)) {
                        intent.putExtra("com.dub.app.vanilla.push_service_course_id", courseId);
                    }
                    intent.putExtra("com.dub.app.refresh", true);
                    activity.startActivity(intent);
                    track = EventTracker.courseListEvent;
                } else {
                    intent = new Intent(activity, CoursesDetailScreen.class);
                    intent.putExtra("com.dub.app.banner_title", AppState.selectedCourse.getName());
                    intent.putExtra("com.dub.app.banner_button_label", label);
                    if (!StringUtils.isEmpty(actionId)) {
                        intent.putExtra("com.dub.app.vanilla.push_service_action_id", actionId);
                    }
                    intent.putExtra("com.dub.app.refresh", true);
                    // CLEAR_TOP with SINGLE_TOP reuses a detail screen already in the back stack
                    // instead of stacking another copy.
                    int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                    intent.setFlags(flags);
                    intent.putExtra("track", EventTracker.courseListEvent);
                    activity.startActivity(intent);
                    track = "Notification Courses Detail";
                }
                EventTracker.getInstance().trackEventName(track);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception occured", e);
        }
    }

    private void showDiscussionReply(ActionEvent action) {
        // Prefers AppState.currentActivity when it is set and falls back to this handler's
        // activity for the fragment manager.
        Activity act = AppState.currentActivity == null ? activity : AppState.currentActivity;
        DiscussionReplyDialog reply = DiscussionReplyDialog.newInstance(action, act);
        reply.show(act.getFragmentManager(), "TAG");
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Position 2 opens the notification URL, 3 shows the discussion reply, and 4 adds a calendar
     * intent built from the event; 1 and any other value go through handleFeedItem.
     */
    public void handleAction(ActionEvent query)
    {
        switch (query.position) {
            case 2:
                String url = query.notification.getUrl();
                openUrl(url);
                return;
            case 3:
                showDiscussionReply(query);
                return;
            case 4:
                // The calendar intent is handed to the navigator's addToCalendar rather than
                // started here.
                navigator.addToCalendar(CalendarEventHelper.buildCalendarIntent(query));
                return;
            default:
                handleFeedItem(query.notification);
                return;
        }
    }
}
