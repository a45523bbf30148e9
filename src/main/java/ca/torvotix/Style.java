/*
 * Turns the config's Style node into ARGB colour ints for the screens. Each public getter passes a
 * key and a fallback to color, colors or has, and each of these reads the node anew through
 * getStyleNode. Many fallbacks are other getters, which forms a chain: getTintColor tries
 * tintColor, then iconTintColor, then iconColor, then primaryColor, and only then DARK_BLUE.
 * applyTheme and applyStyle are the only methods that change anything, and they colour an
 * activity's status bar.
 */
package ca.torvotix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;

/**
 * The campus theme: colours read from the config's "Style" node, each under the name of its getter
 * without "get" (getTextColor reads "textColor"; colour lists such as "tabColors" are comma-separated),
 * as "#RRGGBB" or "#AARRGGBB". A colour the node lacks falls back to a plain default.
 */
public class Style {

	/**
	 * Built-in ARGB fallbacks, used when the Style node has no usable value for a key.
	 */
	private static final int DARK_BLUE = 0xFF1F4E79;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int TEXT = 0xFF212121;
	private static final int GREY = 0xFF9E9E9E;
	private static final int LIGHT_GREY = 0xFFDDDDDD;
	private static final int SHADOW = 0x66000000;
	private static final int RED = 0xFFD32F2F;
	private static final int LINK = 0xFF1565C0;

	/** The config's Style node; an empty node when the config has none. */
	public static ConfigNode getStyleNode() {
		// An empty node is used when the config has none, so every lookup below still has a node
		// to ask and ends at its default.
		ConfigNode node = AppState2.imageConfig.get();
		return node != null ? node : new ConfigNode(new Hashtable());
	}

	// ---- colours ----

	public static int getPrimaryColor(Context context) {
		return color("primaryColor", DARK_BLUE);
	}

	public static int getThemeColor(Context context) {
		return color("themeColor", getPrimaryColor(context));
	}

	public static int getAccentColor(Context context) {
		return color("accentColor", getPrimaryColor(context));
	}

	public static int getHeaderColor(Context context) {
		return color("headerColor", getPrimaryColor(context));
	}

	public static int getHeaderTextColor(Context context) {
		return color("headerTextColor", WHITE);
	}

	public static int getTextBannerColor(Context context) {
		return color("textBannerColor", WHITE);
	}

	public static int getActionbarOverflowColor(Context context) {
		return color("actionbarOverflowColor", WHITE);
	}

	public static int getTextColor(Context context) {
		return color("textColor", TEXT);
	}

	public static int getForegroundColor(Context context) {
		return color("foregroundColor", TEXT);
	}

	public static int getBackgroundColor(Context context) {
		return color("backgroundColor", WHITE);
	}

	public static int getHighlightColor(Context context) {
		return color("highlightColor", LIGHT_GREY);
	}

	public static int getShadowColor(Context context) {
		return color("shadowColor", SHADOW);
	}

	public static int getDividerColor(Context context) {
		return color("dividerColor", LIGHT_GREY);
	}

	public static int getChildDividerColor(Context context) {
		// With no childDividerColor this follows dividerColor, and with neither it is LIGHT_GREY.
		return color("childDividerColor", getDividerColor(context));
	}

	public static int getGroupDividerColor(Context context) {
		return color("groupDividerColor", getDividerColor(context));
	}

	public static int getDisabledColor(Context context) {
		return color("disabledColor", GREY);
	}

	public static int getInactiveColor(Context context) {
		return color("inactiveColor", GREY);
	}

	public static int getLinkColor(Context context) {
		return color("linkColor", LINK);
	}

	public static int getFooterLinkColor(Context context) {
		return color("footerLinkColor", getLinkColor(context));
	}

	public static int getSponsorLinkColor(Context context) {
		return color("sponsorLinkColor", getLinkColor(context));
	}

	public static int getWidgetTitleColor(Context context) {
		return color("widgetTitleColor", getPrimaryColor(context));
	}

	public static int getIconColor(Context context) {
		return color("iconColor", getPrimaryColor(context));
	}

	public static int getIconTintColor(Context context) {
		return color("iconTintColor", getIconColor(context));
	}

	public static int getTintColor(Context context) {
		return color("tintColor", getIconTintColor(context));
	}

	public static int getButtonTintColor(Context context) {
		return color("buttonTintColor", getPrimaryColor(context));
	}

	public static int getArrowColor(Context context) {
		return color("arrowColor", GREY);
	}

	public static int getArrowTintColor(Context context) {
		return color("arrowTintColor", getArrowColor(context));
	}

	public static int getBadgeColor(Context context) {
		return color("badgeColor", RED);
	}

	public static int getBadgeBackgroundColor(Context context) {
		return color("badgeBackgroundColor", getBadgeColor(context));
	}

	public static int getBadgeTextColor(Context context) {
		return color("badgeTextColor", WHITE);
	}

