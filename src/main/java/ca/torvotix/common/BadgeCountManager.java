package ca.torvotix.common;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.ActivityHelper;
import ca.torvotix.Style;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.naitmobileprod.model.Module;

import com.app.config.tracking.EventTracker;
import com.c.a.util.AppContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Class to manage the unread item counts
 */
public class BadgeCountManager {

  /**
   * The counts are static, so they are shared by every caller. Only refreshCount and the logout
   * handler change them.
   */
  private static int announcementsCount = 0;
  private static int assignmentsCount = 0;
  private static int gradesCount = 0;
  private static int discussionsCount = 0;
  private static int webCount = 0;
  private static int secondaryWebCount = 0;
  private static int notificationsCount = 0;
  private static int chatCount = 0;
  private static int mailCount = 0;
  private static BadgeCountManager instance;

  private BadgeCountManager() {
  }

  /**
   * Get the badge count for the given tracking item key
   */
  public static int getBadgeCount(String key) {
    // invalid key
    if (key == null) return 0;
    // Course Layout (individual module)
    if (EventTracker.coursesAssignmentEvent.equals(key) ||
        "Dashboard Assignments".equals(key)) {
      return assignmentsCount;
    }
    if (EventTracker.coursesGradesEvent.equals(key) ||
        "Dashboard Grades".equals(key)) {
      return gradesCount;
    }
    if (EventTracker.coursesDiscussionsEvent.equals(key) ||
        "Dashboard Discussions".equals(key)) {
      return discussionsCount;
    }
    if (EventTracker.coursesAnnouncementEvent.equals(key) ||
        "Dashboard Announcements".equals(key)) {
      return announcementsCount;
    }
    if (EventTracker.notificationsEvent.equals(key) ||
        "Dashboard Notifications".equals(key)) {
      // The notifications badge includes unread mail. For example, 2 notifications plus 3 mail
      // shows 5.
      return notificationsCount + mailCount;
    }
    // Course List (master count from all modules)
    if (EventTracker.courseListEvent.equals(key)) {
      return getTotalCount();
    }
    // Dashboard
    if ("Dashboard".equals(key)) {
      // Adds notifications but not mail. For example, course items 1+2+0+3 plus 4 notifications
      // shows 10.
      return getTotalCount() + notificationsCount;
    }
    // holdsEvent reads the WebModule107 count, and financialAidEvent reads the WebModule106 count.
    if (EventTracker.holdsEvent.equals(key)) {
      return secondaryWebCount;
    }
    // web badge count
    if (EventTracker.financialAidEvent.equals(key)) {
      return webCount;
    }
    if ("ChatModule".equals(key)) {
      // Reads ChatManager directly rather than chatCount. chatCount only decides whether a change
      // event is posted.
      return ChatManager.getUnreadCount();
    }
    if (EventTracker.emailListEvent.equals(key)) {
      return mailCount;
    }
    return 0;
  }

  /**
   * Get or create a singleton instance of this class
   */
  public static BadgeCountManager getInstance() {
    if (instance == null) {
      instance = new BadgeCountManager();
    }
    return instance;
  }

  /**
   * Bind the given text view to the given broadcast item key
   */
  public static void bindBadge(TextView badge, String key) {
    // don't bind an empty/invalid view or key
    if (badge == null || key == null) return;
    applyBadge(badge, getBadgeCount(key));
  }

