/*
 * Email settings screen with an enable switch, reauthorize and remove actions, and a header title
 * showing the account name. Its state lives in EmailEnabledCache, ApiKeyCache and
 * EmailAccountCache, and the update methods redraw the views from those caches after each change.
 * Reauthorize, or a resume without an API key, swaps in an EmailSettingsFragment under a fixed
 * tag, and popSettingsFragment swaps it back. onResume sends an unauthenticated user to web login
 * first, and a login result that still leaves the user unauthenticated finishes the activity.
 */
package ca.torvotix.email.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.email.EmailAuthHelper;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.cache.EmailEnabledCache;
import ca.torvotix.email.model.EmailAccount;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.LoggedOutDialogActivity;
import ca.torvotix.naitmobileprod.ui.WebLoginCustomTabsActivity;
import ca.torvotix.naitmobileprod.ui.WebLoginScreen;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.DialogFactory;

/**
 * Email Settings display option Enable, Email (account), Reauthorize and Remove.
 * Reauthorize goes to Email Settings screen (EmailSettingsFragment).
 */
public class EmailSettingsActivity extends FragmentActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EmailHost
{
    /**
     * Time of the last accepted click. Clicks that arrive less than 750 ms after it are dropped.
     */
    private long lastClickTime;

    private SwitchCompat enableSwitch;
    private TextView enableText;
    private TextView enableSubtext;
    private TextView reauthorizeText;
    private TextView removeText;
    private TextView titleView;

    private View settingsContainer;
    private View childContainer;

    private final static String settingsFragmentTag = EmailSettingsFragment.class.getCanonicalName();

    private void bindViews()
    {
        enableSwitch = (SwitchCompat) findViewById(R.id.email_settings_enable_switch);
        enableText = (TextView) findViewById(R.id.email_settings_enable_text);
        enableSubtext = (TextView) findViewById(R.id.email_settings_enable_subtext);
        reauthorizeText = (TextView) findViewById(R.id.email_settings_reauthorize_text);
        removeText = (TextView) findViewById(R.id.email_settings_remove_text);
        titleView = (TextView)findViewById(R.id.header_title_id);

        childContainer = findViewById(R.id.email_settings_child_container);
        settingsContainer = findViewById(R.id.email_settings_container);

        ThemeTintUtils.tintSwitchWithTheme(enableSwitch);
        ThemeTintUtils.tintTextWithTheme(reauthorizeText);
    }

    /**
     * Returns true only when a fragment was removed and an API key is now cached. Back and header
     * navigation finish the activity otherwise, so leaving the fragment without a key closes the
     * screen.
     */
    private boolean popSettingsFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(settingsFragmentTag);

