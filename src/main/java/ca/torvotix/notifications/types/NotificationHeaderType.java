/*
 * Header list row whose view type, 8, differs from the item row's 9.
 */
package ca.torvotix.notifications.types;

import ca.torvotix.common.list.ListRow;

public class NotificationHeaderType extends ListRow {
	@Override
	public int getViewType() {
		return 8;
	}
}
