// Stand-in for the chat service SDK's user (outside code, not served by any registry; the SDK's
// obfuscated names are kept as this code sees them): a user id and the nickname others see.
package com.e.a;

import com.messaging.client.Subscription;

public class t implements Subscription {

	private final String userId;
	private String nickname;

	t(String userId, String nickname) {
		this.userId = userId;
		this.nickname = nickname;
	}

	/** The user id. */
	public String d() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public String getId() {
		return userId;
	}

	@Override
	public String getTitle() {
		return nickname;
	}
}
