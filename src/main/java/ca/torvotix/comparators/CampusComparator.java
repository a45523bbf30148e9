/*
 * Orders campus places by campus name, case ignored and null last, then hands ties to
 * BuildingComparator, which compares name and then id.
 */
package ca.torvotix.comparators;

import com.c.a.model.Section;

import java.util.Comparator;

/**
 * Campus places by campus name, then by name.
 */
public class CampusComparator implements Comparator<Section.CampusRole> {

	private final BuildingComparator byName = new BuildingComparator();

	@Override
	public int compare(Section.CampusRole a, Section.CampusRole b) {
		int c = SectionComparator.order(a.getCampusName(), b.getCampusName());
		return c != 0 ? c : byName.compare(a, b);
	}
}
