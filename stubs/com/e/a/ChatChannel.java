// Stand-in for the chat service SDK's channel (outside code, not served by any registry): a group
// channel (members only) or an open channel (anyone who enters), with its messages, kept in memory by
// the stand-in service r.
package com.e.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatChannel {

	private final String url;
	private final String name;
	private final boolean group;
	private final long createdAt;
	private final Set<String> memberIds = new LinkedHashSet<String>();
	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/** Per user: how many messages of the channel the user has seen. */
	private final Map<String, Integer> readCounts = new HashMap<String, Integer>();

	ChatChannel(String url, String name, boolean group) {
		this.url = url;
		this.name = name;
		this.group = group;
		this.createdAt = System.currentTimeMillis();
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public boolean isGroup() {
		return group;
	}

	/** The time of the newest message, or of the channel's creation while it has none. */
	public synchronized long getLastUpdated() {
		return messages.isEmpty() ? createdAt : messages.get(messages.size() - 1).getCreatedAt();
	}

	public synchronized boolean isMember(String userId) {
		return memberIds.contains(userId);
	}

	synchronized void join(String userId) {
		memberIds.add(userId);
	}

	/** The messages in the order sent, leaving out those of users the signed-in user has blocked. */
	public synchronized List<ChatMessage> getMessages() {
		List<ChatMessage> shown = new ArrayList<ChatMessage>();
		for (ChatMessage message : messages) {
			if (!r.isBlocked(message.getSender().d())) {
				shown.add(message);
			}
		}
		return shown;
	}

	/** Sends a message as the signed-in user, who joins the channel by writing in it. */
	public synchronized ChatMessage sendMessage(String text) throws s {
		t me = r.getCurrentUser();
		if (me == null) {
			throw new s("Not connected");
		}
		if (group && !memberIds.contains(me.d())) {
			throw new s("Not a member of this channel");
		}
		memberIds.add(me.d());
		ChatMessage message = new ChatMessage(me, text, System.currentTimeMillis());
		messages.add(message);
		readCounts.put(me.d(), messages.size());
		return message;
	}

	/** Marks every message as seen by the signed-in user. */
	public synchronized void markAsRead() {
		t me = r.getCurrentUser();
		if (me != null) {
			readCounts.put(me.d(), messages.size());
		}
	}

	/** Messages from others the user has not seen yet. */
	synchronized int getUnreadCount(String userId) {
		Integer seen = readCounts.get(userId);
		int unread = 0;
		for (int i = seen == null ? 0 : seen; i < messages.size(); i++) {
			String sender = messages.get(i).getSender().d();
			if (!sender.equals(userId) && !r.isBlocked(sender)) {
				unread++;
			}
		}
		return unread;
	}
}
