package ca.torvotix.naitmobileprod.model;

/**
 * The alerts feed of the push server, as the home screen sees it: a list of alerts. The alerts
 * themselves are the notifications NotificationStore parses (NotificationStore.CalendarEvent).
 */
public final class AlertFeed {

	private AlertFeed() {
	}

	/**
	 * One alert of the feed.
	 */
	public interface Alert {
	}
}
