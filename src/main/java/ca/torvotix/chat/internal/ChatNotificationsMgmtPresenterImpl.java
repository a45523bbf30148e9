/*
 * Shows the push-enabled channels from PushChannelStore as one collapsed section on a
 * module-details screen and turns header back presses into a push-channels back call on the chat
 * navigator. onStart builds a NotificationItemType row for each stored CategorySource, takes the
 * title from a resource, wires itself as action listener unless the arguments flag a tablet, shows
 * the rows and registers. onStop unregisters, so registration lasts from start to stop.
 */
package ca.torvotix.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.storage.PushChannelStore;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.moduledetails.ModuleDetailsPresenter;
import ca.torvotix.moduledetails.ModuleDetailsView;
import ca.torvotix.moduledetails.ui.ModuleDetailViewHolder;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.types.NotificationItemType;
import com.c.a.util.AppContext;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChatNotificationsMgmtPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {

    private ModuleDetailsView view;
    private Bundle arguments;
    private ModuleListBuilder dataStore;
    private ChatDataStore navigator;
    private LayoutManager settings;

    public ChatNotificationsMgmtPresenterImpl(ModuleDetailsView view, Bundle mArguments, ModuleListBuilder dataStore,
                                              ChatDataStore navigator, LayoutManager settings) {
        this.view = view;
        this.arguments = mArguments;
        this.dataStore = dataStore;
        this.navigator = navigator;
        this.settings = settings;
    }

    /**
     * Unlike the channel-settings presenters, this back path calls onPushChannelsBack; a null
     * navigator skips it and the result is always false.
     */
    @Override
    public boolean isSatisfied() {
        if (navigator != null) {
            navigator.onPushChannelsBack();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Both header ids trigger isSatisfied; other ids fall through with no effect.
        switch (v.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                isSatisfied();
                break;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Get the data and load it.
        List<ListSection> sections = new ArrayList<>(1);
        // Rows follow the iteration order of PushChannelStore.getChannels(); an empty store still
        // yields one empty section.
        ArrayList<NotificationItemType> channels = new ArrayList<>();
        for (CategorySource st : PushChannelStore.getChannels()) {
            // Built with true, as ChatNotificationsPresenter does for the same store: the switch is
            // the channel's push flag, which back applies.
            channels.add(new NotificationItemType(st, true));
        }
        // The initializer block runs after the ListSection constructor and sets the inherited
        // fields; expanded is false, so the list opens collapsed.
        sections.add(new ListSection(channels) {
            {
                title = AppContext.appContext.getString(R.string.settings_push_channels_group_label);
                expanded = false;
                enabled = true;
                visible = true;
            }
        });
        // Header actions are not wired on tablets
        if (!(arguments != null ? arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false) : false )) {
            // A null arguments Bundle or a missing tablet key both default to false, so the
            // listener is set in both cases.
            view.setActionListener(this);
        }
        view.showRows(sections);
        // Registration follows showRows and is paired with unregister in onStop.
        register();
    }

    /**
     * Takes ModuleSwitchChangedEvent, the event for row switch changes.
     */
    @Subscribe
    public void onStateChanged(ModuleDetailViewHolder.ModuleSwitchChangedEvent $event) {
        // State changes are not handled here.
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        unregister();
    }
}
