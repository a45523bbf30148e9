package ca.torvotix.chat;

import android.content.Context;

import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.storage.ChannelSorting;
import ca.torvotix.chat.storage.ChatSession;
import ca.torvotix.chat.ui.ChatUiEvents;
import ca.torvotix.common.helpers.EncryptedPrefs;
import ca.torvotix.common.model.CourseListItem;

import com.c.a.model.ConfigNode;
import com.core.app.modules.ChatKeys;
import com.e.a.ChatChannel;
import com.e.a.r;
import com.e.a.s;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The app's side of the chat service: whether chat is on, the session of the signed-in user (shown
 * under the login name), the channel list and unread count, and the
 * colour overrides of res/raw/chat.properties. The chat module's config node lists the channels
 * ("channel" children with id, title and type "group" or "open"), which are opened at the service
 * on connecting.
 */
public class ChatManager {

	public static final Map<String, String> colorOverrides = new Hashtable<String, String>();
	public static final List<ChannelInfo> channels = new ArrayList<ChannelInfo>();

	private static ChatManager instance;
	private static boolean initialized;
	private static boolean active = true;

	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	public static synchronized void initialize() {
		initialized = true;
	}

	public void initialize(Context context) {
		initialize();
	}

	public void init(Context context) {
		initialize(context);
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/** Chat is on: the feature and the config's chat module exist and chat is not switched off. */
	public static boolean isChatEnabled() {
		return active && CommonUtil.isChatEnabled();
	}

	public static boolean isEnabled() {
		return isChatEnabled();
	}

	/** Chat can be offered as a module: it is on and has been initialized. */
	public static boolean isAvailable() {
		return isInitialized() && isChatEnabled();
	}

	public static boolean isChatModule(CourseListItem item) {
		return item != null && ChatKeys.moduleKey.equals(item.moduleKey);
	}

	public static boolean isChatEnabled(CourseListItem item) {
		return isChatModule(item);
	}

	/** Switching chat off closes the session and forgets the channels. */
	public static void setActive(boolean isActive) {
		active = isActive;
		if (!isActive) {
			getInstance().disconnect();
		}
	}

	/**
	 * Opens the session for the cached user (the "whoami" id, else the login name), opens the
	 * configured channels at the service and reloads the channel list. Without a user, with chat
	 * switched off or not initialized, nothing happens.
	 */
	public static void connect() {
		String name = EncryptedPrefs.getSecureString("com.dub.app.auth_name");
		boolean hasName = StringUtils.hasText(name);
		String userId = AppCache.getInstance().get("com.dub.app.vanilla.whoami_app");
		if (!StringUtils.hasText(userId)) {
			userId = name;
		}
		if (!StringUtils.hasText(userId) || !isInitialized() || !isChatEnabled()) {
			return;
		}
		String token = r.connect(userId, hasName ? name : null);
		ChatSession.start(token, !hasName);
		ConfigNode config = AppState2.chat == null ? null : AppState2.chat.getConfig();
		if (config != null) {
			for (ConfigNode node : config.getChildren("channel")) {
				String id = node.get("id");
				if (StringUtils.hasText(id)) {
					String title = node.get("title");
					r.openChannel(id, title == null ? id : title, "group".equalsIgnoreCase(node.get("type")));
				}
			}
		}
		refreshChannels();
	}

	public void disconnect() {
		boolean wasConnected = r.isConnected();
		r.disconnect();
		ChatSession.clear();
		synchronized (channels) {
			channels.clear();
		}
		if (wasConnected) {
			EventBus.getDefault().post(new ChatUiEvents.StateChangedEvent(false));
		}
	}

	/** Reloads the channels from the service, in ChannelSorting's order, and tells the UI. */
	public static void refreshChannels() {
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		String userId = r.getCurrentUser() == null ? null : r.getCurrentUser().d();
		for (ChatChannel channel : r.getChannels()) {
			list.add(new ChannelInfo(channel.getUrl(), channel.getName(), channel.isGroup() ? "group" : "open",
					null, channel.getLastUpdated(), userId != null && channel.isMember(userId), channel.isGroup()));
		}
		Collections.sort(list, new ChannelSorting.ChannelComparator());
		synchronized (channels) {
			channels.clear();
			channels.addAll(list);
		}
		EventBus.getDefault().post(new ChatUiEvents.StateChangedEvent(r.isConnected()));
	}

	public static int getUnreadCount() {
		return r.getUnreadCount();
	}

	public static void onLogin() {
		connect();
		onPushTokenChanged();
	}

	public static void onLogout() {
		getInstance().disconnect();
	}

	/** Hands the device's push token to the chat service while a session is open. */
	public static void onPushTokenChanged() {
		if (!r.isConnected()) {
			return;
		}
		try {
			r.registerPushToken(AppCache.getInstance().get("com.dub.app.vanilla.push_token"));
		} catch (s e) {
			e.printStackTrace();
		}
	}
}
