/*
 * Builds a one-section list of channels from ChannelSnapshotCache for a module-details screen and
 * routes header back presses to the chat navigator. On start it wraps each cached CategorySource
 * in a NotificationItemType, titles the section from a string resource, attaches itself as header
 * action listener unless the arguments mark a tablet, shows the rows and registers. On stop it
 * unregisters, so register and unregister follow the lifecycle's start and stop.
 */
package ca.torvotix.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.storage.ChannelSnapshotCache;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.moduledetails.ModuleDetailsPresenter;
import ca.torvotix.moduledetails.ModuleDetailsView;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.types.NotificationItemType;
import com.c.a.util.AppContext;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChatBlockedMembersMgmtPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {

    private ModuleDetailsView view;
    private Bundle arguments;
    private ModuleListBuilder dataStore;
    private ChatDataStore navigator;
    private LayoutManager settings;

    public ChatBlockedMembersMgmtPresenterImpl(ModuleDetailsView view, Bundle mArguments, ModuleListBuilder dataStore,
                                               ChatDataStore navigator, LayoutManager settings) {
        this.view = view;
        this.arguments = mArguments;
        this.dataStore = dataStore;
        this.navigator = navigator;
        this.settings = settings;
    }

    /**
     * Notifies the navigator that channel settings are being left, skipping the call when
     * navigator is null, and returns false in every case.
     */
    @Override
    public boolean isSatisfied() {
        if (navigator != null) {
            navigator.onChannelSettingsBack();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The navigation icon and the left header button share one back path; any other view id
        // does nothing.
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
        // Rows keep the iteration order of ChannelSnapshotCache.getChannels(); an empty result
        // still gives one section with no rows.
        ArrayList<NotificationItemType> channels = new ArrayList<>();
        for (CategorySource st : ChannelSnapshotCache.getChannels()) {
            channels.add(new NotificationItemType(st, true));
        }
        // The anonymous subclass's instance initializer sets the inherited fields after the
        // ListSection constructor runs, so the section starts collapsed.
        sections.add(new ListSection(channels) {
            {
                title = AppContext.appContext.getString(R.string.settings_blocked_members_group_label);
                expanded = false;
                enabled = true;
                visible = true;
            }
        });
        // Header actions are not wired on tablets
        if (!(arguments != null ? arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false) : false )) {
            // Reached when arguments is null or lacks the tablet key, because both cases default
            // to false; a null Bundle still wires the listener.
            view.setActionListener(this);
        }
        view.showRows(sections);
        // Registration comes after the rows are shown and is undone in onStop.
        register();
    }

    /**
     * Subscribes to ChatUiEvents.StateChangedEvent, while the other module-details presenters here
     * take ModuleSwitchChangedEvent.
     */
    @Subscribe
    public void onStateChanged(ca.torvotix.chat.ui.ChatUiEvents.StateChangedEvent $event) {
        // State changes are not handled here.
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        unregister();
    }
}
