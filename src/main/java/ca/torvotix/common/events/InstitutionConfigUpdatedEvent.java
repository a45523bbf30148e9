package ca.torvotix.common.events;

/**
 * Posted after a new institution config was stored; delivered to CampusInitEvent subscribers.
 */
public class InstitutionConfigUpdatedEvent extends CampusInitEvent {
}
