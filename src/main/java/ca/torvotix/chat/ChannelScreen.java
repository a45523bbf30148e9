package ca.torvotix.chat;

import android.view.View;

import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.ui.DubChannelActivity;

/**
 * A screen hosting the channel list and the channel opened from it.
 */
public interface ChannelScreen {

	/** Opens the channel. */
	void setChannelInfo(ChannelInfo channelInfo);

	void setBackHandler(DubChannelActivity.BackHandler backHandler);

	void showProgress(boolean show);

	void setHeaderAction(boolean hideHeader, int searchResId, View.OnClickListener searchListener);

	/** The channel a deep link asked for, handed out once. */
	String consumeChannelName();

	/** Called when an opened channel's screen goes away. */
	void onChatClosed();
}
