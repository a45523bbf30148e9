/*
 * Shows a MessageItem's title and message, each hidden (GONE) when it is null or empty so an
 * absent part takes no space; the row has no click handling and nothing to release.
 */
package ca.torvotix.common.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.list.MessageItem;
import ca.torvotix.naitmobileprod.R;

/**
 * A row showing a title and a message, not clickable.
 */
public class StaticTextViewHolder extends ListItemViewHolder<MessageItem> {
	private final TextView titleView;
	private final TextView messageView;

	public StaticTextViewHolder(View itemView) {
		super(itemView);
		titleView = itemView.findViewById(R.id.title);
		messageView = itemView.findViewById(R.id.description);
	}

	@Override
	public void bind(MessageItem row) {
		titleView.setText(row.title);
		// TextUtils.isEmpty treats null and "" alike, so either one hides the view.
		titleView.setVisibility(TextUtils.isEmpty(row.title) ? View.GONE : View.VISIBLE);
		messageView.setText(row.message);
		messageView.setVisibility(TextUtils.isEmpty(row.message) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void releaseResources() {
	}
}
