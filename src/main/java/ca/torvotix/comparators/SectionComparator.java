package ca.torvotix.comparators;

import java.util.Comparator;

/**
 * Term keys in alphabetical order, ignoring case.
 */
public class SectionComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		return order(a, b);
	}

	/**
	 * The text order the comparators of this package share: case ignored, null last.
	 */
	static int order(String a, String b) {
		if (a == null) return b == null ? 0 : 1;
		if (b == null) return -1;
		return a.compareToIgnoreCase(b);
	}
}
