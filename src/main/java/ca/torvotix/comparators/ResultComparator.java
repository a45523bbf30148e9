package ca.torvotix.comparators;

import com.c.a.model.Campus;

import java.util.Comparator;

/**
 * Contacts (search results) by last name, then first name, then full name.
 */
public class ResultComparator implements Comparator<Campus.Contact> {

	@Override
	public int compare(Campus.Contact a, Campus.Contact b) {
		int c = SectionComparator.order(a.getLastName(), b.getLastName());
		if (c == 0) c = SectionComparator.order(a.getFirstName(), b.getFirstName());
		return c != 0 ? c : SectionComparator.order(a.getName(), b.getName());
	}
}
