/*
 * Shows one notification, picked from a snapshot of NotificationQueue by AppState.selectedIndex,
 * filling the date, subtitle and plain-text views and an HTML web view, and building footer action
 * buttons from it. Android calls onViewCreated before onActivityCreated, so the FAB coordinator or
 * the plain delete/mark buttons are wired to the presenter, and the footer coordinator is found,
 * before onActivityCreated looks up the text views, builds the action helpers and calls
 * showSelectedNotification. A tablet or common presenter, chosen by device type, calls back
 * through NotificationsView to set FAB icons and the label badge. Footer visibility reaches the
 * hosting activity only as FeedActivity.VisibilityEvent posts on the default EventBus; the
 * instance is registered to receive events between onStart and onStop.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.DeviceUtil;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.CalendarEventHelper;
import ca.torvotix.common.events.ActionReturnEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.feedview.internals.ActionItemBuilder;
import ca.torvotix.feedview.internals.LocalizedActionNames;
import ca.torvotix.feedview.internals.MissingLabelChecker;
import ca.torvotix.feedview.internals.NotificationActionHandler;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.feedview.ui.DubLabFeedActionsCoordinator;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import ca.torvotix.naitmobileprod.ui.FeedActivity;
import ca.torvotix.notifications.NotificationDetailPresenter;
import ca.torvotix.notifications.NotificationsView;
import ca.torvotix.notifications.details.CommonNotificationDetailPresenter;
import ca.torvotix.notifications.details.TabletNotificationDetailPresenter;
import ca.torvotix.services.FirebaseMessageService;
import ca.torvotix.tasks.BaseFeedTask;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

import com.app.config.tracking.EventTracker;
import com.c.a.util.AppUtils;
import com.platform.core.util.StringUtils;

import java.net.URLDecoder;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Screen showing detailed view of a notification and related actions.
 */
