package ca.torvotix.naitmobileprod.modules;

import com.platform.core.modules.WebModule;

/**
 * A web module entry: its module key ("WebModule" plus a number) that, with the web type, finds
 * the module's record in the config's module list.
 */
public class MenuItem {

	public static final String ATTRIBUTE_VALUE = WebModule.type;

	private final String attributeName;

	public MenuItem(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
