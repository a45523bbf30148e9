package ca.torvotix.comparators;

/**
 * Dining menus by name.
 */
public class MenuItemComparator extends BuildingComparator {
}
