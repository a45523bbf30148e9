package ca.torvotix.chat.model;

/**
 * One chat channel as the app lists it: its id (also the channel's id at the chat service), title,
 * provider and short name (sorting keys), the time of its last message, whether the user has joined
 * it and whether it is a group (members only) channel.
 */
public class ChannelInfo {

	private final String id;
	private final String title;
	private final String provider;
	private final String shortName;
	private final long lastUpdated;
	private final boolean subscribed;
	private final boolean groupChannel;

	public ChannelInfo(String id, String title, String provider, String shortName, long lastUpdated,
			boolean subscribed, boolean groupChannel) {
		this.id = id;
		this.title = title;
		this.provider = provider;
		this.shortName = shortName;
		this.lastUpdated = lastUpdated;
		this.subscribed = subscribed;
		this.groupChannel = groupChannel;
	}

	public String getId() {
		return id;
	}

	public String getChannelId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getProvider() {
		return provider;
	}

	public String getShortName() {
		return shortName;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public boolean isGroupChannel() {
		return groupChannel;
	}
}
