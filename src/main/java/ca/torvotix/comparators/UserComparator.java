/*
 * Orders directory users by last name, then first name, each compared ignoring case with a missing
 * name sorted after any present one.
 */
package ca.torvotix.comparators;

import com.app.core.model.UserDirectory;

import java.util.Comparator;

/**
 * Directory users by last name, then first name.
 */
public class UserComparator implements Comparator<UserDirectory.User> {

	@Override
	public int compare(UserDirectory.User a, UserDirectory.User b) {
		int c = SectionComparator.order(a.getLastName(), b.getLastName());
		return c != 0 ? c : SectionComparator.order(a.getFirstName(), b.getFirstName());
	}
}
