/*
 * Runs a notifications-style list screen that lists the hidden channels and closes its activity on
 * back or done. onStart builds one expanded section from HiddenChannelStore and passes it to
 * render, which drives the view. The two NotificationsPresenter actions serve as back and done,
 * each notifying the navigator before finishing the activity.
 */
package ca.torvotix.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.types.NotificationItemType;
import ca.torvotix.ui.Activity;

import java.util.ArrayList;
import java.util.List;

public class ChatHiddenChannelsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsListView view;
    protected final Activity activity;
    protected final ChatDataStore navigator;

    public ChatHiddenChannelsPresenter(NotificationsListView view,
                                         Activity activity,
                                         ChatDataStore navigator) {
        this.view = view;
        this.activity = activity;
        this.navigator = navigator;
    }

    /**
     * Overridden with an empty body; onStart here does not call it either.
     */
    @Override
    protected void register() {

    }

    /**
     * Calls the view in a fixed order (showError, refresh, hideLoading) before handing the
     * sections to onItemsChanged.
     */
    protected void render(List<ListSection> items) {
        view.showError();
        view.refresh();
        view.hideLoading();
        view.onItemsChanged(items);
    }

    @Override
    public void loadNotifications() {
        // Used as back: the navigator hears of it before the activity finishes; navigator is
        // dereferenced without a null check, so it must be set.
        navigator.onChannelSettingsBack();
        activity.finish();
    }

    @Override
    public void markAllRead() {
        // Used as done, with the same notify-then-finish order as back.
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
        sections.add(new ListSection(channels)  {
            {
                // A fixed literal title, and the section starts expanded, unlike the collapsed
                // module-details variants.
                title = "Hidden Channels";
                expanded = true;
                enabled = true;
                visible = true;
            }});
        render(sections);
    }
}
