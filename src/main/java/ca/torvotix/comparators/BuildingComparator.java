package ca.torvotix.comparators;

import com.c.a.model.Section;

import java.util.Comparator;

/**
 * Campus places (buildings, dining halls, locations) by name; equal names by id, so a sorted set keeps both.
 */
public class BuildingComparator implements Comparator<Section.CampusRole> {

	@Override
	public int compare(Section.CampusRole a, Section.CampusRole b) {
		int c = SectionComparator.order(a.getName(), b.getName());
		return c != 0 ? c : SectionComparator.order(a.getId(), b.getId());
	}
}
