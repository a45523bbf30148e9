/*
 * Fills a RecyclerView with one equal-width button per module from a list it keeps as given. Badge
 * counts are written into each CourseListItem by refreshCounts, at construction and on
 * refreshBadges. selectItem and clearSelection set the highlighted module by key; both rebind
 * every row. Clicks go to the context when it is a View.OnClickListener, which finds the module
 * through the view's tag.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.BadgeCountManager;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.R;

import com.bumptech.glide.Glide;
import com.platform.core.util.StringUtils;

import java.util.List;

/**
 * The bottom bar of the feed layout: one button per top module, sharing the given width equally.
 * A button carries its CourseListItem as tag and reports clicks to the host (a
 * View.OnClickListener, id feed_item_id). The selected module (by key) is drawn highlighted;
 * badges show BadgeCountManager's count for modules with showBadge.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ItemHolder> {

	private final Context context;
	private final List<CourseListItem> items;
	private final int width;
	/**
	 * Key of the highlighted module; null highlights none.
	 */
	private String selectedKey;

	public FeedAdapter(Context context, List<CourseListItem> items, int width) {
		this.context = context;
		this.items = items;
		this.width = width;
		// Counts are filled before any bind, so the first rows already show badges.
		refreshCounts();
	}

	public void selectItem(String key) {
		selectedKey = key;
		notifyDataSetChanged();
	}

	public void clearSelection() {
		selectItem(null);
	}

	public void refreshBadges() {
		refreshCounts();
		notifyDataSetChanged();
	}

	/** Private modules count nothing until the user is logged in. */
	private void refreshCounts() {
		for (CourseListItem item : items) {
			// A module gets BadgeCountManager's count for its track only if it shows a badge and
			// is either public or the user is logged in; every other module gets 0, which hides
			// its badge.
			item.badgeCount = item.showBadge && (!item.isPrivate || CommonUtil.isLoggedIn())
					? BadgeCountManager.getBadgeCount(item.trackName) : 0;
		}
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.widget_feed_item, parent, false);
		// Width is split by integer division, e.g. 1000 across 3 items gives 333 each, dropping
		// the remainder; the empty-list case avoids dividing by zero.
		view.getLayoutParams().width = items.isEmpty() ? width : width / items.size();
		if (context instanceof View.OnClickListener) {
			view.setOnClickListener((View.OnClickListener) context);
		}
		return new ItemHolder(view);
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		CourseListItem item = items.get(position);
		// A module with a null key never matches, so clearSelection (null) leaves no row selected.
		boolean selected = item.key != null && item.key.equals(selectedKey);
		holder.itemView.setTag(item);
		holder.itemView.setSelected(selected);
		holder.itemView.setContentDescription(item.title);
		holder.title.setText(item.title);
		// One colour, highlight when selected, tints both the title and the icon below.
		int color = selected ? Style.getHighlightColor(context) : Style.getTextColor(context);
		holder.title.setTextColor(color);
		// A remote image, loaded with Glide, takes precedence over the bundled icon resource.
		if (!StringUtils.isEmpty(item.imageUrl)) {
			Glide.with(context).load(item.imageUrl).into(holder.icon);
		} else {
			holder.icon.setImageResource(item.iconId);
		}
		holder.icon.setColorFilter(color);
		// The text is set even when hidden, so a recycled holder never shows an old count.
		holder.badge.setVisibility(item.badgeCount > 0 ? View.VISIBLE : View.GONE);
		holder.badge.setText(String.valueOf(item.badgeCount));
		holder.badge.setTextColor(Style.getBadgeTextColor(context));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class ItemHolder extends RecyclerView.ViewHolder {

		final ImageView icon;
		final TextView title;
		final TextView badge;

		ItemHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.feed_item_icon_id);
			title = (TextView) view.findViewById(R.id.feed_item_title_id);
			badge = (TextView) view.findViewById(R.id.feed_item_badge_id);
		}
	}
}
