package ca.torvotix;

import ca.torvotix.naitmobileprod.data.AppModule;
import ca.torvotix.naitmobileprod.data.LocalModule;
import ca.torvotix.naitmobileprod.data.OrientationModule;
import ca.torvotix.naitmobileprod.modules.MenuItem;
import ca.torvotix.naitmobileprod.modules.SidebarEntry;
import ca.torvotix.tasks.ConfigLoadTask;

import com.app.core.modules.ChatModule;
import com.app.core.modules.EventsModule;
import com.app.core.modules.InfoModule;
import com.app.core.modules.NativeModule;
import com.app.notifications.AuthKeys;
import com.app.notifications.ConfigKeys;
import com.app.notifications.NotificationsModule;
import com.c.a.model.ConfigNode;
import com.core.app.modules.DirectoryKeys;
import com.core.app.modules.RssModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.platform.core.data.cache.AppCache;
import com.platform.core.modules.AccountItem;
import com.platform.core.modules.AlphaKeys;
import com.platform.core.modules.BetaKeys;
import com.platform.core.modules.BuildingsModule;
import com.platform.core.modules.BursarModule;
import com.platform.core.modules.CategoryModule;
import com.platform.core.modules.CoursesModule;
import com.platform.core.modules.DashboardModule;
import com.platform.core.modules.DeltaKeys;
import com.platform.core.modules.EmailModule;
import com.platform.core.modules.EpsilonKeys;
import com.platform.core.modules.EtaKeys;
import com.platform.core.modules.FeedbackModule;
import com.platform.core.modules.FinanceModule;
import com.platform.core.modules.GammaKeys;
import com.platform.core.modules.HomeModule;
import com.platform.core.modules.IotaKeys;
import com.platform.core.modules.KappaKeys;
import com.platform.core.modules.LambdaKeys;
import com.platform.core.modules.LoginModule;
import com.platform.core.modules.MenuModule;
import com.platform.core.modules.MiscModule;
import com.platform.core.modules.ModuleItem;
import com.platform.core.modules.NewsModule;
import com.platform.core.modules.SessionModule;
import com.platform.core.modules.SourceEntry;
import com.platform.core.modules.SportsModule;
import com.platform.core.modules.ThetaKeys;
import com.platform.core.modules.VideosModule;
import com.platform.core.modules.WebModule;
import com.platform.core.modules.ZetaKeys;
import com.platform.core.util.StringUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The parsed campus config: one holder per config module, rebuilt by ConfigLoadTask.initModules from the
 * downloaded config. The screens read the same holders under several names; every such name is a
 * {@link Node} view on one of the holders below, so all of them see the config most recently applied.
 */
public class AppState2 {

	// ---- module holders, assigned by ConfigLoadTask.initModules ----

	public static DashboardModule dashboard;
	public static CategoryModule categories;
	public static MenuModule menu;
	public static SessionModule SessionManager;
	public static AuthKeys ProfileHolder;
	public static HomeModule home;
	public static EventsModule events;
	public static InfoModule info;
	public static NotificationsModule notifications;
	public static ChatModule chat;
	public static BuildingsModule BuildingsConfigHolder;
	public static NewsModule news;
	public static VideosModule videos;
	public static SportsModule sports;
	public static CoursesModule courses;
	public static LoginModule login;
	public static MiscModule misc;
	public static ConfigKeys ConfigManager;
	public static FinanceModule finance;
	public static FeedbackModule feedback;
	public static BursarModule bursar;
	public static EmailModule email;
	public static LocalModule localModule;
	public static NativeModule nativeModule;

	/** The last config applied to the holders above, when a screen set it; null until then. */
	public static ConfigNode configNode;

	public static final List<WebModule> webModules = new ArrayList<>();
	public static final List<RssModule> rssModules = new ArrayList<>();
	public static final List<AppModule> appModules = new ArrayList<>();
	public static final List<OrientationModule> orientationModules = new ArrayList<>();

	/** The RSS modules as feed sources. */
	public static final List<SourceEntry> sourceEntries = Collections.<SourceEntry>unmodifiableList(rssModules);

	/** The native module, as a list of zero or one. */
	public static final List<NativeModule> nativeModules = new AbstractList<NativeModule>() {
		@Override
		public NativeModule get(int index) {
			if (nativeModule == null || index != 0) {
				throw new IndexOutOfBoundsException("index " + index);
			}
			return nativeModule;
		}

		@Override
		public int size() {
			return nativeModule == null ? 0 : 1;
		}
	};

	// Onboarding module lists; none is listed by the config loaders, so they stay empty.
	public static final List<MenuItem> menuItems = new ArrayList<>();
	public static final List<SidebarEntry> sidebarEntries = new ArrayList<>();
	public static final List<ModuleItem> moduleItems = new ArrayList<>();
	public static final List<AccountItem> accountItems = new ArrayList<>();

	/** A module's config node as read through one of its holder names. */
	public interface Source {
		ConfigNode node();
	}

