package ca.torvotix.comparators;

/**
 * Term keys in alphabetical order, ignoring case.
 */
public class TermComparator extends SectionComparator {
}
