package ca.torvotix.comparators;

import com.mobile.core.model.Roster;

import java.util.Comparator;

/**
 * Roster contacts by last name, then first name. Typed Object because callers sort lists of Object holding contacts.
 */
public class NameComparator implements Comparator<Object> {

	@Override
	public int compare(Object a, Object b) {
		Roster.Contact x = (Roster.Contact) a;
		Roster.Contact y = (Roster.Contact) b;
		int c = SectionComparator.order(x.getString("LastName"), y.getString("LastName"));
		return c != 0 ? c : SectionComparator.order(x.getString("FirstName"), y.getString("FirstName"));
	}
}