	/**
	 * A view of one module's config node. get, getConfig, getNode and the other one-node accessors are
	 * the same accessor under the names the screens call; getRoot is the whole config.
	 */
	public static class Node {

		private final Source source;

		public Node(Source source) {
			this.source = source;
		}

		public ConfigNode get() {
			return source.node();
		}

		public ConfigNode getConfig() {
			return get();
		}

		public ConfigNode getNode() {
			return get();
		}

		public ConfigNode current() {
			return get();
		}

		public ConfigNode getSession() {
			return get();
		}

		public ConfigNode getProfile() {
			return get();
		}

		public ConfigNode getPreferences() {
			return get();
		}

		public ConfigNode getInstance() {
			return get();
		}

		public ConfigNode getSettings() {
			return get();
		}

		public ConfigNode getUserInfo() {
			return get();
		}

		public ConfigNode getRoot() {
			return root();
		}

		/** The stored session token, null when logged out. */
		public String getToken() {
			String token = AppCache.getInstance().get(AuthKeys.TOKEN_KEY);
			return StringUtils.isEmpty(token) ? null : token;
		}
	}

	// ---- the holders under the names the screens use ----

	public static final Node sessionManager = new Node(() -> SessionManager == null ? null : SessionManager.getConfig());
	public static final Node session = sessionManager;
	public static final Node loginConfig = sessionManager;

	public static final Node profileHolder = new Node(() -> ProfileHolder == null ? null : ProfileHolder.getConfig());
	public static final Node profile = profileHolder;
	public static final Node coursesConfig = profileHolder;
	public static final Node authModule = profileHolder;

	public static final Node homeConfig = new Node(() -> home == null ? null : home.getConfig());
	public static final Node MainConfig = homeConfig;
	public static final Node appConfig = homeConfig;
	public static final Node notesConfig = homeConfig;

	public static final Node infoHolder = new Node(() -> info == null ? null : info.getConfig());
	public static final Node InfoConfig = infoHolder;
	public static final Node infoConfig = infoHolder;
	public static final Node RemoteConfig = infoHolder;
	public static final Node StoreConfig = infoHolder;

	public static final Node configManager = new Node(() -> ConfigManager == null ? null : ConfigManager.getConfig());
	public static final Node configModule = configManager;
	public static final Node config = configManager;

	public static final Node notificationConfig = new Node(() -> notifications == null ? null : notifications.getConfig());
	public static final Node NotificationsConfig = notificationConfig;
	public static final Node notificationsConfig = notificationConfig;
	public static final Node notificationsModule = notificationConfig;

	public static final Node dashboardConfig = new Node(() -> dashboard == null ? null : dashboard.getConfig());
	public static final Node widgetConfig = dashboardConfig;
	public static final Node CoursesWidget = dashboardConfig;

	public static final Node buildingsConfigHolder = new Node(() -> BuildingsConfigHolder == null ? null : BuildingsConfigHolder.getConfig());

	public static final Node menuConfigHolder = new Node(() -> menu == null ? null : menu.getConfig());
	public static final Node Settings = menuConfigHolder;

	public static final Node newsConfig = new Node(() -> news == null ? null : news.getConfig());
	public static final Node newsModule = newsConfig;

	public static final Node eventsConfig = new Node(() -> events == null ? null : events.getConfig());
	public static final Node eventsModule = eventsConfig;

	public static final Node videosConfig = new Node(() -> videos == null ? null : videos.getConfig());
	public static final Node videosModule = videosConfig;

	public static final Node sportsConfig = new Node(() -> sports == null ? null : sports.getConfig());
	public static final Node sportsModule = sportsConfig;
	public static final Node SportsHolder = sportsConfig;

	/** The config's Style node (colours, header image, features). */
	public static final Node imageConfig = new Node(() -> rootChild("Style"));

	public static final Node alphaModule = new Node(() -> rootChild(AlphaKeys.ATTRIBUTE_NAME));
	public static final Node betaModule = new Node(() -> rootChild(BetaKeys.ATTRIBUTE_NAME));
	public static final Node gammaModule = new Node(() -> rootChild(GammaKeys.ATTRIBUTE_NAME));
	public static final Node deltaModule = new Node(() -> rootChild(DeltaKeys.ATTRIBUTE_NAME));
	public static final Node epsilonModule = new Node(() -> rootChild(EpsilonKeys.ATTRIBUTE_NAME));
	public static final Node zetaModule = new Node(() -> rootChild(ZetaKeys.ATTRIBUTE_NAME));
	public static final Node etaModule = new Node(() -> rootChild(EtaKeys.ATTRIBUTE_NAME));
	public static final Node thetaModule = new Node(() -> rootChild(ThetaKeys.ATTRIBUTE_NAME));
	public static final Node iotaModule = new Node(() -> rootChild(IotaKeys.ATTRIBUTE_NAME));
	public static final Node kappaModule = new Node(() -> rootChild(KappaKeys.ATTRIBUTE_NAME));
	public static final Node lambdaModule = new Node(() -> rootChild(LambdaKeys.ATTRIBUTE_NAME));
	/** The config names no sidebar module node (SidebarKeys has no key), so this view is always empty. */
	public static final Node sidebarModule = new Node(() -> null);
	public static final Node directoryModule = new Node(() -> rootChild(DirectoryKeys.ATTRIBUTE_NAME));

