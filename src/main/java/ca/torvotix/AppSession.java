package ca.torvotix;

/** The home config and the stored account values, as the module helpers read them. */
public class AppSession {

	public static final AppState2.Node appConfig = AppState2.homeConfig;

	/** Whether both stored account values (user name and token) are set. */
	public static boolean isAuthenticated(String userKey, String tokenKey) {
		return AppState2.hasValues(userKey, tokenKey);
	}
}
