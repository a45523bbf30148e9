package ca.torvotix.naitmobileprod.ui;

/**
 * Names shared by the institution (campus) pickers. The institution config lists one child per
 * institution, next to a few values of its own; these keys are those values, not institutions.
 */
public class InstitutionsScreen {

	/** Root values of the institution config: the search switch and the list text colour. */
	public static final String[] reservedKeys = {"enabledSearch", "clientTextColor"};

	/** The keys to leave out when the institution names are listed. */
	public static final String[] excludedNames = reservedKeys;
}
