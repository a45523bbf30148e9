package ca.torvotix;

/** The courses module's config and the stored account values, as the bookstore alerts read them. */
public class Session {

	public static final AppState2.Node ProfileHolder = AppState2.profileHolder;

	/** Whether both stored account values (user name and token) are set. */
	public static boolean contains(String firstKey, String secondKey) {
		return AppState2.hasValues(firstKey, secondKey);
	}
}
