package ca.torvotix.notifications.internals;

import ca.torvotix.common.model.ListSection;
import ca.torvotix.naitmobileprod.ui.tablet.TabletActionNotificationScreen;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.push.PushRegistrationManager;

import java.util.List;

/**
 * Notifications presenter used on tablets to manage notifications.
 */
public class LocalTabletNotificationsPresenter extends LocalNotificationsPresenter {
    /**
     * Kept as the tablet subtype so resetDetail can be called. The base class only holds it as a
     * plain Activity.
     */
    private final TabletActionNotificationScreen tabletScreen;

    public LocalTabletNotificationsPresenter(NotificationsListView view, TabletActionNotificationScreen activity, PushRegistrationManager settings) {
        super(view, activity, settings);
        tabletScreen = activity;
    }

    @Override
    protected void render(List<ListSection> items) {
        //unlike the phone screen, the done button is left visible here
        view.refresh();
        view.hideLoading();
        view.onItemsChanged(items);
    }

    @Override
    /**
     * Same as LocalNotificationsPresenter#loadNotifications but with customized "finish" screen routing
     */
    public void loadNotifications() {
        // Same order as the phone version: unmute, then sync. The only difference is that the
        // detail pane is reset, so the hosting screen stays open.
        applyCheckedSources();
        settings.syncPreferences();

        tabletScreen.resetDetail();
    }

    @Override
    /**
     * Only resets the detail screen, the notification settings are left untouched
     */
    public void markAllRead() {
        tabletScreen.resetDetail();
    }
}
