/*
 * Shared presenter logic for the phone and tablet settings screens. It holds the settings view and
 * an Android context, and it keeps the id of the last chosen row in a Bundle. It reads the cached
 * config name and the remote-configured home title for the institution row, and it shows the
 * logout confirmation. Clicks on the navigation or left header button first go to the subclass's
 * isSatisfied, and they reach the view only when that returns false.
 */
package ca.torvotix.settings.internals;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.LogoutEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.settings.SettingsPresenter;
import ca.torvotix.settings.SettingsView;
import ca.torvotix.widgets.DialogFactory;
import com.platform.core.data.cache.AppCache;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseSettingsPresenter extends BasePresenter implements SettingsPresenter {
    protected final SettingsView view;

    protected Context context;
    /**
     * Id of the last chosen row. Subclasses set it in onSelected and highlight the matching row
     * when it is above zero. It is 0 on a new presenter and -1 after restoring a bundle that lacks
     * the key.
     */
    int selectedId;

    BaseSettingsPresenter(SettingsView settingsFragment, Context context /*Android Context Param*/) {
        view = settingsFragment;
        this.context = context;
    }

    @Override
    public void saveState(Bundle state) {
        state.putInt("SELECTED_ID", selectedId);
    }

    @Override
    public void restoreState(Bundle state) {
        selectedId = state.getInt("SELECTED_ID", -1);
    }

    /**
     * The institution row is built only when the cached config name is neither null nor empty.
     */
    boolean hasConfigName() {
        String configName = AppCache.getInstance().getString("com.dub.app.config_name");
        boolean hasConfigName = !TextUtils.isEmpty(configName);

        return hasConfigName;
    }

    String getConfigName() {
        String configName = AppCache.getInstance().getString("com.dub.app.config_name");

        return AppUtils.getDisplayName(configName);
    }

    /**
     * Uses the remote changeHomeTextLabel value and falls back to the institutions_title string
     * when that value is null or empty.
     */
    String getHomeTitle() {
        String  title = AppState2.RemoteConfig.get().getValue("changeHomeTextLabel");
        title = TextUtils.isEmpty(title) ? context.getString(R.string.institutions_title) : title;
        return title;
    }

    void showLogoutDialog() {
        DialogFactory.buildDialog(context, context.getString(R.string.logout_warning_msg),
                context.getString(R.string.yes), context.getString(R.string.no),
                (dialog, which) -> {
                    // Only the positive button posts a LogoutEvent; no other button does anything
                    // in this listener.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            EventBus.getDefault().post(new LogoutEvent());
                            break;
                    }
                }, context.getString(R.string.logout)).show();
    }

    @Override
    public void onClick(View v) {
        // For these two buttons, a subclass whose isSatisfied returns true has used the click to
        // close its own pending screen, so the view never receives it.
        if (v.getId() == R.id.action_header_navigation_id || v.getId() == R.id.header_button_left_id) {
            if (isSatisfied()) {
                return;
            }
        }

        this.view.onClick(v);
    }
}
