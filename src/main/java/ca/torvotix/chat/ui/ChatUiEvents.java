package ca.torvotix.chat.ui;

/**
 * Events of the chat module posted on the EventBus.
 */
public class ChatUiEvents {

	/** Posted when the chat session opens or closes, or its channel list changes. */
	public static class StateChangedEvent {
		public final boolean connected;

		public StateChangedEvent(boolean connected) {
			this.connected = connected;
		}
	}
}
