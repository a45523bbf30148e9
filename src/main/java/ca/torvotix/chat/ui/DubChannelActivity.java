/*
 * Hosts the chat screen and acts as the ChannelScreen its fragments call back into. onCreate reads
 * a deep-link channel name, sets the header, initializes ChatManager and loads colour overrides,
 * and connects only when r.isConnected() returns false. An opened channel fragment replaces the
 * container content and goes on the back stack. A back handler registered by a fragment gets the
 * first chance at each back press, and at most one progress dialog is held at a time.
 */
package ca.torvotix.chat.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.chat.ChannelScreen;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.storage.ChatColors;
import ca.torvotix.chat.storage.ChatTracker;
import ca.torvotix.common.helpers.DeepLinkHelper;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.AppCompatActivity;
import ca.torvotix.widgets.DialogFactory;

import com.e.a.r;
import com.platform.core.util.StringUtils;

/**
 * The chat module's screen: the list of channels; a tapped channel opens over the list, and back
 * returns to the list.
 */
public class DubChannelActivity extends AppCompatActivity implements View.OnClickListener, ChannelScreen {

	/** Takes a back press first; returns whether it did. */
	public interface BackHandler {
		boolean canHandleBack();
	}

	private BackHandler backHandler;
	private Dialog progressDialog;
	private String channelName;
	private String bannerTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dub_channel);

		ChatTracker.track(this, ChatTracker.Event.OpenChatModule);

		channelName = DeepLinkHelper.getExtraParam("channel");
		// The name is read once and the helper's extra params cleared; the value lives on in
		// channelName until consumeChannelName hands it out.
		DeepLinkHelper.clearExtraParams();

		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		// With no banner title in the intent the all-channels string is used; onChatClosed
		// restores this same title.
		bannerTitle = bannerTitle == null ? getString(R.string.all_chat_channels) : bannerTitle;
		setupHeader(bannerTitle, this);
		setHeaderButtons(false, false, false);

		ChatManager.getInstance().initialize(this);
		ChatColors.loadColorOverrides(this);
		if (!r.isConnected()) {
			ChatManager.connect();
		}
	}

	@Override
	public void setChannelInfo(ChannelInfo channelInfo) {
		setupHeader(channelInfo.getTitle(), bannerTitle, this);
		if (channelInfo.isGroupChannel()) {
			show(GroupChatFragment.newInstance(channelInfo.getChannelId()));
		} else {
			show(OpenChatFragment.newInstance(channelInfo.getChannelId()));
		}
		ChatTracker.track(this, ChatTracker.Event.OpenChannel);
	}

	private void show(android.support.v4.app.Fragment fragment) {
		// addToBackStack is what lets the list fragment's back handler pop the channel and return
		// to the list.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_dub_channel, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void setBackHandler(BackHandler backHandler) {
		this.backHandler = backHandler;
	}

	@Override
	public void showProgress(boolean show) {
		// Any dialog already showing is dismissed first, so repeated calls never stack dialogs,
		// and showProgress(false) only closes the current one.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (show) {
			progressDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait), null);
			progressDialog.show();
		}
	}

	@Override
	public String consumeChannelName() {
		// Hands the name out once: every later call gets null, so the deep-linked channel is
		// opened a single time.
		String name = channelName;
		channelName = null;
		return name;
	}

	@Override
	public void onChatClosed() {
		setupHeader(bannerTitle, this);
	}

	@Override
	public void onBackPressed() {
		// With no handler, or when the handler declines (for example on an empty back stack), the
		// default back behaviour runs.
		if (backHandler == null || !backHandler.canHandleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				onBackPressed();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog before the activity goes, so none is left showing.
		showProgress(false);
		super.onDestroy();
	}
}
