package ca.torvotix.chat.storage;

/**
 * The open chat session. Its token is handed out only while the user's chat profile is still to be
 * made (the session was opened without a name to show); once the profile exists it is kept back.
 */
public class ChatSession {

	private static String sessionToken;
	private static boolean profilePending;

	public static synchronized void start(String token, boolean pendingProfile) {
		sessionToken = token;
		profilePending = pendingProfile;
	}

	public static synchronized void clear() {
		sessionToken = null;
		profilePending = false;
	}

	/** The session token while the chat profile is pending, else null. */
	public static synchronized String getSessionToken() {
		return profilePending ? sessionToken : null;
	}

	public static synchronized boolean hasSession() {
		return sessionToken != null;
	}
}
