/*
 * Shows the location onboarding screen: an image switcher that fades to a second location icon one
 * second after the screen resumes, and a single configure button that asks for fine location
 * permission. The pending icon swap sits on a main-thread handler that is cleared in onPause and
 * posted again in onResume until it has run once. When the permission dialog returns, onboarding
 * continues through the shared onboarding manager.
 */
package ca.torvotix.onboarding.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;

import ca.torvotix.common.OrientationUtil;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.AppUtils;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

/**
 * Activity to help guide users enabling location services for the app
 */

public class LocationOnboardingActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell this permission request apart
     * from others.
     */
    private static final int LOCATION_REQUEST_CODE = 204;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the delayed task once the swap has run, so later resumes do not post it again.
     */
    private boolean secondIconShown;
    private ImageSwitcher switcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationUtil.setScreenOrientation(this);
        setContentView(R.layout.onboarding_location_layout);

        Animation in = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_out);
        switcher = findViewById(R.id.switcher);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);

        setupConfigureButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleSecondIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending icon swap so it cannot run while paused; onResume posts it again if it
        // had not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only configure button is present, with no done button
     */
    private void setupConfigureButton() {
        // Hides the skip/done button so configure is the only action.
        findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
        Button configure = findViewById(R.id.btnConfigure);
        configure.setText(R.string.onboarding_location_button_text);
        ThemeTintUtils.tintButtonWithTheme(configure);
        configure.setOnClickListener(v -> {
            // Asks only when permission is missing; if it is already held, the click does nothing.
            if (!AppUtils.hasLocationPermission(LocationOnboardingActivity.this))
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, LOCATION_REQUEST_CODE);
        });
    }

    private void scheduleSecondIcon() {
        if (!secondIconShown)
            handler.postDelayed(() -> {
                secondIconShown = true;
                switcher.setImageResource(R.drawable.icon_location_second);
            }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // An empty result array leaves the screen in place; any non-empty one continues
                // onboarding, whatever its grant values.
                if (grantResults.length > 0)
                    Main.getOnboardingManager().startOnboarding(this);
        }
    }
}
