package ca.torvotix.common.events;

/**
 * Posted by a host activity on back press. A subscriber that consumes the press sets handled; the
 * host reads it right after posting. currentTag names the fragment shown in the host.
 */
public class BackPressedEvent {
	public boolean handled;
	public String currentTag;
}
