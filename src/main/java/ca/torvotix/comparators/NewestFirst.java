package ca.torvotix.comparators;

/**
 * Feed items (announcements, discussions) newest first.
 */
public class NewestFirst extends Descending {
}
