package ca.torvotix.comparators;

/**
 * Feed items (announcements, discussions) oldest first.
 */
public class OldestFirst extends Ascending {
}
