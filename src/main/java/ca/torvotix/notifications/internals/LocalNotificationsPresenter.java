/*
 * Shows the local (non-push) notification settings as list sections and applies the user's
 * choices. On start it builds an academic section from the categories in NotificationActionCache
 * and, when an API key is stored, an email section listing muted email sources, then hands both to
 * the view through render. The email rows are kept in items so that applyCheckedSources can later
 * unmute each checked source and post a single EmailRecord event. loadNotifications applies those
 * checks, syncs preferences and finishes the activity, while markAllRead toggles all notifications
 * and finishes.
 */
package ca.torvotix.notifications.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import ca.torvotix.CommonUtil;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.list.MessageItem;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.email.model.EmailSource;
import ca.torvotix.email.data.EmailSourceItem;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.MuteCache;
import ca.torvotix.email.model.EmailRecord;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.push.PushRegistrationManager;
import ca.torvotix.notifications.types.NotificationItemType;
import ca.torvotix.ui.Activity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalNotificationsPresenter extends BasePresenter implements NotificationsPresenter {
    protected final NotificationsListView view;
    protected final Activity activity;
    protected final PushRegistrationManager settings;
    /**
     * Rows of the email section as last built by onStart; null until onStart has run with an API
     * key, in which case applyCheckedSources finds nothing to apply.
     */
    private List<ListRow> items;

    public LocalNotificationsPresenter(NotificationsListView view, Activity activity, PushRegistrationManager settings) {
        this.view = view;
        this.activity = activity;
        this.settings = settings;
    }

    /**
     * Always starts with a muted heading row, then adds one EmailSourceItem per muted source, or a
     * single "none" message row when MuteCache returns null or an empty list; for example, two
     * muted sources give three rows.
     */
    private List<ListRow> buildItems() {
        List<ListRow> currentItems = new ArrayList<>();

        currentItems.add(new MessageItem(activity.getString(R.string.muted), activity.getString(R.string.unmute_instructions)));
        List<EmailSource> sources = MuteCache.getMuted();

        if (sources != null && !sources.isEmpty()) {
            for (EmailSource s : sources) {
                currentItems.add(new EmailSourceItem(s));
            }
        }
        else {
            currentItems.add(new MessageItem(null, activity.getString(R.string.none)));
        }

        return currentItems;
    }

    @Override
    protected void register() {}

    /**
     * With NotificationsManagementFragment as the view, showError hides the done button, refresh
     * shows and wires the bottom buttons, and hideLoading sets the list divider; the tablet
     * subclass leaves out the showError step.
     */
    protected void render(List<ListSection> items) {
        view.showError();
        view.refresh();
        view.hideLoading();
        view.onItemsChanged(items);
    }

    @Override
    public void loadNotifications() {
        // Checked sources are unmuted and preferences synced before finish, because finishing ends
        // this screen.
        applyCheckedSources();
        settings.syncPreferences();

        activity.finish();
    }

    @Override
    public void markAllRead() {
        settings.toggleAllNotifications();
        activity.finish();
    }

    /**
     * Package-private so the tablet subclass in this package can reuse it; only EmailSourceItem
     * rows are considered, and the event is posted once however many sources were unmuted, or not
     * at all when none were checked or items is null.
     */
    void applyCheckedSources() {
        boolean emailDidChange = false;

        if (items != null) {

            for (ListRow row : items) {
                if (row instanceof EmailSourceItem) {
                    EmailSourceItem item = (EmailSourceItem) row;
                    if (item.checked) {
                        MuteCache.unmute(item.source);
                        emailDidChange = true;
                    }
                }
            }
        }

        if (emailDidChange) {
            EventBus.getDefault().post(new EmailRecord());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        List<ListSection> sections = new ArrayList<>(1);
        List<ListRow> headerItems = new ArrayList<>();
        // The academic section is expanded and selected only when the user is logged in and the
        // action cache holds categories.
        boolean shouldCollapse = CommonUtil.isLoggedIn() && !NotificationActionCache.isCacheEmpty();

        if (shouldCollapse) {
            for (CategorySource s : NotificationActionCache.getAll()) {
                headerItems.add(new NotificationItemType(s, true));
            }
        }

        // When shouldCollapse is false the academic section has no rows at all, since headerItems
        // is only filled above.
        sections.add(new ListSection(headerItems) {
            {
                title = activity.getString(R.string.cat_academic);
                expanded = shouldCollapse;
                expandable = true;
                selected = shouldCollapse;
                hint = "Academic sources below. Double tap to toggle list visibility or swipe to update source individually.";
            }
        });

        // Without an API key items is not reassigned, so it keeps whatever list an earlier onStart
        // stored.
        if (ApiKeyCache.hasApiKey()) {
            items = buildItems();
            sections.add(new ListSection(items) {
                {
                    title = activity.getString(R.string.cat_email);
                    expanded = true;
                    expandable = true;
                    selected = false;
                    hint = "Email sources below. Double tap to toggle list visibility or swipe to update source individually.";
                }
            });
        }
        render(sections);
    }
}
