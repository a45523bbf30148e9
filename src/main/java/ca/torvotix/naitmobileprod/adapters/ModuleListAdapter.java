package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.ui.HomeScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's modules as a list: icon, title and unread badge; a tap opens the module. On
 * a data change the list is refilled with the home screen's visible modules.
 */
public class ModuleListAdapter extends BaseAdapter {

	private final HomeScreen screen;
	private final List<CourseListItem> items;

	public ModuleListAdapter(HomeScreen screen, List<CourseListItem> items) {
		this.screen = screen;
		this.items = new ArrayList<CourseListItem>(items);
	}

	@Override
	public void notifyDataSetChanged() {
		items.clear();
		items.addAll(screen.getVisibleModules());
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CourseListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createModuleView(screen, getItem(position), LinearLayout.HORIZONTAL);
	}

	/**
	 * A module's icon (its loaded image, else its drawable), title and badge (BadgeCountManager's count for a
	 * module that shows one), side by side (HORIZONTAL) or stacked (VERTICAL); a tap opens the module on the home screen.
	 */
	public static View createModuleView(final HomeScreen screen, final CourseListItem item, int orientation) {
		Context context = screen;
		int padding = dp(context, 8);
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(orientation);
		view.setGravity(Gravity.CENTER);
		view.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(context);
		Bitmap image = item.imageUrl == null ? null : AppState.imageCache.get(item.imageUrl);
		if (image != null) {
			icon.setImageBitmap(image);
		} else if (item.iconId != 0) {
			icon.setImageResource(item.iconId);
		}
		int size = dp(context, 48);
		view.addView(icon, new LinearLayout.LayoutParams(size, size));

		TextView title = new TextView(context);
		title.setText(item.title);
		title.setTextColor(Style.getTextColor(context));
		title.setGravity(orientation == LinearLayout.VERTICAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
		title.setPadding(padding, 0, padding, 0);
		view.addView(title, orientation == LinearLayout.VERTICAL
				? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (item.showBadge) {
			// a module that shows a badge shows the count kept for it (by its track name), hidden at 0
			TextView badge = new TextView(context);
			badge.setBackgroundColor(Style.getBadgeBackgroundColor(context));
			badge.setPadding(padding / 2, 0, padding / 2, 0);
			ca.torvotix.common.BadgeCountManager.bindBadge(badge, item.trackName);
			view.addView(badge);
		} else if (item.badgeCount > 0) {
			TextView badge = new TextView(context);
			badge.setText(String.valueOf(item.badgeCount));
			badge.setTextColor(Style.getBadgeTextColor(context));
			badge.setBackgroundColor(Style.getBadgeBackgroundColor(context));
			badge.setPadding(padding / 2, 0, padding / 2, 0);
			view.addView(badge);
		}
		view.setContentDescription(item.title);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screen.openModuleByName(item.name);
			}
		});
		return view;
	}

	private static int dp(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
