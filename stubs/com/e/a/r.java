// Stand-in for the chat service SDK's client (outside code, not served by any registry; the SDK's
// obfuscated name r and m() are kept as this code sees them). It is the chat service too: users,
// channels, messages and blocked users are kept in memory for the life of the process.
package com.e.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class r {

	private static final Map<String, t> users = new HashMap<String, t>();
	private static final Map<String, ChatChannel> channels = new LinkedHashMap<String, ChatChannel>();
	private static final Map<String, Set<String>> blocked = new HashMap<String, Set<String>>();
	private static final Map<String, String> pushTokens = new HashMap<String, String>();
	private static t currentUser;

	/** Empties the service, as a new start of the process does (tests run in one process). */
	public static synchronized void reset() {
		users.clear();
		channels.clear();
		blocked.clear();
		pushTokens.clear();
		currentUser = null;
	}

	/**
	 * Signs the user in (creating the user on first use, renaming on a new nickname) and returns the
	 * new session's token.
	 */
	public static synchronized String connect(String userId, String nickname) {
		t user = users.get(userId);
		if (user == null) {
			user = new t(userId, nickname == null ? userId : nickname);
			users.put(userId, user);
		} else if (nickname != null) {
			user.setNickname(nickname);
		}
		currentUser = user;
		return UUID.randomUUID().toString();
	}

	public static synchronized void disconnect() {
		currentUser = null;
	}

	public static synchronized boolean isConnected() {
		return currentUser != null;
	}

	public static synchronized t getCurrentUser() {
		return currentUser;
	}

	/**
	 * The channel with this url; created when the service has none yet. The signed-in user joins it.
	 */
	public static synchronized ChatChannel openChannel(String url, String name, boolean group) {
		ChatChannel channel = channels.get(url);
		if (channel == null) {
			channel = new ChatChannel(url, name, group);
			channels.put(url, channel);
		}
		if (currentUser != null) {
			channel.join(currentUser.d());
		}
		return channel;
	}

	/** The channels the signed-in user sees: every open channel and the group channels joined. */
	public static synchronized List<ChatChannel> getChannels() {
		List<ChatChannel> list = new ArrayList<ChatChannel>();
		for (ChatChannel channel : channels.values()) {
			if (!channel.isGroup() || (currentUser != null && channel.isMember(currentUser.d()))) {
				list.add(channel);
			}
		}
		return list;
	}

	public static synchronized ChatChannel getChannel(String url) {
		return channels.get(url);
	}

	/** Unread messages of the signed-in user over the channels seen; 0 when signed out. */
	public static synchronized int getUnreadCount() {
		if (currentUser == null) {
			return 0;
		}
		int count = 0;
		for (ChatChannel channel : getChannels()) {
			count += channel.getUnreadCount(currentUser.d());
		}
		return count;
	}

	/** The query over the users the signed-in user has blocked. */
	public static synchronized v m() {
		List<t> list = new ArrayList<t>();
		if (currentUser != null && blocked.containsKey(currentUser.d())) {
			for (String id : blocked.get(currentUser.d())) {
				list.add(users.get(id));
			}
		}
		return new v(list);
	}

	static synchronized boolean isBlocked(String userId) {
		return currentUser != null && blocked.containsKey(currentUser.d())
				&& blocked.get(currentUser.d()).contains(userId);
	}

	public static synchronized void blockUser(String userId) throws s {
		if (currentUser == null) {
			throw new s("Not connected");
		}
		if (!users.containsKey(userId) || userId.equals(currentUser.d())) {
			throw new s("No such user");
		}
		Set<String> ids = blocked.get(currentUser.d());
		if (ids == null) {
			ids = new LinkedHashSet<String>();
			blocked.put(currentUser.d(), ids);
		}
		ids.add(userId);
	}

	public static synchronized void unblockUser(String userId) throws s {
		if (currentUser == null) {
			throw new s("Not connected");
		}
		Set<String> ids = blocked.get(currentUser.d());
		if (ids != null) {
			ids.remove(userId);
		}
	}

	/** Keeps the device's push token for the signed-in user; null removes it. */
	public static synchronized void registerPushToken(String token) throws s {
		if (currentUser == null) {
			throw new s("Not connected");
		}
		if (token == null) {
			pushTokens.remove(currentUser.d());
		} else {
			pushTokens.put(currentUser.d(), token);
		}
	}
}