public class NotificationDetailFragment extends BaseMvpFragment
    implements View.OnClickListener, NotificationsView {

  /**
   * Looked up from the activity rather than the fragment view, so this and the other two text
   * views may be null; every use checks for null first.
   */
  private TextView detailView;

  private TextView dateView;

  private TextView subtitleView;

  private ActionItemBuilder actionBuilder;

  /**
   * Actions built for the displayed notification; null when the footer is hidden for it. Its
   * emptiness is cached in listEmpty.
   */
  private List<ActionEvent> actionsList;

  private NotificationActionHandler actionsHandler;

  private DubLabFeedActionsCoordinator feedActionsCoordinator;

  /**
   * Present only when the layout contains the coordinator; when null, the plain delete and mark
   * buttons are wired instead.
   */
  private DubLabFabButtonCoordinator mFabMenuCoordinator;

  /**
   * Snapshot array replaced in onActivityCreated, onResume and showSelectedNotification; only the
   * last of these uses it to pick the item.
   */
  private CalendarEvent[] feeds;

  /**
   * Kept so the event handlers can re-post the footer visibility without rebuilding the actions.
   */
  private boolean listEmpty;

  private int selectedIndex = 0;

  /**
   * Shared with the presenter built in createDetailPresenter, so both judge a missing label the
   * same way.
   */
  private MissingLabelChecker labelChecker = new MissingLabelChecker(Main.getInstance());

  /**
   * Posts an anonymous VisibilityEvent whose visible flag is the negation, so postFeedUpdate(true)
   * asks the activity to hide the footer and postFeedUpdate(false) to show it.
   */
  public static void postFeedUpdate(final boolean empty) {
    EventBus.getDefault().post(new FeedActivity.VisibilityEvent() {
      {
        visible = !empty;
      }
    });
  }

  /**
   * Strips every tag with Jsoup.clean and an empty Whitelist, falls back to an empty string for a
   * null or empty body, removes line breaks and converts the remaining text with Html.fromHtml.
   */
  private Spanned getDetailText(final CalendarEvent notification) {
    String detailText = null;
    String body = notification.getBody();
    if (body != null) {
      detailText = Jsoup.clean(body, new Whitelist());
    }
    if (StringUtils.isEmpty(detailText)) {
      detailText = "";
    }
    // The CRLF alternative comes first so a "\r\n" pair is removed as one match before the
    // single-character cases.
    return Html.fromHtml(detailText.replaceAll("\\r\\n|\\r|\\n", ""));
  }

  public final String layoutName = "SidebarLayout";

  /**
   * Does nothing in layouts without a delete button; otherwise hides both buttons and resets the
   * mark button image to icon_markunread while hidden.
   */
  private void setupTabletActions(final View view) {
    if (!hasActionButtons()) {
      return;
    }
    view.findViewById(R.id.delete).setVisibility(View.GONE);
    view.findViewById(R.id.mark).setVisibility(View.GONE);
    ((FloatingActionButton) view.findViewById(R.id.mark))
        .setImageResource(R.drawable.icon_markunread);
  }

  /**
   * Shows the badge only when the label checker reports the label missing; does nothing once the
   * view is gone.
   */
  protected void updateBadge(CalendarEvent notification) {
    final View v = getView();
    if (v != null) {
      final View badge = v.findViewById(R.id.badge);
      final boolean missing = labelChecker.isLabelMissing(notification);
      badge.setVisibility(missing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Every registered instance receives this in onReturnFromActions(ReloadEvent) and re-posts its
   * cached footer visibility.
   */
  public static void postReloadEvent() {
    EventBus.getDefault().post(new ReloadEvent());
  }

  private void showActionButtons() {
    if (!hasActionButtons()) {
      return;
    }
    final View v = getView();
    if (v != null) {
      v.findViewById(R.id.delete).setVisibility(View.VISIBLE);
      v.findViewById(R.id.mark).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Layouts that lack a delete view have no action buttons; a fragment without a view also reports
   * false.
   */
  private boolean hasActionButtons() {
    final View v = getView();
    return v != null && v.findViewById(R.id.delete) != null;
  }

  /**
   * Runs before every display, so an out-of-range index leaves blank text, a hidden footer and a
   * hidden scroll panel.
   */
  private void clearDetailViews() {
    if (dateView != null) {
      dateView.setText("");
    }
    if (subtitleView != null) {
      subtitleView.setText("");
    }
    if (detailView != null) {
      detailView.setText("");
    }
    final View v = getView();
    if (v != null) {
      v.findViewById(R.id.notification_detail_footer_id).setVisibility(View.GONE);
      v.findViewById(R.id.mainScrollLinearPanel).setVisibility(View.GONE);
      setupTabletActions(v);
    }
  }

  private static class ReloadEvent {}

  /**
   * Captured once when the class loads; every notification without a usable start time shows this
   * same moment.
   */
  private static long defaultTimestamp = StringUtils.currentTimeMillis();

  @Override
  protected Presenter createPresenter(final Context context) {
    return createDetailPresenter(context);
  }

  /**
   * Display the selected important notes info.
   */
  public void showSelectedNotification() {

    // Shows nothing beyond the cleared views unless the index lies in the snapshot; with 3 items,
    // indexes 0 to 2 pass and -1 or 3 fail.
    selectedIndex = AppState.selectedIndex;
    feeds = NotificationQueue.snapshot().toArray(new CalendarEvent[]{});
    clearDetailViews();
    if (feeds.length > 0 && selectedIndex > -1 && feeds.length > selectedIndex) {
      showActionButtons();

      final CalendarEvent importantNotes = feeds[selectedIndex];

      // Removes the pending system notification with the same id now that it is displayed.
      FirebaseMessageService.clearNotification(importantNotes.getId());

      getView().findViewById(R.id.mainScrollLinearPanel).setVisibility(View.VISIBLE);

      getView().findViewById(R.id.notification_detail_footer_id).setVisibility(View.VISIBLE);

      // A type of "n" or "em" (compared case-insensitively) with no target URL gets no actions, so
      // the footer is hidden and actionsList is null.
      if ((importantNotes.getType().equalsIgnoreCase("n") || importantNotes.getType()
              .equalsIgnoreCase("em")) && StringUtils.isEmpty(importantNotes.getTargetUrl())) {
        getView().findViewById(R.id.notification_detail_footer_id).setVisibility(View.GONE);
        actionsList = null;
      } else {
        actionsList = actionBuilder.buildActions(importantNotes);

        feedActionsCoordinator.setupLayout(actionsList);
        // The callback hides the footer before handing the action to the handler;
        // onReturnFromActions restores it once the matching return event arrives.
        feedActionsCoordinator
            .setCallback((ActionEvent action) -> {
              postFeedUpdate(true);
              actionsHandler.handleAction(action);
            });
      }

      listEmpty = actionsList == null || actionsList.isEmpty();
      //set footer visibility
      postFeedUpdate(listEmpty);

      final String id = importantNotes.getId();
      if (!StringUtils.isEmpty(id)) {
        AppState
            .recordNotification(getActivity(), EventTracker.notificationsEvent,
                AppState.NotificationAction.READ, id);
      }
      final String subtitle = importantNotes.getSubtitle();
      String bodyText = importantNotes.getHtmlContent();
      long start = importantNotes.getStartTime();
      // Falls back to parsing the "StartDate" string when the start time is 0; if that also yields
      // 0, defaultTimestamp is used for both formats.
      if (start == 0) {
        start = AppUtils.parseTimestamp(importantNotes.getString((Object) "StartDate"));
      }
      final String dateInfo =
          BaseFeedTask.formatDate("MMM dd, yyyy hh:mm a", start == 0 ? defaultTimestamp : start);
      // The relative text goes into the notification_detail_date_id view; when dateView is that
      // same view, the absolute text set next replaces it.
      final String dateInfo2 =
          BaseFeedTask.formatRelative(getActivity(), start == 0 ? defaultTimestamp : start, System.currentTimeMillis());

      ((TextView) getView().findViewById(R.id.notification_detail_date_id)).setText(dateInfo2);
      if (dateView != null) {
        dateView.setText(dateInfo);
      }

      if (detailView != null) {
        detailView.setText(getDetailText(importantNotes));
      }

      // The subtitle is shown only when non-empty; otherwise it keeps the empty text set by
      // clearDetailViews.
      if (subtitleView != null && !StringUtils.isEmpty(subtitle)) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(View.VISIBLE);
      }

      if (!StringUtils.isEmpty(bodyText)) {
        getView().findViewById(R.id.notification_container_id).setVisibility(View.VISIBLE);
        try {
          // Percent-decodes the HTML, which also turns "+" into spaces; if decoding throws, the
          // undecoded string is used.
          bodyText = URLDecoder.decode(bodyText);
        } catch (final Exception ex) {
        }
        // The relaxed whitelist keeps common formatting tags, and the result is wrapped in a font
        // tag that sets the text color.
        bodyText = Jsoup.clean(bodyText, Whitelist.relaxed());
        bodyText = "<font color=\"#000000\">" + bodyText + "</font>";
        final WebView webView = ((WebView) getView().findViewById(R.id.notification_container_id));
        webView.removeAllViews();
        webView.getSettings().setJavaScriptEnabled(true);
        // A null base URL means relative links in the content have no base to resolve against.
        webView.loadDataWithBaseURL(null, bodyText, "text/html", "UTF-8", null);
      } else {
        getView().findViewById(R.id.notification_container_id).setVisibility(View.GONE);
      }
      ((ScrollView) getView().findViewById(R.id.mainScrollPanel)).smoothScrollTo(0, 0);

      updateBadge(importantNotes);
    }
  }

  /**
   * With the coordinator both icons are passed on; otherwise only the mark button changes, taking
   * icon2 and a read or unread description depending on whether icon2 is icon_markread.
   */
  @Override
  public void setFabIcons(final int icon1, final int icon2) {
    if (mFabMenuCoordinator != null) {
      mFabMenuCoordinator.setIcons(icon1, icon2);
    } else {
      final FloatingActionButton fab0 = (FloatingActionButton) getView().findViewById(R.id.mark);
      String contentDesc = getString(
          (icon2 == R.drawable.icon_markread) ?
              R.string.accessibility_feed_details_read :
              R.string.accessibility_feed_details_unread);
      fab0.setContentDescription(contentDesc);
      fab0.setImageResource(icon2);
    }
  }

  @Override
  public void showNotification(NotificationStore.CalendarEvent notification) {
    updateBadge(notification);
  }

  /**
   * Tablets get TabletNotificationDetailPresenter and other devices get
   * CommonNotificationDetailPresenter; both receive this view, the shared label checker and the
   * default EventBus.
   */
  protected NotificationDetailPresenter createDetailPresenter(final Context context) {
    if (DeviceUtil.isTablet(context)) {
      return new TabletNotificationDetailPresenter(this, labelChecker, context,
       EventBus.getDefault());
    } else {
      return new CommonNotificationDetailPresenter(this, labelChecker, context,
       EventBus.getDefault());
    }
  }

  public void shareNotification() {
  }

  @Override
  public void setFabIcon(final int icon2) {
    mFabMenuCoordinator.setIcon(icon2);
  }

  /**
   * Hides the content panels and both action buttons, casting them to FloatingActionButton, so the
   * layout must contain both buttons.
   */
  public void hideDetailPanels() {
    View v = getView();
    if (v != null) {
      v.findViewById(R.id.mainScrollLinearPanel).setVisibility(View.GONE);
      v.findViewById(R.id.notification_detail_footer_id).setVisibility(View.GONE);
      ((FloatingActionButton) v.findViewById(R.id.mark)).setVisibility(View.GONE);
      ((FloatingActionButton) v.findViewById(R.id.delete)).setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The host activity must be a ca.torvotix.ui.FragmentActivity, or these casts throw
    // ClassCastException.
    actionsHandler = new NotificationActionHandler((FragmentActivity) getActivity(),
        new CalendarEventHelper((FragmentActivity) getActivity()));

    detailView = ((TextView) getActivity().findViewById(R.id.notification_detail_view_id));
    dateView = ((TextView) getActivity().findViewById(R.id.notification_detail_date_id));
    subtitleView = ((TextView) getActivity().findViewById(R.id.subtitle));
    actionBuilder =
        new ActionItemBuilder(getActivity(), new LocalizedActionNames(getActivity()));
    feeds = NotificationQueue.snapshot().toArray(new CalendarEvent[]{});
    // Displays the selected notification as soon as the views and builders exist, because that
    // method needs all of them.
    showSelectedNotification();
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.importantno_detail_share_image_id:
        shareNotification();
        break;
      default:
        break;
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // Inflating with a null parent ignores the container's layout parameters for the root view.
    return inflater.inflate(R.layout.fragment_notification_detail, null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters again in case onStop did not run; the helper is used for both calls.
    EventBusHelper.unregisterSafely(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    feeds = NotificationQueue.snapshot().toArray(new CalendarEvent[]{});
  }

  /**
   * Restores the footer only when the action handler's last intent carries a "track" extra equal
   * to the event's track, ignoring case.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReturnFromActions(ActionReturnEvent event) {
    if (actionsHandler.getIntent() != null
        && actionsHandler.getIntent().getStringExtra("track") != null
        && actionsHandler.getIntent().getStringExtra("track").equalsIgnoreCase(event.track)) {
      postFeedUpdate(listEmpty);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReturnFromActions(ReloadEvent event) {
    postFeedUpdate(listEmpty);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration follows the started state, and the current actions decide whether the footer is
    // shown on return.
    EventBusHelper.registerSafely(this);

    listEmpty = actionsList == null || actionsList.isEmpty();
    postFeedUpdate(listEmpty);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBusHelper.unregisterSafely(this);
    // Hides the footer while this screen is not started.
    postFeedUpdate(true);
  }

  @Override
  public void onViewCreated(final View v, final Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    // Both views are cast to the custom coordinator types, so the layout IDs must hold those
    // classes when present.
    mFabMenuCoordinator = (DubLabFabButtonCoordinator) v.findViewById(R.id.feed_view_fab_menu_coordinator);
    feedActionsCoordinator = (DubLabFeedActionsCoordinator) v.findViewById(R.id.notification_detail_footer_id);
    if (mFabMenuCoordinator != null) {
      // In this branch the presenter must implement MenuItemClickHandler, or the cast throws.
      mFabMenuCoordinator.setMenuItemClickHandler((DubLabFabButtonCoordinator.MenuItemClickHandler) presenter);
    } else {
      // The drawable passed with each click tells the presenter which button fired: trash for
      // delete, icon_markread for mark.
      v.findViewById(R.id.delete).setOnClickListener(
          (View _v) -> ((NotificationDetailPresenter) presenter)
              .onFabClicked((FloatingActionButton) _v, R.drawable.trash));
      v.findViewById(R.id.mark).setOnClickListener(
          (View _v) -> ((NotificationDetailPresenter) presenter)
              .onFabClicked((FloatingActionButton) _v, R.drawable.icon_markread));
    }
    TextView badge = (TextView) v.findViewById(R.id.badge);
    // Applies the themed count background to the badge once, when the view is created.
    ThemeTintUtils.setCountBackground(badge);
  }
}