        if (fragment != null)
        {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();

            childContainer.setVisibility(View.GONE);
            settingsContainer.setVisibility(View.VISIBLE);

            // Redraws from the caches, since the fragment may have added or removed an account
            // while it was showing.
            updateTitle();
            updateEnableState();
            updateRemoveVisibility();
        }
        return fragment != null && ApiKeyCache.hasApiKey();
    }

    private void showSettingsFragment()
    {
        // Hides the settings rows while the fragment is shown, and replace keeps at most one
        // fragment in the container.
        settingsContainer.setVisibility(View.GONE);
        childContainer.setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.email_settings_child_container, new EmailSettingsFragment(), settingsFragmentTag)
                .commitAllowingStateLoss();
    }

    private void confirmRemoveAccount()
    {
        // When no account is cached, the confirmation text uses an empty display name.
        EmailAccount account = EmailAccountCache.loadAccount();

        String warning = getString(R.string.email_confirm_remove,
                account == null ? "" : account.getDisplayName());

        Dialog dialog = DialogFactory.createDialog(this,
                warning,
                getString(R.string.ok),
                getString(R.string.cancel),
                (dialogInterface, i) -> {
                    // Only the positive button removes the account, and the dialog is dismissed
                    // either way.
                    if (i == DialogInterface.BUTTON_POSITIVE)
                    {
                        removeAccount();
                    }
                    dialogInterface.dismiss();
                });

        dialog.show();
    }

    private void removeAccount()
    {
        // Logs out first, then redraws the title, switch and remove row from the caches that
        // logout has changed.
        EmailAuthHelper.logout();
        updateTitle();
        updateEnableState();
        updateRemoveVisibility();
    }

    private void updateTitle()
    {
        String title = getString(R.string.email_settings);

        EmailAccount account = EmailAccountCache.loadAccount();
        if (account != null)
        {
            title = account.getDisplayName();
        }

        titleView.setText(title);
    }

    private void updateEnableState()
    {
        // The explanatory subtext is visible only while email is disabled.
        if (EmailEnabledCache.isEnabled())
        {
            enableText.setText(getString(R.string.enabled));
            enableSwitch.setChecked(true);
            enableSubtext.setVisibility(View.GONE);
        }
        else
        {
            enableText.setText(getString(R.string.disabled));
            enableSwitch.setChecked(false);
            enableSubtext.setVisibility(View.VISIBLE);
        }
    }

    private void updateRemoveVisibility()
    {
        // Remove is shown and clickable only while an API key is cached, and its listener is
        // cleared otherwise.
        if (ApiKeyCache.hasApiKey())
        {
            removeText.setVisibility(View.VISIBLE);
            removeText.setOnClickListener(this);
        }
        else
        {
            removeText.setVisibility(View.GONE);
            removeText.setOnClickListener(null);
        }
    }

    private void openWebLogin()
    {
        // Returns without launching anything when the logged-out dialog is up, the activity is
        // finishing, or there is no session user.
        if(LoggedOutDialogActivity.loggedOutDialogShowing)
        {
            return;
        }

        if(isFinishing())
        {
            return;
        }

        if ((AppState.sessionManager == null) || (AppState.sessionManager.getUser() == null))
        {
            return;
        }

        if (CommonUtil.isOnline())
        {
            // Authentication process launched
            if (AppUtils.supportsCustomTabs(this))
            {
                WebLoginCustomTabsActivity.launch(this, true);
            }
            else
            {
                Intent i = new Intent(this, WebLoginScreen.class);
                i.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 5 is the one onActivityResult checks. The custom-tabs path does not
                // go through startActivityForResult here.
                startActivityForResult(i, 5);
            }

        }
        else
        {
            // When offline, a message built from the "back" string is shown instead of a login.
            CommonUtil.showMessage(this, getString(R.string.back));
        }
    }

    @Override
    public ItemView getHostState()
    {
        return null;
    }

    @Override
    public void onFlowClosed(boolean clearCache)
    {
        // Closing the fragment's flow only swaps the views back and never finishes the activity,
        // unlike back navigation.
        popSettingsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (isFinishing())
        {
            return;
        }

        // Finishes only for the web login result, and only when the user is still unauthenticated.
        if ((requestCode == 5) && (!CommonUtil.isAuthenticated()))
        {
            // WebLogin returned but can't authenticate, finish this activity.
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!popSettingsFragment())
        {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Writes the new value to the cache and then redraws the label and subtext. setChecked
        // with an unchanged value does not call this listener again.
        EmailEnabledCache.setEnabled(isChecked);
        updateEnableState();
    }

    @Override
    public void onClick(View view)
    {
        if (SystemClock.elapsedRealtime() - lastClickTime < 750)
        {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId())
        {
            // With an existing key, reauthorizing logs out first, so the fragment always starts
            // without an account.
            case R.id.email_settings_reauthorize_text:
                if (ApiKeyCache.hasApiKey())
                {
                    removeAccount();
                }
                showSettingsFragment();
                break;

            case R.id.email_settings_remove_text:
                confirmRemoveAccount();
                break;

            // Header navigation and the left header button behave exactly like the back key.
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                if (!popSettingsFragment())
                {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_settings);

        String title = getString(R.string.email_settings);

        EmailAccount account = EmailAccountCache.loadAccount();
        if (account != null)
        {
            title = account.getDisplayName();
        }
        // The header title is the cached account's display name, or the default settings string
        // when no account exists.
        setupHeader(title, "", this);

        // Bind Views
        bindViews();
        // A settings fragment restored with the activity is shown, as showSettingsFragment shows it.
        if (getSupportFragmentManager().findFragmentByTag(settingsFragmentTag) != null)
        {
            settingsContainer.setVisibility(View.GONE);
            childContainer.setVisibility(View.VISIBLE);
        }

        // Update UI State
        updateEnableState();
        // Listeners are attached after this initial state is drawn, so the first setChecked call
        // does not write back to EmailEnabledCache.
        updateRemoveVisibility();

        // Init view listeners
        enableSwitch.setOnCheckedChangeListener(this);
        reauthorizeText.setOnClickListener(this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume. An unauthenticated user goes to web login. An authenticated
        // user without a key gets a fresh settings fragment through replace.
        if (!CommonUtil.isAuthenticated())
        {
            openWebLogin();
        }
        else if ((!ApiKeyCache.hasApiKey()))
        {
            showSettingsFragment();
        }
    }
}
