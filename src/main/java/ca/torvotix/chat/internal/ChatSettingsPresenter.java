/*
 * Shows a chat settings list built from the hidden channels and closes its activity on back or
 * done. onStart wraps each HiddenChannelStore entry in a NotificationItemType, puts them in one
 * expanded section titled from a resource, and hands that to render. The two
 * NotificationsPresenter actions map to channel-settings back and done on the navigator, each
 * followed by finishing the activity.
 */
package ca.torvotix.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.types.NotificationItemType;
import ca.torvotix.ui.Activity;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsListView view;
    protected final Activity activity;
    protected final ChatDataStore navigator;

    public ChatSettingsPresenter(NotificationsListView view,
                                       Activity activity,
                                       ChatDataStore navigator) {
        this.view = view;
        this.activity = activity;
        this.navigator = navigator;
    }

    /**
     * Empty override, and onStart here does not call register.
     */
    @Override
    protected void register() {

    }

    /**
     * Calls showError, refresh and hideLoading on the view in that order, then delivers the
     * sections through onItemsChanged.
     */
    protected void render(List<ListSection> items) {
        view.showError();
        view.refresh();
        view.hideLoading();
        view.onItemsChanged(items);
    }

    @Override
    public void loadNotifications() {
        // Back: the navigator is told before the activity finishes; navigator is used unchecked,
        // so it must not be null.
        navigator.onChannelSettingsBack();
        activity.finish();
    }

    @Override
    public void markAllRead() {
        // Done, following the same order as back.
        navigator.onChannelSettingsDone();
        activity.finish();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Get the data and load it.
        List<ListSection> sections = new ArrayList<>(1);
        ArrayList<NotificationItemType> channels = new ArrayList<>();
        for (CategorySource st : HiddenChannelStore.getChannels()) {
            channels.add(new NotificationItemType(st, true));
        }
        sections.add(new ListSection(channels) {
            {
                // Inside the anonymous initializer, activity is the enclosing presenter's field,
                // so the title comes from the activity's resources rather than AppContext.
                title = activity.getString(R.string.settings_chat_label);
                expanded = true;
                enabled = true;
                visible = true;
            }
        });
        render(sections);
    }
}
