package ca.torvotix.common.events;

/**
 * Asks the settings screen to reload the campus list from the stored institution config.
 */
public class CampusInitEvent {
}
