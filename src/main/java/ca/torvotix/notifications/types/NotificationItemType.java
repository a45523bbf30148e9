package ca.torvotix.notifications.types;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.naitmobileprod.model.CategorySource;

/**
 * List row wrapping one category. isRead picks the switch the row edits (NotificationDetailViewHolder):
 * true the push setting, false the email (local) one; the one-argument constructor makes a push row.
 * View type 9 marks it as an item row.
 */
public class NotificationItemType extends ListRow {
	public final CategorySource notification;
	public final boolean isRead;

	public NotificationItemType(CategorySource notification) {
		this(notification, true);
	}

	public NotificationItemType(final CategorySource notification, final boolean isRead) {
		this.notification = notification;
		this.isRead = isRead;
	}

	@Override
	public int getViewType() {
		return 9;
	}
}
