package ca.torvotix.chat.service;

import java.util.List;

/**
 * Callbacks of the chat service helper ChannelInfo.
 */
public class ChannelInfoCallbacks {

	/** Receives the loaded list, or a null list with the error. */
	public interface Listener {
		void onChannelsLoaded(List<com.e.a.t> channels, com.e.a.s e);
	}
}
