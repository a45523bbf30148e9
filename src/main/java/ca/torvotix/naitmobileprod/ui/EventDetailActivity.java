/*
 * Shows one event, AppState.selectedEvent, through an EventDetailsFragment declared in the layout,
 * with a header plus share and add-to-calendar buttons that forward to that fragment. When opened
 * as a modal on a tablet it pushes a modal level in onCreate and pops it in onDestroy, so the two
 * calls stay paired. Permission results that arrive as events are passed on to the fragment.
 */
package ca.torvotix.naitmobileprod.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.AppState;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.EventDetailsFragment;
import ca.torvotix.services.IntentLauncher;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventDetailActivity extends AbstractScreen implements View.OnClickListener {

    private EventDetailsFragment detailsFragment;

    /**
     * Must run before super.onCreate, since the theme has to be set before the window content is
     * created.
     */
    private void applyDialogTheme() {
        boolean isDialog = getIntent().getBooleanExtra("com.dub.app.vanilla.activity_dialog", false);
        if (isDialog) {
            setTheme(android.R.style.Theme_Dialog);
        }
    }

    private void finishIfMissingEvent() {
        // finish() does not return from onCreate, so the layout and header setup that follow still
        // run.
        if (AppState.selectedEvent == null) {
            finish();
        }
    }

    private void setupHeader() {
        String detailTitle;
        String bannerButtonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        String bannerTitle;

        // A modal tablet screen always gets a Close label; otherwise the intent's label is used,
        // or Back when it is empty.
        if (DeviceUtil.isTablet(this) && DeviceUtil.isModal(getIntent())) {
            DeviceUtil.getInstance().pushModal();
            bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
            detailTitle = bannerTitle == null ? getString(R.string.event_detail) : bannerTitle;
            bannerButtonLabel = getString(R.string.close);
        } else {
            bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
            detailTitle = bannerTitle == null ? getString(R.string.event_detail) : bannerTitle;
            if (StringUtils.isEmpty(bannerButtonLabel)) {
                bannerButtonLabel = getString(R.string.back);
            }
        }
        setupHeader(detailTitle, bannerButtonLabel, this);
    }

    private void setupActionButtons() {
        ImageView cid = (ImageView) findViewById(R.id.ivCheckIn);
        cid.setVisibility(View.GONE);
        ImageView ivShare = (ImageView) findViewById(R.id.ivShare);
        ivShare.setVisibility(View.VISIBLE);
        ivShare.setOnClickListener(this);
        ImageView ivAddToCalendar = (ImageView) findViewById(R.id.ivAddToCalendar);
        ivAddToCalendar.setVisibility(View.VISIBLE);
        ivAddToCalendar.setOnClickListener(this);
        int actionbarColor = Style.getActionbarOverflowColor(this);
        // MULTIPLY tints both icons toward the action-bar overflow color.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(actionbarColor, PorterDuff.Mode.MULTIPLY);
        ivAddToCalendar.getDrawable().setColorFilter(colorFilter);
        ivShare.getDrawable().setColorFilter(colorFilter);
        // Looked up after setContentView, since the fragment is created from the layout.
        detailsFragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.eventDetailsFragment);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            case R.id.tablet_modal_frame:
                super.finish();
                break;
            case R.id.ivShare:
                detailsFragment.shareEvent();
                break;
            case R.id.ivAddToCalendar:
                detailsFragment.addToCalendar();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyDialogTheme();
        super.onCreate(savedInstanceState);

        source = EventTracker.eventDetailEvent;

        finishIfMissingEvent();
        setContentView(R.layout.activity_event_detail);
        setupHeader();
        setupActionButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DeviceUtil.isTablet(this) && DeviceUtil.isModal(getIntent())) {
            DeviceUtil.getInstance().popModal();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(PermissionResultEvent event) {
        IntentLauncher.bindActivity(this);
        // The fragment gets the request code and grant results with an empty permission-name
        // array.
        detailsFragment.onRequestPermissionsResult(event.requestCode, new String[]{}, event.grantResults);
    }
}