  /**
   * Setup the badge view with the given count
   */
  private static void applyBadge(TextView badge, int count) {
    if (badge == null) return;
    // A count of zero or less hides the badge.
    if (count > 0) {
      badge.setText(String.format("%d", count));
      badge.setTextColor(Style.getTextColor(badge.getContext()));
      badge.getBackground()
          .setColorFilter(Style.getBadgeBackgroundColor(badge.getContext()), PorterDuff.Mode.SRC_IN);
      badge.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getShadowColor(badge.getContext()));
      badge.setVisibility(View.VISIBLE);
    } else {
      badge.setVisibility(View.GONE);
    }
  }

  public static int getTotalCount() {
    return (announcementsCount + assignmentsCount + gradesCount + discussionsCount);
  }

  /**
   * Refreshes the count for one key and posts BadgeCountChangedEvent only if that count changed.
   * Null and unknown keys post nothing.
   */
  private void refreshCount(String key) {
    int oldCount = 0;
    int newCount = 0;
    if (key == null) return;
    if (EventTracker.coursesAnnouncementEvent.equals(key)) {
      oldCount = announcementsCount;
      announcementsCount = ActivityHelper.getAnnouncementsCount(AppContext.appContext);
      newCount = announcementsCount;
    } else if (EventTracker.coursesAssignmentEvent.equals(key)) {
      oldCount = assignmentsCount;
      assignmentsCount = ActivityHelper.getAssignmentsCount(AppContext.appContext);
      newCount = assignmentsCount;
    } else if (EventTracker.coursesGradesEvent.equals(key)) {
      oldCount = gradesCount;
      gradesCount = ActivityHelper.getGradesCount(AppContext.appContext);
      newCount = gradesCount;
    } else if (EventTracker.coursesDiscussionsEvent.equals(key)) {
      oldCount = discussionsCount;
      discussionsCount = ActivityHelper.getDiscussionsCount(AppContext.appContext);
      newCount = discussionsCount;
    } else if (EventTracker.notificationsEvent.equals(key)) {
      oldCount = notificationsCount;
      notificationsCount = ActivityHelper.getNotificationsCount(AppContext.appContext);
      newCount = notificationsCount;
    } else if (EventTracker.courseListEvent.equals(key)) {
      // Only the sum of both web counts is compared. For example, going from 2+1 to 1+2 posts no
      // event even though each count changed.
      oldCount = webCount + secondaryWebCount;
      webCount = ActivityHelper.getWebModuleCount("WebModule106", AppContext.appContext);
      secondaryWebCount = ActivityHelper.getWebModuleCount("WebModule107", AppContext.appContext);
      newCount = webCount + secondaryWebCount;
    } else if (EventTracker.chatEvent.equals(key)) {
      oldCount = chatCount;
      chatCount = ChatManager.getUnreadCount();
      newCount = chatCount;
    } else if (EventTracker.emailListEvent.equals(key)) {
      oldCount = mailCount;
      mailCount = MessageCache.getUnreadCount();
      newCount = mailCount;
    }
    if (oldCount != newCount) {
      EventBus.getDefault().post(new BadgeCountChangedEvent(key));
    }
  }

  /**
   * Register the event bus listeners
   */
  public void registerBus() {
    // EventBus throws if the same subscriber registers twice, so repeated calls must be skipped.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Subscribe
  public void onLoggedOutEvent(LoggedOutEvent event) {
    // reset the count values
    announcementsCount = 0;
    assignmentsCount = 0;
    gradesCount = 0;
    discussionsCount = 0;

    webCount = 0;
    secondaryWebCount = 0;
    chatCount = 0;
    // reset notifications only when the module value is "true"
    Module module = ModuleManager.findModuleByKey(EventTracker.notificationsEvent);
    // notificationsCount is kept unless the notifications module value is exactly "true".
    if (module != null && "true".equals(module.getValue())) {
      notificationsCount = 0;
    }

    // notify
    EventBus.getDefault().post(new BadgeCountChangedEvent(""));
  }

  /**
   * EventBus handler calling for unread count on given item
   */
  @Subscribe
  public void onUpdateEvent(BadgeUpdateEvent event) {
    if (event == null) return;
    // The counts are static, so running this on the singleton or on this instance updates the same
    // values.
    this.getInstance().refreshCount(event.key);
  }

  public static class BadgeUpdateEvent {

    public String key;

    public BadgeUpdateEvent(String itemKey) {
      this.key = itemKey;
    }
  }

}
