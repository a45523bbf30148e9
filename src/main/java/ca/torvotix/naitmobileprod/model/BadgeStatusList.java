package ca.torvotix.naitmobileprod.model;

import com.c.a.model.JsonDocument;
import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

/**
 * The badge status response of the session server: the badge actions, each a name and the code
 * whose count is then fetched ({"actions": [{"name": ..., "code": ...}]}, or the array alone).
 */
public class BadgeStatusList extends JsonDocument {

	private BadgeStatusList(Hashtable root) {
		super(root);
	}

	public static BadgeStatusList parse(Body body) {
		return new BadgeStatusList(parseObject(body, "actions"));
	}

	public BadgeAction[] getActions() {
		List<Hashtable> tables = tables(get("actions"));
		BadgeAction[] actions = new BadgeAction[tables.size()];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = new BadgeAction(tables.get(i));
		}
		return actions;
	}

	public static class BadgeAction extends JsonDocument {

		BadgeAction(Hashtable root) {
			super(root);
		}

		public String getName() {
			return getString("name");
		}

		public String getCode() {
			return getString("code");
		}
	}
}
