/*
 * Creates the feed row holders by view type. Two layouts are shared: feed_view_item for
 * notifications and course rows, and feed_view_header for date sections and course headings. Each
 * holder hides the parts of its layout it does not use. Taps are posted as events: the
 * notification object itself, an ActionEvent, a CourseSelectedEvent or a CoursesClickEvent.
 */
package ca.torvotix.feedview.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.events.CourseSelectedEvent;
import ca.torvotix.common.events.CoursesClickEvent;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.feedview.internals.DeletedCoursesStore;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.feedview.model.CourseItem;
import ca.torvotix.feedview.model.DetailItem;
import ca.torvotix.feedview.model.NotificationItem;
import ca.torvotix.feedview.model.SectionItem;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Holders of the notification feed rows: notifications (10, pinned 16), date sections (12), course
 * headers (15) and their course rows (13). Taps go out on the default EventBus, where the feed
 * presenter picks them up. Any other type returns null.
 */
public class FeedViewHolderFactory implements ViewHolderFactory {
	private final LayoutInflater inflater;

	public FeedViewHolderFactory(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
		// Types 10 and 16 get the same holder. Callers must handle the null that any other type
		// returns.
		switch (viewType) {
			case 10:
			case 16:
				return new NotificationHolder(inflater.inflate(R.layout.feed_view_item, parent, false));
			case 12:
				return new SectionHolder(inflater.inflate(R.layout.feed_view_header, parent, false));
			case 13:
				return new CourseRowHolder(inflater.inflate(R.layout.feed_view_item, parent, false));
			case 15:
				return new CourseHeaderHolder(inflater.inflate(R.layout.feed_view_header, parent, false));
			default:
				return null;
		}
	}

	/** One notification: title, text, time and its action buttons; in select mode a check box. */
	static class NotificationHolder extends ListItemViewHolder<NotificationItem> {
		private final CheckBox check;
		private final TextView title;
		private final TextView description;
		private final TextView date;
		private final LinearLayout actions;

		NotificationHolder(View itemView) {
			super(itemView);
			check = itemView.findViewById(R.id.feed_item_check);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			date = itemView.findViewById(R.id.feed_item_date);
			actions = itemView.findViewById(R.id.feed_item_actions);
		}

		@Override
		public void bind(final NotificationItem row) {
			String label = row.notification.getTitle();
			// TextUtils.isEmpty is true for null as well as for "", so a notification without a
			// title shows the row label.
			title.setText(TextUtils.isEmpty(label) ? row.getLabel() : label);
			// Bold marks an unread notification.
			title.setTypeface(null, row.isRead() ? Typeface.NORMAL : Typeface.BOLD);
			description.setText(row.getDescription());
			long time = row.getTimestamp();
			// A timestamp of zero or less shows no date. Otherwise the text is relative to now,
			// such as "5 minutes ago".
			date.setText(time > 0 ? DateUtils.getRelativeTimeSpanString(time) : "");
			// NotificationItem.selected is the select mode of the list (see setExpanded).
			check.setVisibility(row.selected ? View.VISIBLE : View.GONE);
			// The checked state comes from the notification's flagged state, not from the holder.
			check.setChecked(row.notification.isFlagged());
			// A tap on the row or on the check box posts the same notification object. The check
			// box still flips itself on a tap, and the next bind sets it back from isFlagged.
			View.OnClickListener select = v -> EventBus.getDefault().post(row.notification);
			itemView.setOnClickListener(select);
			check.setOnClickListener(select);
			// Holders are reused, so the buttons are rebuilt on each bind. Without this clear,
			// buttons from earlier rows would pile up.
			actions.removeAllViews();
			for (final ActionEvent action : row.actions) {
				// The nested class is static and cannot reach the factory's inflater, so it gets
				// one from the item's context.
				TextView button = (TextView) inflater(itemView).inflate(R.layout.feed_view_action, actions, false);
				button.setText(action.action);
				button.setOnClickListener(v -> EventBus.getDefault().post(action));
				actions.addView(button);
			}
			// row.actions must not be null, since the loop above walks it. An empty list hides the
			// button strip.
			actions.setVisibility(row.actions.isEmpty() ? View.GONE : View.VISIBLE);
		}

		@Override
		public void releaseResources() {
			itemView.setOnClickListener(null);
			check.setOnClickListener(null);
			// Removing the buttons also drops the listeners that refer to their actions.
			actions.removeAllViews();
		}
	}

	/** A date section heading. */
	static class SectionHolder extends ListItemViewHolder<SectionItem> {
		private final TextView title;

		SectionHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			// A date heading never takes part in selection.
			itemView.findViewById(R.id.feed_item_check).setVisibility(View.GONE);
		}

		@Override
		public void bind(SectionItem row) {
			title.setText(row.label);
		}

		@Override
		public void releaseResources() {
		}
	}

	/**
	 * A course heading. In select mode (hidden set by the course builder) its check box marks the
	 * heading for deletion.
	 */
	static class CourseHeaderHolder extends ListItemViewHolder<CourseItem> {
		private final TextView title;
		private final CheckBox check;

		CourseHeaderHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			check = itemView.findViewById(R.id.feed_item_check);
		}

		@Override
		public void bind(final CourseItem row) {
			title.setText(row.label);
			itemView.setContentDescription(row.accessibilityLabel);
			// A colorRes of 0 means no color is set, and the text keeps the color the view already
			// has.
			if (row.colorRes != 0) {
				title.setTextColor(itemView.getResources().getColor(row.colorRes));
			}
			// Clearing the listener first keeps the setChecked call below from posting a
			// CourseSelectedEvent for state that only comes from the store.
			check.setOnCheckedChangeListener(null);
			check.setVisibility(row.hidden ? View.VISIBLE : View.GONE);
			// The check mark reflects whether DeletedCoursesStore already holds this heading.
			check.setChecked(DeletedCoursesStore.containsItem(row));
			// The event carries the heading and its new state, so the receiver can add the heading
			// to the deletion set or remove it.
			check.setOnCheckedChangeListener((button, checked) ->
					EventBus.getDefault().post(new CourseSelectedEvent(row, checked)));
		}

		@Override
		public void releaseResources() {
			check.setOnCheckedChangeListener(null);
		}
	}

	/** A course under its heading; a tap asks for the course. */
	static class CourseRowHolder extends ListItemViewHolder<DetailItem> {
		private final TextView title;
		private final TextView description;

		CourseRowHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			// A course row uses only the title and description of the shared item layout.
			itemView.findViewById(R.id.feed_item_check).setVisibility(View.GONE);
			itemView.findViewById(R.id.feed_item_date).setVisibility(View.GONE);
			itemView.findViewById(R.id.feed_item_actions).setVisibility(View.GONE);
		}

		@Override
		public void bind(final DetailItem row) {
			title.setText(row.entry.getSectionTitle());
			description.setText(row.entry.getName());
			// The event carries the course entry itself, not the row.
			itemView.setOnClickListener(v -> EventBus.getDefault().post(new CoursesClickEvent(row.entry)));
		}

		@Override
		public void releaseResources() {
			itemView.setOnClickListener(null);
		}
	}

	/**
	 * Each call builds its inflater from the view's own context.
	 */
	private static LayoutInflater inflater(View view) {
		return LayoutInflater.from(view.getContext());
	}
}
