package ca.torvotix.filter;

/**
 * Told which entry of a filter list the user picked: its index in the list and its title.
 */
public interface FilterSelectionListener {

	void onFilterSelected(int index, String title);
}
