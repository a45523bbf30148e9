/*
 * Runs a notifications-style list of push channels that closes its activity on back or done.
 * onStart reads PushChannelStore, builds one expanded section and passes it to render for the
 * view. The NotificationsPresenter actions act as back and done: each informs the navigator of the
 * push-channels outcome first and then finishes the activity.
 */
package ca.torvotix.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.storage.PushChannelStore;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.types.NotificationItemType;
import ca.torvotix.ui.Activity;

import java.util.ArrayList;
import java.util.List;

public class ChatNotificationsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsListView view;
    protected final Activity activity;
    protected final ChatDataStore navigator;

    public ChatNotificationsPresenter(NotificationsListView view,
                                       Activity activity,
                                       ChatDataStore navigator) {
        this.view = view;
        this.activity = activity;
        this.navigator = navigator;
    }

    /**
     * Empty override; onStart never calls register in this class.
     */
    @Override
    protected void register() {

    }

    /**
     * The view sees showError, refresh and hideLoading in that order, and the sections are passed
     * last through onItemsChanged.
     */
    protected void render(List<ListSection> items) {
        view.showError();
        view.refresh();
        view.hideLoading();
        view.onItemsChanged(items);
    }

    @Override
    public void loadNotifications() {
        // Back for push channels: onPushChannelsBack runs before finish, and navigator must be
        // non-null since no check guards it.
        navigator.onPushChannelsBack();
        activity.finish();
    }

    @Override
    public void markAllRead() {
        // Done for push channels, in the same notify-then-finish order.
        navigator.onPushChannelsDone();
        activity.finish();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Get the data and load it.
        List<ListSection> sections = new ArrayList<>(1);
        ArrayList<NotificationItemType> channels = new ArrayList<>();
        for (CategorySource st : PushChannelStore.getChannels()) {
            channels.add(new NotificationItemType(st, true));
        }
        sections.add(new ListSection(channels) {
            {
                // Literal title and an expanded section, where the module-details push screen uses
                // a resource string and starts collapsed.
                title = "Push Channels";
                expanded = true;
                enabled = true;
                visible = true;
            }
        });

        render(sections);
    }
}
