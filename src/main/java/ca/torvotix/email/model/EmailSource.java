package ca.torvotix.email.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One address of a message (sender or recipient): {"name","address"}. Two sources are equal when
 * their addresses match, ignoring case, which is how muted senders are matched.
 */
public class EmailSource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String address;

	public EmailSource(JSONObject json) {
		name = json.isNull("name") ? null : json.optString("name");
		address = json.isNull("address") ? null : json.optString("address");
	}

	public String getName() {
		// Without a display name the address stands in for it.
		return name == null || name.isEmpty() ? address : name;
	}

	public String getAddress() {
		return address;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("address", address);
		} catch (Exception ignore) {
		}
		return json;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EmailSource)) return false;
		String other = ((EmailSource) o).address;
		return address == null ? other == null : address.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		// "Name <address>", the form the list search matches against.
		return name == null || name.isEmpty() ? String.valueOf(address) : name + " <" + address + ">";
	}
}
