/*
 * Records chat screen visits with the shared event tracker, each under the fixed label of its
 * Event constant.
 */
package ca.torvotix.chat.storage;

import android.content.Context;

import com.app.config.tracking.EventTracker;

/**
 * Tracks the chat module's screens under fixed event names.
 */
public class ChatTracker {

	public enum Event {
		OpenChatModule("Chat Module"),
		OpenChannel("Chat Channel Opened");

		final String label;

		Event(String label) {
			this.label = label;
		}
	}

	public static void track(Context context, Event event) {
		// Only the label is sent, with no other data.
		EventTracker.getInstance().trackEventName(event.label);
	}
}
