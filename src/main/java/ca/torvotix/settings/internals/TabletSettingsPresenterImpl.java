/*
 * Builds and drives the tablet settings layout, where a list sits beside a detail pane. onStart
 * assembles one non-expandable section and, when no row was chosen before, selects module
 * management so the detail pane shows something. Each selection sets the detail title and shows
 * the matching detail screen. Event-bus handlers for chat sub-screens, module details and
 * rearranging mark a pending state. isSatisfied uses those flags to answer a back or left-header
 * click by stepping one level back or committing a rearrangement, and the click then never reaches
 * the view.
 */
package ca.torvotix.settings.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.events.ChatBlockedMembersClickEvent;
import ca.torvotix.common.events.ChatHiddenChannelClickEvent;
import ca.torvotix.common.events.ChatPushNotificationsClickEvent;
import ca.torvotix.common.events.PersistEvent;
import ca.torvotix.common.events.RearrangeCommitEvent;
import ca.torvotix.common.events.RearrangeDisabledEvent;
import ca.torvotix.common.events.RearrangeEnabledEvent;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.list.SpaceItem;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailPrefs;
import ca.torvotix.modulesmanagement.ui.ModuleManagementChildViewHolder.ModuleSelectedEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.search.ui.RoleViewHolder.SelectionEvent;
import ca.torvotix.settings.SettingsView;
import ca.torvotix.settings.model.SettingsHeader;
import ca.torvotix.settings.model.SettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TabletSettingsPresenterImpl extends BaseSettingsPresenter {

    private final NotificationManagerCompat notificationManager;
    /**
     * Each flag means the detail pane is one step below its root screen; each call to isSatisfied
     * clears at most one of them.
     */
    private boolean rearrangePending = false, moduleManagementPending = false, chatPending = false;
    private FingerprintLoginChecker fingerPrintHelper;
    private ReviewAppChecker reviewAppChecker;
    private SettingsItem rateAppItem, institutionItem;
    private SettingsHeader logoutItem;

    public TabletSettingsPresenterImpl(SettingsView settingsFragment, FingerprintLoginChecker fingerPrintHelper, ReviewAppChecker reviewAppChecker, Context context) {
        super(settingsFragment, context);
        this.fingerPrintHelper = fingerPrintHelper;
        this.reviewAppChecker = reviewAppChecker;
        notificationManager = NotificationManagerCompat.from(context);
    }

    @Override
    public boolean isSatisfied() {
        boolean satisfied = false;
        // The result is true whenever any flag is set, so the caller treats the click as handled.
        if (moduleManagementPending || rearrangePending || chatPending) {
            satisfied = true;
        }

        // Flags are checked in the order module, rearrange, chat, and only the first one set is
        // handled per call. With module and rearrange both set, the first click returns to module
        // management and posts PersistEvent, the second posts RearrangeCommitEvent, and a third
        // returns false.
        if (moduleManagementPending) {
            view.showModuleManagement();
            view.setDetailTitle(context.getString(R.string.tablet_settings_module_title));
            EventBus.getDefault().post(new PersistEvent());
            moduleManagementPending = false;
            return satisfied;
        }

        if (rearrangePending) {
            // Leaving rearrange mode posts a commit event and leaves the detail pane as it is.
            EventBus.getDefault().post(new RearrangeCommitEvent());
            rearrangePending = false;
            return satisfied;
        }

        if (chatPending) {
            // Goes back from a chat sub-screen to the chat settings list.
            view.showChatSettings();
            chatPending = false;
            return satisfied;
        }

        return satisfied;
    }

    @Override
    public void start() {
        // Removes the rate-app row left from an earlier onStart, if one was created.
        if (rateAppItem != null) {
            view.removeItem(rateAppItem);
        }
    }

    @Override
    public void stop() {
        // Drops the logout row when the screen stops; onStart adds a new one only if the user is
        // still signed in.
        if (logoutItem != null) {
            view.removeItem(logoutItem);
            logoutItem = null;
            view.refreshItems();
        }
    }

    @Subscribe
    public void onCampusNameChanged(SelectionEvent event) {
        // Updates the institution row's subtitle, and the list is refreshed even when no such row
        // exists.
        if (institutionItem != null) {
            institutionItem.subtitle = event.item.label;
        }
        view.refreshItems();
    }

    @Subscribe
    public void onChatBlockedMembersClickEvent(ChatBlockedMembersClickEvent event) {
        this.view.setDetailTitle(context.getString(R.string.blocked_member_list_label));
        this.view.showBlockedMembers();
        // Each chat sub-screen sets chatPending so that the next back click returns to the chat
        // settings list.
        chatPending = true;
    }

    @Subscribe
    public void onChatHiddenChannelClickEvent(ChatHiddenChannelClickEvent event) {
        this.view.setDetailTitle(context.getString(R.string.settings_hidden_channels_label));
        this.view.showHiddenChannels();
        chatPending = true;
    }

    @Subscribe
    public void onChatPushNotificationsClickEvent(ChatPushNotificationsClickEvent event) {
        this.view.setDetailTitle(context.getString(R.string.push_notifications_list_label));
        this.view.showPushNotificationSettings();
        chatPending = true;
    }

    @Subscribe
    public void onModelClickEvent(ModuleSelectedEvent event) {
        // Title, subtitle and details all come from the module carried by the event.
        this.view.setDetailTitle(event.module.module.getTitle());
        this.view.setDetailSubtitle(event.module.module.getSubtitle());
        this.view.showModuleDetails(event.module.module.getDetails());
        // Marks module details as open, so back returns to module management and posts
        // PersistEvent.
        moduleManagementPending = true;
    }

    @Subscribe
    public void onRearrangeDisabled(RearrangeDisabledEvent event) {
        this.view.setDetailTitle(context.getString(R.string.tablet_settings_module_management_title));
        // Turning rearrange off puts back the management title and clears the flag, so back no
        // longer posts a commit.
        rearrangePending = false;
    }

    @Subscribe
    public void onRearrangeEnabled(RearrangeEnabledEvent event) {
        this.view.setDetailTitle(context.getString(R.string.tablet_settings_module_order_title));
        rearrangePending = true;
    }

    @Subscribe
    public void onSelected(SettingsItem item) {
        selectedId = item.itemId;

        if (item.itemId == R.id.settings_ModuleMgm_custom_button_id) {
            view.setDetailTitle(context.getString(R.string.tablet_settings_module_title));
            view.showModuleManagement();
        } else if (item.itemId == R.id.settings_NotificationsMgm_custom_button_id) {
            view.setDetailTitle(context.getString(R.string.settings_notification_label));
            view.showNotificationSettings();
        } else if (item.itemId == R.id.settings_chat_container_id) {
            view.setDetailTitle(context.getString(R.string.settings_chat_label));
            view.showChatSettings();
        } else if (item.itemId == R.id.settings_institution_container_id) {
            // Resolves the title the same way getHomeTitle does, falling back to
            // institutions_title when the remote value is empty.
            String title = AppState2.RemoteConfig.get().getValue("changeHomeTextLabel");
            title = TextUtils.isEmpty(title) ? context.getString(R.string.institutions_title) : title;
            view.setDetailTitle(title);
            view.showInstitutionSelection();
        } else if (item.itemId == R.id.logout_from_settings) {
            showLogoutDialog();
        } else {
            view.openSetting(item.itemId);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        List<ListRow> rows = new ArrayList<>(5);

        final boolean canUseFingerprint = fingerPrintHelper.canUseFingerPrint();
        if (canUseFingerprint) {
            rows.add(new SettingsItem(R.id.rlFingerPrintAuth) {{
                this.title = context.getString(R.string.finger_print_authentication_settings_header);
            }});
        }
        final SettingsItem moduleItem = new SettingsItem(R.id.settings_ModuleMgm_custom_button_id) {{
            this.labelResId = R.string.module_management;
            // Starts out selected, which matches the default selection made at the end of onStart.
            this.selected = true;
        }};
        rows.add(moduleItem);

        if (ApiKeyCache.hasApiKey() || (CommonUtil.isPushNotificationsSupported() && !NotificationActionCache.isCacheEmpty())) {
            // Read once per onStart, so the Disabled subtitle reflects the system setting at the
            // time the list is built.
            final boolean notificationsEnabled = this.notificationManager.areNotificationsEnabled();
            rows.add(new SettingsItem(R.id.settings_NotificationsMgm_custom_button_id) {{
                labelResId = R.string.settings_notification_label;
                subtitle = notificationsEnabled ? null : "Disabled";
            }});
        }

        if (AppUtils.isEmailEnabled()) {
            rows.add(new SettingsItem(R.id.settings_email_custom_button_id) {{
                labelResId = R.string.email;
                subtitle = EmailPrefs.getDisabledReason(context);
            }});
        }

        if (ChatManager.isChatEnabled()) {
            // Unlike the institution row, this chat row is not kept in a field.
            rows.add(new SettingsItem(R.id.settings_chat_container_id) {{
                this.subtitle = null;
                this.title = context.getString(R.string.chat_settings_profile_label);
            }});
        }

        // On tablet the institution block comes after the chat row, preceded by a spacer.
        if (hasConfigName()) {
            rows.add(new SpaceItem(R.dimen.default_settings_inset));

            final String configName = getConfigName();
            final String homeTitle = getHomeTitle();
            institutionItem = new SettingsItem(R.id.settings_institution_container_id) {{
                this.subtitle = configName;
                this.title = homeTitle;
            }};
            rows.add(institutionItem);
        }

        rows.add(new SpaceItem(R.dimen.default_settings_inset));

        // The rate-app row is kept in a field so start can remove it.
        if (reviewAppChecker.canReviewApp()) {
            rateAppItem = new SettingsItem(R.id.settings_RateApp_custom_button_id) {{
                this.labelResId = R.string.rate_app;
                this.arrowVisible = false;
            }};
            rows.add(rateAppItem);
        }

        rows.add(new SettingsItem(R.id.settings_feedback_custom_button_id) {{
            labelResId = R.string.give_feedback;
            arrowVisible = false;
        }});

        rows.add(new SpaceItem(R.dimen.default_settings_inset));

        // The reset row is always present and drawn in the warning colour without an arrow.
        rows.add(new SettingsHeader(R.id.settings_reset_id) {{
            labelResId = R.string.tablet_settings_reset_label;
            textColor = ContextCompat.getColor(context, R.color.warning_color);
            arrowVisible = false;
        }});

        final boolean signedIn = CommonUtil.isSignedIn();
        // The logout row and the spacer before it are added only for a signed-in user.
        if (signedIn) {
            rows.add(new SpaceItem(R.dimen.default_settings_inset));
            this.logoutItem = new SettingsHeader(R.id.logout_from_settings) {{
                this.labelResId = R.string.logout;
                arrowVisible = false;
                this.textColor = ContextCompat.getColor(context, R.color.module_management_fragment_header_color);
            }};
            rows.add(logoutItem);
        }

        // Every row goes into a single section with expansion turned off.
        view.setSections(Collections.singletonList(new ListSection(rows) {{
            expandable = false;
        }}));

        // A stored id above zero moves the highlight to the matching SettingsItem rows. Otherwise,
        // with selectedId at 0 or -1, onSelected(moduleItem) sets selectedId to the module id and
        // opens module management in the detail pane.
        if (selectedId > 0) {
            // highlight the row...
            for (ListRow row : rows) {
                if (row instanceof SettingsItem) {
                    SettingsItem selectableRow = (SettingsItem) row;
                    selectableRow.selected = selectableRow.itemId == selectedId;
                }
            }
        } else {
            this.onSelected(moduleItem);
        }
    }
}
