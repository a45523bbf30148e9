/*
 * Builds and drives the phone settings list. onStart assembles one non-expandable section of rows
 * from feature checks. A selection opens a setting, shows the logout dialog, or swaps in an
 * institution picker, and isSatisfied closes that picker on the back path. Whether the picker is
 * open and which row was chosen both survive recreation through saveState and restoreState. The
 * institution, rate-app and logout rows are kept in fields so start, stop and the campus-name
 * event can change or remove them after the list is built.
 */
package ca.torvotix.settings.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.list.SpaceItem;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailPrefs;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.search.ui.RoleViewHolder.SelectionEvent;
import ca.torvotix.settings.SettingsView;
import ca.torvotix.settings.model.SettingsHeader;
import ca.torvotix.settings.model.SettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PhoneSettingsPresenter extends BaseSettingsPresenter {

    private final NotificationManagerCompat notificationManager;
    private final FingerprintLoginChecker fingerPrintHelper;
    private final ReviewAppChecker reviewAppChecker;
    /**
     * True while the institution picker replaces the list. It is saved under
     * SELECTION_SCREEN_IS_SHOWING_KEY and reapplied at the end of onStart.
     */
    private boolean selectionScreenShowing;
    private SettingsItem institutionItem, chatItem, rateAppItem;
    private SettingsHeader logoutItem;

    public PhoneSettingsPresenter(SettingsView settingsFragment, FingerprintLoginChecker fingerPrintHelper, ReviewAppChecker reviewAppChecker, Context context) {
        super(settingsFragment, context);
        this.fingerPrintHelper = fingerPrintHelper;
        this.reviewAppChecker = reviewAppChecker;
        notificationManager = NotificationManagerCompat.from(context);
    }

    private void showInstitutionTitle() {
        view.setScreenTitle(getHomeTitle());
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        state.putBoolean("SELECTION_SCREEN_IS_SHOWING_KEY", selectionScreenShowing);
    }

    @Override
    public boolean isSatisfied() {
        // Closing an open picker uses up the click and puts back the Settings title; with no
        // picker open, the click goes on to the view.
        if (selectionScreenShowing) {
            selectionScreenShowing = false;
            view.hideInstitutionSelection();
            view.setScreenTitle(context.getString(R.string.settings));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void start() {
        // Removes the rate-app row left from an earlier onStart, if one was created.
        if (rateAppItem != null) {
            view.removeItem(rateAppItem);
        }
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        selectionScreenShowing = state.getBoolean("SELECTION_SCREEN_IS_SHOWING_KEY");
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
        // Puts the newly chosen campus label under the institution row; the list is refreshed even
        // when no such row exists.
        if (institutionItem != null) {
            institutionItem.subtitle = event.item.label;
        }
        view.refreshItems();
    }

    @Subscribe
    public void onSelected(SettingsItem item) {
        // Recorded before dispatch so that the next onStart highlights this row.
        selectedId = item.itemId;

        if (item.itemId == R.id.logout_from_settings) {
            showLogoutDialog();
        } else if (item.itemId == R.id.settings_institution_container_id) {
            selectionScreenShowing = true;
            view.showInstitutionSelection();
            showInstitutionTitle();
        } else {
            view.openSetting(item.itemId);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The capacity of 5 is only a starting size; the list grows as rows are added.
        List<ListRow> rows = new ArrayList<>(5);

        boolean canUseFingerprint = fingerPrintHelper.canUseFingerPrint();
        if (canUseFingerprint) {
            // Each row is an anonymous subclass whose initializer block sets its fields right
            // after the constructor runs.
            rows.add(new SettingsItem(R.id.rlFingerPrintAuth) {{
                title = context.getString(R.string.finger_print_authentication_settings_header);
            }});
        }

        rows.add(new SettingsItem(R.id.settings_ModuleMgm_custom_button_id) {{
            labelResId = R.string.module_management;
        }});

        // The notifications row appears when there is an API key, or when push is supported and
        // notification categories are cached. Its subtitle reads "Disabled" only when the system has
        // notifications turned off for the app.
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

        if (hasConfigName()) {
            // A spacer separates the institution row from the rows above it.
            rows.add(new SpaceItem(R.dimen.default_settings_inset));

            final String configName = getConfigName();
            final String homeTitle = getHomeTitle();
            // Kept in a field so that onCampusNameChanged can later update its subtitle.
            institutionItem = new SettingsItem(R.id.settings_institution_container_id) {{
                this.subtitle = configName;
                this.title = homeTitle;
            }};
            rows.add(institutionItem);
        }

        if (ChatManager.isChatEnabled()) {
            // The chat row gets its title from a string resource and has no subtitle.
            chatItem = new SettingsItem(R.id.settings_chat_container_id) {{
                this.subtitle = null;
                this.title = context.getString(R.string.chat_settings_profile_label);
            }};
            rows.add(chatItem);
        }

        rows.add(new SpaceItem(R.dimen.default_settings_inset));

        // The rate-app row is added only when ReviewAppChecker allows it, and it stays in a field
        // so start can remove it.
        if (reviewAppChecker.canReviewApp()) {
            rateAppItem = new SettingsItem(R.id.settings_RateApp_custom_button_id) {{
                labelResId = R.string.rate_app;
                arrowVisible = false;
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

        boolean signedIn = CommonUtil.isSignedIn();
        // The logout row and the spacer before it are added only for a signed-in user.
        if (signedIn) {
            rows.add(new SpaceItem(R.dimen.default_settings_inset));
            logoutItem = new SettingsHeader(R.id.logout_from_settings) {{
                labelResId = R.string.logout;
                arrowVisible = false;
                textColor = ContextCompat.getColor(context, R.color.module_management_fragment_header_color);
            }};
            rows.add(logoutItem);
        }

        // Every row goes into a single section with expansion turned off.
        view.setSections(Collections.singletonList(new ListSection(rows) {{
            expandable = false;
        }}));

        // Highlighting runs after setSections on the same row objects, and rows that are not
        // SettingsItem instances are skipped. For example, if selectedId equals the email row's
        // id, that row's selected becomes true and every other item's becomes false.
        if (selectedId > 0) {
            // highlight the row...
            for (ListRow row : rows) {
                if (row instanceof SettingsItem) {
                    SettingsItem selectableRow = (SettingsItem) row;
                    selectableRow.selected = selectableRow.itemId == selectedId;
                }
            }
        }

        // After recreation with the flag restored as true, the picker and its title are shown
        // again over the rebuilt list.
        if (selectionScreenShowing) {
            showInstitutionTitle();
            view.showInstitutionSelection();
        }
    }
}