	public static int getBadgeShadowColor(Context context) {
		return color("badgeShadowColor", SHADOW);
	}

	public static int getSideBarTextColor(Context context) {
		return color("sideBarTextColor", TEXT);
	}

	public static int getSideBarTextShadowColor(Context context) {
		return color("sideBarTextShadowColor", 0);
	}

	public static int getGroupTextColor(Context context) {
		return color("groupTextColor", WHITE);
	}

	public static int getGroupTextShadowColor(Context context) {
		return color("groupTextShadowColor", SHADOW);
	}

	/** Tab colours: selected, unselected and disabled. */
	public static int[] getTabColors(Context context) {
		// With tabColors "#FFFFFF,#000000" the result is those two colours plus the disabled
		// colour as the third, because colors pads the result to the fallback count.
		return colors("tabColors", getHeaderTextColor(context), GREY, getDisabledColor(context));
	}

	/** Navigation arrow colours: enabled, pressed and disabled. */
	public static int[] getNavigatorColors(Context context) {
		return colors("navigatorColors", getActionbarOverflowColor(context), getHighlightColor(context), getDisabledColor(context));
	}

	public static int[] getNavigationColors(Context context) {
		return getNavigatorColors(context);
	}

	/** The top and bottom colours of a side-bar group header's gradient. */
	public static int[] getGroupHeaderColors(Context context) {
		// Both defaults are the header colour, so a single configured value sets the top and the
		// header colour stays at the bottom.
		return colors("groupHeaderColors", getHeaderColor(context), getHeaderColor(context));
	}

	// ---- what the style sets ----

	public static boolean hasIconTint() {
		// Any non-empty value counts here, even one that parse would reject, so a tint can count
		// as set while its getter returns the fallback.
		return has("iconTintColor");
	}

	public static boolean isTinted() {
		return hasIconTint();
	}

	public static boolean hasButtonTint() {
		return has("buttonTintColor");
	}

	public static boolean hasArrowTint() {
		return has("arrowTintColor");
	}

	public static boolean isArrowTintEnabled() {
		return hasArrowTint();
	}

	public static boolean isArrowTinted() {
		return hasArrowTint();
	}

	/** Whether the campus sets its own theme colour. */
	public static boolean isCustomStyle() {
		// Either key counts; a campus that sets only primaryColor still gets that colour as its
		// theme colour through getThemeColor's fallback.
		return has("themeColor") || has("primaryColor");
	}

	public static boolean hasCustomTheme() {
		return isCustomStyle();
	}

	public static boolean isThemed() {
		return isCustomStyle();
	}

	public static boolean isThemeColorEnabled() {
		return isCustomStyle();
	}

	// ---- applying ----

	/** Called when a config was applied: the colours are read from the config each time, so nothing is kept. */
	public static void applyTheme(Context context) {
		// Only an activity has a window whose status bar can be coloured; any other context is
		// ignored.
		if (context instanceof Activity) {
			applyStyle((Activity) context);
		}
	}

	/** Colours the screen's status bar with the header colour. */
	public static void applyStyle(Activity activity) {
		// setStatusBarColor exists from API 21 on, and the window is checked because calling it on
		// a null window would throw.
		if (activity != null && Build.VERSION.SDK_INT >= 21 && activity.getWindow() != null) {
			activity.getWindow().setStatusBarColor(getHeaderColor(activity));
		}
	}

	private static boolean has(String key) {
		return !StringUtils.isEmpty(getStyleNode().getValue(key));
	}

	private static int color(String key, int fallback) {
		// A missing, empty or malformed value yields the fallback, so a getter never fails because
		// of the config.
		return parse(getStyleNode().getValue(key), fallback);
	}

	private static int[] colors(String key, int... fallback) {
		String value = getStyleNode().getValue(key);
		if (StringUtils.isEmpty(value)) {
			return fallback;
		}
		// String.split drops trailing empty parts, so "a,b," counts as two; an inner empty part,
		// such as the middle of "a,,b", gets its default in parse.
		String[] parts = value.split(",");
		// The array covers every configured part and every fallback: three parts against two
		// fallbacks give three colours, and one part against three fallbacks also gives three.
		int[] out = new int[Math.max(parts.length, fallback.length)];
		for (int i = 0; i < out.length; i++) {
			// Parts beyond the fallback list take the last fallback as their default.
			int def = i < fallback.length ? fallback[i] : fallback[fallback.length - 1];
			out[i] = i < parts.length ? parse(parts[i], def) : def;
		}
		return out;
	}

	private static int parse(String value, int fallback) {
		if (StringUtils.isEmpty(value)) {
			return fallback;
		}
		String v = value.trim();
		try {
			// A value without "#" gets one, so "80FFFFFF" is read as "#80FFFFFF"; Color.parseColor
			// throws IllegalArgumentException for a wrong length or a non-hex digit
			// (NumberFormatException is a subclass), and the catch turns that into the fallback.
			return Color.parseColor(v.startsWith("#") ? v : "#" + v);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
