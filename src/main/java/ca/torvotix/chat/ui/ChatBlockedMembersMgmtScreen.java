/*
 * Hosting screen that sets the layout, logs a tracking event, calls DeviceUtil's dismissModal for
 * a modal tablet launch, and sets up a header whose back-style controls finish the Activity.
 */
package ca.torvotix.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.DeviceUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;

import com.app.config.tracking.EventTracker;

public class ChatBlockedMembersMgmtScreen extends AbstractScreen implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_blocked_members_mgmt);

        EventTracker.getInstance().trackEventName("Chat Blocked Members Management");

        Intent launched = getIntent();
        // Both checks must hold; on phones, or for launches not marked modal, nothing is
        // dismissed.
        if (DeviceUtil.isTablet(this) && DeviceUtil.isModal(launched)) {
            DeviceUtil.getInstance().dismissModal();
        }

        setupHeader(getString(R.string.channel_blocked_members_screen), "", this);
        setHeaderButtonsVisible(false, false, false);
    }

    /**
     * The navigation control, the tablet modal frame and the left header button all finish the
     * screen; other ids are ignored.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.action_header_navigation_id:
            case R.id.tablet_modal_frame:
            case R.id.header_button_left_id:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Adds nothing to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
