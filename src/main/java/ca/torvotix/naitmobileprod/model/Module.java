package ca.torvotix.naitmobileprod.model;

import java.util.Hashtable;

import ca.torvotix.CommonUtil;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.common.model.CourseListItem;

import com.c.a.model.JsonDocument;

/**
 * One module of the module list as ModuleManager and HomeTask store it: a JSON record with title,
 * key, tracker, position, category, isVisible, imageUrl, isMobReadyStateEnabled,
 * isImageDownloaded, url, private, drawableId, moduleName (its config key, e.g. "EventsModule"),
 * moduleKey (its root view controller, e.g. "EventsRootVC"), showBadge, BadgeKey,
 * useNativeBrowser, isHomeScreen, useChromeTab and webMethod. The badge count, stale and
 * highlighted flags live only in memory.
 */
public class Module extends JsonDocument {

	private int badgeCount;
	private boolean stale;
	private boolean highlighted;

	public Module(JsonDocument document) {
		super(document == null ? null : document.getRoot());
	}

	/**
	 * The record of a module list entry.
	 */
	public Module(CourseListItem item) {
		super((Hashtable) null);
		set("title", item.title);
		set("key", item.key);
		set("tracker", item.trackName);
		set("position", item.position);
		set("category", item.category);
		set("isVisible", String.valueOf(!item.hidden));
		set("imageUrl", item.imageUrl);
		set("isMobReadyStateEnabled", String.valueOf(item.mobileReady));
		set("url", item.url);
		set("private", String.valueOf(item.isPrivate));
		set("drawableId", item.drawableId);
		set("moduleName", item.moduleName);
		set("moduleKey", item.rootViewController);
		set("showBadge", String.valueOf(item.showBadge));
		set("BadgeKey", item.badgeKey);
		set("useNativeBrowser", String.valueOf(item.useNativeBrowser));
		set("useChromeTab", String.valueOf(item.useChromeTab));
		set("webMethod", item.httpMethod);
		badgeCount = item.badgeCount;
	}

	public static Module fromDocument(JsonDocument document) {
		return new Module(document);
	}

	public static Module fromJson(JsonDocument document) {
		return new Module(document);
	}

	/**
	 * Whether the module list has a module of this config key (e.g. "CoursesModule").
	 */
	public static boolean isRegistered(String moduleName) {
		return findByName(moduleName) != null;
	}

	/**
	 * Whether the module of this config key is in the module list and shown.
	 */
	public static boolean isModuleEnabled(String moduleName) {
		Module module = findByName(moduleName);
		return module != null && module.isVisible();
	}

	public static boolean isModuleVisible(String moduleName) {
		return isModuleEnabled(moduleName);
	}

	private static Module findByName(String moduleName) {
		if (moduleName == null) return null;
		for (Module module : ModuleManager.getCachedModules()) {
			if (moduleName.equals(module.getModuleName())) {
				return module;
			}
		}
		return null;
	}

	public void set(String key, Object value) {
		put(key, value);
	}

	public void setProperty(String key, String value) {
		put(key, value);
	}

	public String getSetting(String key) {
		return getString(key);
	}

	public boolean hasSetting(String key) {
		return get(key) != null;
	}

	/**
	 * The tracker name when it has one, else the stored key.
	 */
	public String getKey() {
		String tracker = getString("tracker");
		return tracker == null || tracker.length() == 0 ? getString("key") : tracker;
	}

	public String key() {
		return getKey();
	}

	public String getId() {
		return getKey();
	}

	public String getDetails() {
		return getKey();
	}

	public String getTabId() {
		return getKey();
	}

	public String getEventKey() {
		return getKey();
	}

	public String getTrack() {
		return getKey();
	}

	/**
	 * Name to store as the default home module.
	 */
	public String getConfigName() {
		return getKey();
	}

	public String getTitle() {
		return getString("title");
	}

	/** The module's "subtitle" attribute, shown under its title in the detail pane. */
	public String getSubtitle() {
		return getString("subtitle");
	}

	public String getTitleOverride() {
		return getTitle();
	}

	public String getBannerTitle() {
		return getTitle();
	}

	public String getName() {
		return getTitle();
	}

	/** The module's key in the campus config, e.g. "EventsModule". */
	public String getModuleName() {
		return getString("moduleName");
	}

	public String getModuleKey() {
		return getModuleName();
	}

	/**
	 * The module's entry in the module list (with the screen it opens), or null.
	 */
	public CourseListItem getModuleId() {
		return TabListHelper.getSectionById(getKey());
	}

	/** The module's root view controller, e.g. "EventsRootVC". */
	public String getRootViewController() {
		return getString("moduleKey");
	}

	public String getCategory() {
		return getString("category");
	}

	public String getType() {
		return getCategory();
	}

	public String getUrl() {
		return getString("url");
	}

	public int getPosition() {
		try {
			String position = getString("position");
			return position == null ? 0 : Integer.parseInt(position.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setPosition(int position) {
		set("position", position);
	}

	public int getOrder() {
		return getPosition();
	}

	/** The "private" value as stored ("true" needs a login). */
	public String getPrivateFlag() {
		return getString("private");
	}

	public String getIsPrivate() {
		return getPrivateFlag();
	}

	public String getValue() {
		return getPrivateFlag();
	}

	public boolean isRestricted() {
		return "true".equalsIgnoreCase(getPrivateFlag());
	}

	public boolean isAllowed() {
		return !isRestricted() || CommonUtil.isLoggedIn();
	}

	public boolean isVisible() {
		return !"false".equalsIgnoreCase(getString("isVisible"));
	}

	public boolean isHidden() {
		return !isVisible();
	}

	public boolean isEnabled() {
		return isVisible();
	}

	public boolean isActive() {
		return isVisible();
	}

	public boolean isAvailable() {
		return isVisible() && isAllowed();
	}

	/** Shown by default (the visibility switch of the module details). */
	public boolean isDefault() {
		return isVisible();
	}

	public void setDefault(boolean isDefault) {
		set("isVisible", String.valueOf(isDefault));
	}

	public boolean isHomeScreen() {
		return "true".equalsIgnoreCase(getString("isHomeScreen"));
	}

	public boolean isMobileReady() {
		return "true".equalsIgnoreCase(getString("isMobReadyStateEnabled"));
	}

	/** A mobile-ready module shows the icon from its image URL. */
	public boolean needsRemoteIcon() {
		return isMobileReady();
	}

	/** Whether the icon from its image URL has been loaded. */
	public boolean hasCustomIcon() {
		return "true".equalsIgnoreCase(getString("isImageDownloaded"));
	}

	public boolean hasLocalIcon() {
		return hasCustomIcon();
	}

	public void setHasCustomIcon(boolean loaded) {
		set("isImageDownloaded", String.valueOf(loaded));
	}

	public void setIconLoaded(boolean loaded) {
		setHasCustomIcon(loaded);
	}

	public int getBadgeCount() {
		return badgeCount;
	}

	public int getCount() {
		return badgeCount;
	}

	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	public boolean isStale() {
		return stale;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
