/*
 * Shows the chat settings layout. Its rows post click events on the event bus rather than calling
 * this class, and each subscriber opens the matching screen. The subscription runs only between
 * onStart and onStop, so events posted while the screen is stopped are not handled here. Among the
 * header ids, only the navigation and left button close the screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.chat.ui.BlockedMembersListActivity;
import ca.torvotix.chat.ui.ChatHiddenChannelsManagementScreen;
import ca.torvotix.chat.ui.ChatNotificationManagementScreen;
import ca.torvotix.common.events.ChatBlockedMembersClickEvent;
import ca.torvotix.common.events.ChatHiddenChannelClickEvent;
import ca.torvotix.common.events.ChatPushNotificationsClickEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.Subscribe;

/**
 * The phone's chat settings screen: the chat settings page, whose rows open the blocked members
 * list, the hidden channels and the chat push settings as screens of their own.
 */
public class ChatSettingsActivity extends AbstractScreen implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_settings);
		setupHeader(getString(R.string.settings_chat_label), "", this);
		// Hides all three header buttons and leaves the navigation id as the way back.
		setHeaderButtonsVisible(false, false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here, and not in onCreate, limits the handlers to while the screen is
		// visible.
		EventBusHelper.registerSafely(this);
	}

	@Override
	protected void onStop() {
		// Unregisters before super.onStop so no event reaches the screen once it has stopped.
		EventBusHelper.unregisterSafely(this);
		super.onStop();
	}

	@Subscribe
	public void onBlockedMembersClick(ChatBlockedMembersClickEvent event) {
		startActivity(new Intent(this, BlockedMembersListActivity.class));
	}

	@Subscribe
	public void onHiddenChannelsClick(ChatHiddenChannelClickEvent event) {
		startActivity(new Intent(this, ChatHiddenChannelsManagementScreen.class));
	}

	@Subscribe
	public void onPushNotificationsClick(ChatPushNotificationsClickEvent event) {
		startActivity(new Intent(this, ChatNotificationManagementScreen.class));
	}

	@Override
	public void onClick(View view) {
		// Other ids fall through without doing anything.
		switch (view.getId()) {
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
		}
	}
}
