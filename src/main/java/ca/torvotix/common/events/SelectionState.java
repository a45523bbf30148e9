package ca.torvotix.common.events;

/**
 * Selection state of the notification feed: all selected are read, there is a selection, and how many are selected.
 */
public class SelectionState {
	public final boolean allRead;
	public final boolean hasSelection;
	public final int count;

	public SelectionState(boolean allRead, boolean hasSelection, int count) {
		this.allRead = allRead;
		this.hasSelection = hasSelection;
		this.count = count;
	}
}
