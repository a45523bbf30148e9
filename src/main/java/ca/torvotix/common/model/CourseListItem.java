package ca.torvotix.common.model;

import java.io.Serializable;

import ca.torvotix.naitmobileprod.model.Module;

/**
 * One module entry of the home screen, sidebar or dashboard: what it shows (title, icon, badge),
 * where it opens (activity class, URL, root view controller) and how (private, external, browser,
 * SSO, mail). Saved Java-serialized by ModuleManager.
 * <p>
 * The callers read several fields under more than one name; the constructors fill every name of
 * a value: title, iconId/drawableId/iconRes/iconResId, order/position, trackName/track/key/name (the title
 * while there is no tracking name),
 * url/webUrl, activityClass/screenClass, category/group, moduleKey/moduleName/moduleId,
 * type/rootViewController, badgeCount/badge/count, showBadge/showCount,
 * external/openExternal/isWeb/webModule, useNativeBrowser/openInNativeBrowser,
 * emailId/emailTo/emailAddress, ssoType/loginType.
 */
public class CourseListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String name;
	public int iconId;
	public int drawableId;
	public int iconRes;
	public int iconResId;
	public String imageUrl;
	public int order;
	public int position;
	public boolean isPrivate;
	public boolean requiresLogin;
	public String trackName;
	public String track;
	public String key;
	public String badgeKey;
	public String url;
	public String webUrl;
	public Class activityClass;
	public Class screenClass;
	public String category;
	public String group;
	public String moduleKey;
	public String moduleName;
	public String moduleId;
	public String type;
	public String rootViewController;
	public String ssoType;
	public String loginType;
	public String packageName;
	public String httpMethod;
	public String emailId;
	public String emailTo;
	public String emailAddress;
	public String emailSubject;
	public String emailBody;
	public int badgeCount;
	public int badge;
	public int count;
	public boolean showBadge;
	public boolean showCount;
	public boolean mobileReady;
	public boolean external;
	public boolean openExternal;
	public boolean isWeb;
	public boolean webModule;
	public boolean useNativeBrowser;
	public boolean openInNativeBrowser;
	public boolean useChromeTab;
	public boolean displayPaymentOption;
	public boolean sendTime;
	public boolean hidden;
	public boolean selected;
	public boolean hasModule;

	/**
	 * A module from the campus config.
	 *
	 * @param isPrivate   opening it needs a login
	 * @param trackName   tracking name, also the item's key and badge key
	 * @param moduleKey   key of the module's record in the config (e.g. "EventsModule")
	 * @param type        its root view controller (e.g. "EventsRootVC")
	 */
	public CourseListItem(Class activityClass, String title, int iconId, int order, boolean isPrivate,
			String trackName, String url, String category, String moduleKey, String type) {
		setTitle(title);
		setIcon(iconId);
		setOrder(order);
		this.isPrivate = isPrivate;
		setTrackName(trackName);
		setUrl(url);
		setActivityClass(activityClass);
		setCategory(category);
		setModuleKey(moduleKey);
		setType(type);
	}

	/**
	 * A fixed entry of the sidebar (settings, share, about, support, logout).
	 */
	public CourseListItem(String title, int iconId, int order, boolean isPrivate, String trackName,
			String url, Class activityClass, String group) {
		this(activityClass, title, iconId, order, isPrivate, trackName, url, group, null, null);
	}

	/**
	 * The entry of a module of the module list (see ModuleManager).
	 */
	public CourseListItem(Module module) {
		this(null, module.getTitle(), toInt(module.getSetting("drawableId")), module.getPosition(),
				"true".equalsIgnoreCase(module.getPrivateFlag()), module.getKey(), module.getUrl(),
				module.getCategory(), module.getModuleName(), module.getRootViewController());
		imageUrl = module.getSetting("imageUrl");
		mobileReady = module.isMobileReady();
		showBadge = "true".equalsIgnoreCase(module.getSetting("showBadge"));
		showCount = showBadge;
		badgeKey = module.getSetting("BadgeKey");
		setNativeBrowser("true".equalsIgnoreCase(module.getSetting("useNativeBrowser")));
		useChromeTab = "true".equalsIgnoreCase(module.getSetting("useChromeTab"));
		httpMethod = module.getSetting("webMethod");
		hidden = !module.isVisible();
	}

	/**
	 * A copy of another entry.
	 */
	public CourseListItem(CourseListItem other) {
		title = other.title;
		name = other.name;
		iconId = other.iconId;
		drawableId = other.drawableId;
		iconRes = other.iconRes;
		iconResId = other.iconResId;
		imageUrl = other.imageUrl;
		order = other.order;
		position = other.position;
		isPrivate = other.isPrivate;
		requiresLogin = other.requiresLogin;
		trackName = other.trackName;
		track = other.track;
		key = other.key;
		badgeKey = other.badgeKey;
		url = other.url;
		webUrl = other.webUrl;
		activityClass = other.activityClass;
		screenClass = other.screenClass;
		category = other.category;
		group = other.group;
		moduleKey = other.moduleKey;
		moduleName = other.moduleName;
		moduleId = other.moduleId;
		type = other.type;
		rootViewController = other.rootViewController;
		ssoType = other.ssoType;
		loginType = other.loginType;
		packageName = other.packageName;
		httpMethod = other.httpMethod;
		emailId = other.emailId;
		emailTo = other.emailTo;
		emailAddress = other.emailAddress;
		emailSubject = other.emailSubject;
		emailBody = other.emailBody;
		badgeCount = other.badgeCount;
		badge = other.badge;
		count = other.count;
		showBadge = other.showBadge;
		showCount = other.showCount;
		mobileReady = other.mobileReady;
		external = other.external;
		openExternal = other.openExternal;
		isWeb = other.isWeb;
		webModule = other.webModule;
		useNativeBrowser = other.useNativeBrowser;
		openInNativeBrowser = other.openInNativeBrowser;
		useChromeTab = other.useChromeTab;
		displayPaymentOption = other.displayPaymentOption;
		sendTime = other.sendTime;
		hidden = other.hidden;
		selected = other.selected;
		hasModule = other.hasModule;
	}

	private static int toInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void setTitle(String title) {
		this.title = title;
		this.name = title;
	}

	private void setIcon(int iconId) {
		this.iconId = iconId;
		this.drawableId = iconId;
		this.iconRes = iconId;
		this.iconResId = iconId;
	}

	private void setOrder(int order) {
		this.order = order;
		this.position = order;
	}

	private void setTrackName(String trackName) {
		if (trackName != null) {
			this.name = trackName;
		}
		this.trackName = trackName;
		this.track = trackName;
		this.key = trackName;
		this.badgeKey = trackName;
	}

	/**
	 * A URL of its own opens the entry as a web page.
	 */
	private void setUrl(String url) {
		this.url = url;
		this.webUrl = url;
		boolean web = url != null && url.length() > 0;
		this.isWeb = web;
		this.webModule = web;
	}

	private void setActivityClass(Class activityClass) {
		this.activityClass = activityClass;
		this.screenClass = activityClass;
	}

	private void setCategory(String category) {
		this.category = category;
		this.group = category;
	}

	private void setModuleKey(String moduleKey) {
		this.moduleKey = moduleKey;
		this.moduleName = moduleKey;
		this.moduleId = moduleKey;
	}

	private void setType(String type) {
		this.type = type;
		this.rootViewController = type;
	}

	private void setNativeBrowser(boolean nativeBrowser) {
		this.useNativeBrowser = nativeBrowser;
		this.openInNativeBrowser = nativeBrowser;
	}
}
