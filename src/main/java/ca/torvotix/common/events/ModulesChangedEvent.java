package ca.torvotix.common.events;

/**
 * Posted after the campus config, and so the module list, has been reloaded.
 */
public class ModulesChangedEvent {
}
