package ca.torvotix.chat.data;

import android.content.Context;

import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.chat.storage.PushChannelStore;
import ca.torvotix.naitmobileprod.model.CategorySource;

/**
 * Carries out what the chat settings panes decide. In the hidden-channels pane a channel's switch
 * off means "show it again"; in the push pane the switch is the channel's push flag. Back applies
 * the switches and saves; done (the delete action) empties the hidden list or turns push off for
 * every channel, and saves.
 */
public class ChatDataStore {

	private Context context;

	public ChatDataStore(Context context) {
		this.context = context;
	}

	public void onChannelSettingsBack() {
		for (CategorySource channel : HiddenChannelStore.getChannels()) {
			if (!channel.isPushEnabled()) {
				HiddenChannelStore.removeChannel(channel);
			}
		}
		HiddenChannelStore.saveChannels();
	}

	public void onChannelSettingsDone() {
		for (CategorySource channel : HiddenChannelStore.getChannels()) {
			HiddenChannelStore.removeChannel(channel);
		}
		HiddenChannelStore.saveChannels();
	}

	public void onPushChannelsBack() {
		for (CategorySource channel : PushChannelStore.getChannels()) {
			applyPush(channel, channel.isPushEnabled());
		}
		PushChannelStore.saveChannels();
	}

	public void onPushChannelsDone() {
		for (CategorySource channel : PushChannelStore.getChannels()) {
			applyPush(channel, false);
		}
		PushChannelStore.saveChannels();
	}

	/** Drops the switch changes not applied yet. */
	public void clear() {
		for (CategorySource channel : HiddenChannelStore.getChannels()) {
			channel.setPushChange(false);
		}
		for (CategorySource channel : PushChannelStore.getChannels()) {
			channel.setPushChange(false);
		}
	}

	/** Lets go of the screen this store was made for. */
	public void release() {
		context = null;
	}

	private static void applyPush(CategorySource channel, boolean enabled) {
		channel.setString("isPushActive", String.valueOf(enabled));
		channel.setPushChange(false);
		channel.setModified(false);
	}
}
