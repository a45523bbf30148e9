/*
 * Builds the push notification settings list each time the screen starts, choosing between two
 * layouts by whether the system reports notifications enabled for the app. When disabled, it shows
 * one untitled, non-expandable section holding a header row and a collapsed, empty academic
 * section. When enabled, it shows an academic section filled from NotificationActionCache and,
 * given an API key and a stored account, an email section. Clicking the header row posts
 * NotificationSettingsChangedEvent, which disablePushNotificationButtonClick receives and uses to
 * open the system settings. Preferences are synced on pause.
 */
package ca.torvotix.notifications.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;

import ca.torvotix.CommonUtil;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.NotificationSettingsChangedEvent;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.email.model.EmailAccount;
import ca.torvotix.email.data.EmailCategorySourceItem;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.NotificationsPresenterHelper;
import ca.torvotix.notifications.push.PushRegistrationManager;
import ca.torvotix.notifications.types.NotificationHeaderType;
import ca.torvotix.notifications.types.NotificationItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PushPhoneBaseNotificationsPresenter extends BasePresenter implements NotificationsPresenter {
    /**
     * Queried on every start, so when the user returns from system settings the list switches
     * layout to match.
     */
    private final NotificationManagerCompat notificationManager;
    private final Context context;
    private NotificationsListView view;
    private PushRegistrationManager settings;
    private NotificationSettingsNavigator navigator;

    public PushPhoneBaseNotificationsPresenter(NotificationsListView view, Context context, PushRegistrationManager settings, NotificationSettingsNavigator navigator) {
        this.view = view;
        notificationManager = NotificationManagerCompat.from(context);
        this.context = context;
        this.settings = settings;
        this.navigator = navigator;
    }

    private boolean notificationsDisabled() {
        return !notificationManager.areNotificationsEnabled();
    }

    /**
     * Both button actions only hand this presenter to NotificationsPresenterHelper; neither
     * rebuilds the list here.
     */
    @Override
    public void loadNotifications() {
        NotificationsPresenterHelper.detach(this);
    }

    @Override
    public void markAllRead() {
        NotificationsPresenterHelper.attach(this);
    }

    /**
     * Opens the system notification settings, shows a hint on the view if they could not be opened.
     *
     * @param event
     */
    @Subscribe
    public void disablePushNotificationButtonClick(NotificationSettingsChangedEvent event) {
        // navigator is null when the fragment had no Activity context, and then the event is
        // ignored. On failure, the Handler on the main looper makes view.showLoading, which shows
        // a dialog in the fragment, run on the UI thread whatever thread delivered the event.
        boolean openingActivity = navigator != null;
        if (openingActivity) {
            boolean success = navigator.openNotificationSettings();
            if (!success) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> view.showLoading());
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Pushes the current preference state to PushRegistrationManager whenever the screen
        // pauses.
        settings.syncPreferences();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        List<ListSection> sections = new ArrayList<>(1);
        List<ListRow> headerItems = new ArrayList<>();

        // view.hideLoading is not called in this branch, so the divider set up there is skipped.
        if (notificationsDisabled()) {
            headerItems.add(new NotificationHeaderType());
            // A whole ListSection is added as a row of headerItems, which compiles only because
            // ListSection is itself a ListRow.
            headerItems.add(new ListSection(Collections.emptyList()) {{
                                title = context.getString(R.string.cat_academic);
                expandable = true;
                selected = false;
                expanded = false;
            }});

            // The outer section has no title and cannot be expanded, so the header row and the
            // collapsed academic entry are always shown.
            sections.add(new ListSection(headerItems) {
                             {
                                 expandable = false;
                             }
                         }
            );
        }
        else {
            // Academic rows are listed, and the section expanded and selected, only when the user
            // is logged in and the action cache holds categories.
            boolean shouldCollapse = CommonUtil.isLoggedIn() && !NotificationActionCache.isCacheEmpty();

            if (shouldCollapse) {
                // Uses the one-argument NotificationItemType constructor, whereas the local
                // presenter passes an extra true.
                for (CategorySource source : NotificationActionCache.getAll()) {
                    headerItems.add(new NotificationItemType(source));
                }
            }

            sections.add(new ListSection(headerItems) {{
                             title = context.getString(R.string.cat_academic);
                             expanded = shouldCollapse;
                             expandable = true;
                             selected = shouldCollapse;
                         }});

            // The email section needs both an API key and a non-null stored account, and holds
            // exactly one row built from that account.
            if (ApiKeyCache.hasApiKey()) {
                EmailAccount account = EmailAccountCache.loadAccount();

                if (account != null) {
                   sections.add(new ListSection(Collections.singletonList(new EmailCategorySourceItem(account))) {{
                                title = context.getString(R.string.cat_email);
                                expanded = true;
                                expandable = true;
                                selected = true;
                    }});
                }
            }

            view.hideLoading();
        }
        // Runs in both branches, so the view always receives the sections built above.
        view.onItemsChanged(sections);
    }
}
