/*
 * Onboarding screen that offers to configure an email account or to skip to home. Two screen
 * states are toggled by visibility: the onboarding container, or the header plus child container
 * that hold an EmailSettingsFragment under a fixed tag. Configure swaps in the fragment. The
 * system back key and the header back icon remove it and restore onboarding, or finish the
 * activity when no fragment is showing. Skip and onFlowClosed both leave for home through the
 * navigator.
 */
package ca.torvotix.email.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.common.OrientationUtil;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.email.EmailHost;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import com.app.config.tracking.EventTracker;

public class EmailOnboardingActivity extends FragmentActivity
        implements View.OnClickListener, EmailHost
{
    private View onboardingContainer;
    private View headerContainer;
    private View childContainer;

    /**
     * This tag finds the settings fragment both when popping it and, in onCreate, after the
     * activity is recreated.
     */
    private final static String settingsFragmentTag = EmailSettingsFragment.class.getCanonicalName();

    /**
     * Returns whether a fragment was removed, so onBackPressed knows whether to finish.
     * commitAllowingStateLoss lets the removal run even after the activity state has been saved.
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

            headerContainer.setVisibility(View.GONE);
            childContainer.setVisibility(View.GONE);
            onboardingContainer.setVisibility(View.VISIBLE);
        }
        return fragment != null;
    }

    private void showSettingsFragment()
    {
        onboardingContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.VISIBLE);
        childContainer.setVisibility(View.VISIBLE);

        // replace drops any fragment already in the container, so at most one settings fragment is
        // present.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.email_settings_child_container, new EmailSettingsFragment(), settingsFragmentTag)
                .commitAllowingStateLoss();
    }

    @Override
    public ItemView getHostState()
    {
        // This host exposes no item state.
        return null;
    }

    @Override
    public void onFlowClosed(boolean clearCache)
    {
        // Every close of the settings flow goes home, whatever the clearCache value.
        Main.getNavigator().goHome(this);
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
    public void onClick(View view)
    {
        // Clicks are routed by view id, and clicks from other ids are ignored.
        int viewId = view.getId();

        if (viewId == R.id.email_onboarding_configure)
        {
            showSettingsFragment();
        }
        else if (viewId == R.id.email_onboarding_skip)
        {
            Main.getNavigator().goHome(this);
        }
        else if (viewId == R.id.email_header_back_icon)
        {
            // The header back icon behaves exactly like the system back key.
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        OrientationUtil.setScreenOrientation(this);
        setContentView(R.layout.activity_email_onboarding);

        // init views
        childContainer = findViewById(R.id.email_settings_child_container);

        onboardingContainer = findViewById(R.id.email_onboarding_container);

        headerContainer = findViewById(R.id.email_onboarding_header_container);
        // Hidden at start unless a restored settings fragment is showing; showSettingsFragment and
        // popSettingsFragment toggle it together with the two containers.
        headerContainer.setVisibility(View.GONE);
        if (getSupportFragmentManager().findFragmentByTag(settingsFragmentTag) != null)
        {
            onboardingContainer.setVisibility(View.GONE);
            headerContainer.setVisibility(View.VISIBLE);
            childContainer.setVisibility(View.VISIBLE);
        }

        // Hides the left and right header texts, leaving only the centered title tinted with the
        // banner color.
        View v = findViewById(R.id.email_header_text_left);
        v.setVisibility(View.GONE);

        v = findViewById(R.id.email_header_text_right);
        v.setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.email_header_text_center);
        tv.setText(getString(R.string.add_account));
        ThemeTintUtils.setTextTint(tv, Style.getTextBannerColor(this));

        ImageView ivr = (ImageView) findViewById(R.id.email_header_back_icon);
        ThemeTintUtils.tintOverflowIcon(ivr);
        ivr.setOnClickListener(this);

        Button configure = (Button) findViewById(R.id.email_onboarding_configure);
        ThemeTintUtils.tintButtonWithTheme(configure);
        configure.setOnClickListener(this);

        View skip = findViewById(R.id.email_onboarding_skip);
        skip.setOnClickListener(this);

        // Tracked each time onCreate runs, which includes recreation of the activity.
        EventTracker.getInstance().trackEventName("Email OnBoarding");
    }
}
