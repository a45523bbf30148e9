package ca.torvotix.email.data;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.email.model.EmailSource;

/**
 * Row of a muted sender in the mute management list; checked marks it for unmuting.
 */
public class EmailSourceItem extends ListRow {
	public final EmailSource source;
	public boolean checked;

	public EmailSourceItem(EmailSource source) {
		this.source = source;
	}

	/** 17 selects ManageItemViewHolder. */
	@Override
	public int getViewType() {
		return 17;
	}
}
