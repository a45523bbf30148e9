/*
 * Mutable holder for a filter's title and whether it is selected.
 */
package ca.torvotix.feedview.model;

public class FilterState {
    public String title;
    public boolean selected;
}
