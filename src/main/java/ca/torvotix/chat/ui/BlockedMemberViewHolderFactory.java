/*
 * Builds rows for the blocked-members list: createViewHolder inflates the platform's one-line list
 * item for view type 9 only, and each holder's bind writes the row's "title" string into that
 * item's single text view.
 */
package ca.torvotix.chat.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.notifications.types.NotificationItemType;

/**
 * Rows of the blocked-members pane (view type 9): the name of one blocked member. Other types
 * return null.
 */
public class BlockedMemberViewHolderFactory implements ViewHolderFactory {

	private final LayoutInflater inflater;

	public BlockedMemberViewHolderFactory(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
		// Any other type gets null, so a caller must not count on getting a holder back.
		if (viewType != 9) {
			return null;
		}
		return new MemberViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
	}

	static class MemberViewHolder extends ListItemViewHolder<NotificationItemType> {

		private final TextView name;

		MemberViewHolder(View view) {
			super(view);
			name = (TextView) view.findViewById(android.R.id.text1);
		}

		@Override
		public void bind(NotificationItemType row) {
			name.setText(row.notification.getString("title"));
		}

		/**
		 * The holder owns nothing beyond its views, so there is nothing to let go.
		 */
		@Override
		public void releaseResources() {
		}
	}
}
