// Stand-in for the chat service SDK's user message (outside code, not served by any registry): its
// sender, text and time.
package com.e.a;

public class ChatMessage {

	private final t sender;
	private final String text;
	private final long createdAt;

	ChatMessage(t sender, String text, long createdAt) {
		this.sender = sender;
		this.text = text;
		this.createdAt = createdAt;
	}

	public t getSender() {
		return sender;
	}

	public String getText() {
		return text;
	}

	public long getCreatedAt() {
		return createdAt;
	}
}
