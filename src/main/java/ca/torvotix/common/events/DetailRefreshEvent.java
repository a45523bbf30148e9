package ca.torvotix.common.events;

/**
 * Asks the notification feed to reload after a change made elsewhere (detail screen, push registration).
 */
public class DetailRefreshEvent {
}