	// ---- the whole config ----

	private static String rootText;
	private static ConfigNode rootNode;

	/** The stored campus config, parsed once for each stored text; null when none is stored. */
	public static synchronized ConfigNode root() {
		String text = AppState.getValue("com.dub.app.config");
		if (text == null) {
			rootText = null;
			rootNode = null;
		} else if (!text.equals(rootText)) {
			rootNode = ConfigLoadTask.parseConfig(text);
			rootText = text;
		}
		return rootNode;
	}

	/** The named top-level node of the stored config, or null. */
	public static ConfigNode rootChild(String name) {
		ConfigNode root = root();
		return root == null || name == null ? null : root.getNode(name);
	}

	// ---- the home module list ----

	/**
	 * The record of the given records whose "moduleKey" and "type" are the two values, in either order;
	 * an empty value matches any. Null when none matches.
	 */
	public static ConfigNode findNode(ConfigNode[] records, String first, String second) {
		if (records == null) {
			return null;
		}
		for (ConfigNode record : records) {
			if (record == null) {
				continue;
			}
			String key = record.getValue("moduleKey");
			String type = record.getValue("type");
			if ((matches(key, first) && matches(type, second)) || (matches(type, first) && matches(key, second))) {
				return record;
			}
		}
		return null;
	}

	/**
	 * As {@link #findNode(ConfigNode[], String, String)} for one record. The screens pass the home
	 * config's "moduleList" child, which is null when the list has several records: then the home
	 * module list is searched.
	 */
	public static ConfigNode findNode(ConfigNode record, String first, String second) {
		if (record != null) {
			return findNode(new ConfigNode[] {record}, first, second);
		}
		ConfigNode home = homeConfig.get();
		return home == null ? null : findNode(home.getChildren("moduleList"), first, second);
	}

	public static ConfigNode findModuleConfig(ConfigNode[] records, String first, String second) {
		return findNode(records, first, second);
	}

	/** The record among the given module records for the pair. */
	public static ConfigNode findRecord(ConfigNode[] records, String first, String second) {
		return findNode(records, first, second);
	}

	/** The record of the module list (of the given tree, or of the home config) for the pair. */
	public static ConfigNode findRecord(ConfigNode tree, String first, String second) {
		ConfigNode source = tree != null ? tree : homeConfig.get();
		return source == null ? null : findNode(source.getChildren("moduleList"), first, second);
	}

	/** The config node of the module with the given key, or null. */
	public static ConfigNode findModuleConfig(String moduleKey) {
		return rootChild(moduleKey);
	}

	/** Whether the home module list has the module given by its type and key (in either order). */
	public static boolean hasFlag(String first, String second) {
		ConfigNode home = homeConfig.get();
		return home != null && findNode(home.getChildren("moduleList"), first, second) != null;
	}

	public static boolean isModuleEnabled(String first, String second) {
		return hasFlag(first, second);
	}

	public static boolean isFeatureEnabled(String first, String second) {
		return hasFlag(first, second);
	}

	public static boolean isFlagEnabled(String first, String second) {
		return hasFlag(first, second);
	}

	public static boolean isEnabled(String first, String second) {
		return hasFlag(first, second);
	}

	public static boolean isConfigured(String first, String second) {
		return hasFlag(first, second);
	}

	public static boolean hasPermissions(String first, String second) {
		return hasFlag(first, second);
	}

	/** Whether both stored account values (such as user name and token) are set. */
	public static boolean hasValues(String firstKey, String secondKey) {
		return !StringUtils.isEmpty(AppCache.getInstance().get(firstKey))
				&& !StringUtils.isEmpty(AppCache.getInstance().get(secondKey));
	}

	/**
	 * Whether the campus was picked from an institution's campus list: logging out then returns to
	 * the campus choice instead of ending a user session.
	 */
	public static boolean isGuest() {
		return !StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.institution_config"));
	}

	public static boolean isLogoutEnabled() {
		return isGuest();
	}

	/** Whether a user is logged in (an auto-logout time then applies). */
	public static boolean isSessionActive() {
		return CommonUtil.isLoggedIn();
	}

	public static boolean isSessionTimed() {
		return isSessionActive();
	}

	/** A module-list record given as JSON (extra modules), as a config node. */
	public static ConfigNode configFromJson(JsonObject json) {
		Hashtable<String, Object> data = new Hashtable<>();
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			JsonElement value = e.getValue();
			if (value != null && !value.isJsonNull()) {
				data.put(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
			}
		}
		return new ConfigNode(data);
	}

	private static boolean matches(String value, String wanted) {
		return StringUtils.isEmpty(wanted) || wanted.equals(value);
	}
}
