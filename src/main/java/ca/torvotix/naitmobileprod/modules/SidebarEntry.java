package ca.torvotix.naitmobileprod.modules;

/**
 * An RSS feed module entry: its module key ("RSSFeedModule" plus a number) that, with
 * SidebarKeys.ATTRIBUTE_VALUE, finds the module's record in the config's module list.
 */
public class SidebarEntry {

	private final String attributeName;

	public SidebarEntry(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
