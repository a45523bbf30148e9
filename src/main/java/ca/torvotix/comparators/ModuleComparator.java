/*
 * Orders modules by ascending position; equal positions go by title, case ignored and null titles
 * last.
 */
package ca.torvotix.comparators;

import ca.torvotix.naitmobileprod.model.Module;

import java.util.Comparator;

/**
 * Modules by position, then title.
 */
public class ModuleComparator implements Comparator<Module> {

	@Override
	public int compare(Module a, Module b) {
		int c = Integer.compare(a.getPosition(), b.getPosition());
		return c != 0 ? c : SectionComparator.order(a.getTitle(), b.getTitle());
	}
}
