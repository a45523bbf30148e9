package ca.torvotix.email.data;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.email.model.EmailAccount;

/**
 * Row of the linked email account in the push settings list, with its push switch.
 */
public class EmailCategorySourceItem extends ListRow {
	public final EmailAccount account;

	public EmailCategorySourceItem(EmailAccount account) {
		this.account = account;
		this.title = account.getDisplayName();
	}

	/** 19 selects DetailsRowViewHolder. */
	@Override
	public int getViewType() {
		return 19;
	}
}
