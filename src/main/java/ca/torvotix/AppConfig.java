package ca.torvotix;

/** The campus config holders under the names the tablet screens use; see {@link AppState2}. */
public class AppConfig {

	public static final AppState2.Node SessionManager = AppState2.sessionManager;
	public static final AppState2.Node ProfileHolder = AppState2.profileHolder;
	public static final AppState2.Node ConfigManager = AppState2.configManager;
	public static final AppState2.Node DashboardConfig = AppState2.dashboardConfig;
	public static final AppState2.Node NotificationsFeed = AppState2.notificationConfig;
	public static final AppState2.Node NewsFeed = AppState2.newsConfig;
	public static final AppState2.Node EventsFeed = AppState2.eventsConfig;
	public static final AppState2.Node VideosFeed = AppState2.videosConfig;
	public static final AppState2.Node SportsFeed = AppState2.sportsConfig;

	/** Whether the home module list has the module given by its type and key (in either order). */
	public static boolean hasAccess(String first, String second) {
		return AppState2.hasFlag(first, second);
	}

	public static boolean isConfigSet(String first, String second) {
		return AppState2.hasFlag(first, second);
	}

	public static boolean isEnabled(String first, String second) {
		return AppState2.hasFlag(first, second);
	}
}
