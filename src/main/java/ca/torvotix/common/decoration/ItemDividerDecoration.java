/*
 * Builds a RecyclerView decoration whose settings are fixed when build() runs. The Builder gathers
 * the drawable resource, inset resource, sides and filter, and the private constructor resolves
 * them into a drawable and pixel insets. For each row, getItemOffsets reserves room below it and
 * onDraw paints the divider in that room. Both consult isShown, so a row gets space exactly when
 * it gets a divider.
 */
package ca.torvotix.common.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ca.torvotix.common.decorations.ItemDividerFilter;

/**
 * Draws a divider below each row of a vertical list, optionally inset on the left and right, and
 * only below the rows its filter accepts.
 */
public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
	private final Drawable divider;
	private final int insetLeft;
	private final int insetRight;
	private final ItemDividerFilter filter;

	private ItemDividerDecoration(Builder builder) {
		Drawable drawable = null;
		// A nonzero drawable resource wins; otherwise the theme's listDivider is used, and with no
		// such attribute the drawable stays null, which turns off both offsets and drawing.
		if (builder.drawableResId != 0) {
			drawable = ContextCompat.getDrawable(builder.context, builder.drawableResId);
		} else {
			TypedArray a = builder.context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
			drawable = a.getDrawable(0);
			a.recycle();
		}
		this.divider = drawable;
		// One dimension serves both sides, and each side takes it only if switched on; e.g. 16 px
		// with only the left side on gives insetLeft 16 and insetRight 0.
		int inset = builder.insetResId != 0
				? builder.context.getResources().getDimensionPixelSize(builder.insetResId) : 0;
		this.insetLeft = builder.insetLeft ? inset : 0;
		this.insetRight = builder.insetRight ? inset : 0;
		this.filter = builder.filter;
	}

	private boolean isShown(View child, RecyclerView parent) {
		int position = parent.getChildAdapterPosition(child);
		// Rows with no adapter position, as during removal, get neither space nor divider.
		if (position == RecyclerView.NO_POSITION) return false;
		return filter == null || filter.isDividerShown(child, position);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (divider != null && isShown(view, parent)) {
			// Only the bottom grows, by the drawable's own height, leaving the room onDraw paints
			// into.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.setEmpty();
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) return;
		int left = parent.getPaddingLeft() + insetLeft;
		int right = parent.getWidth() - parent.getPaddingRight() - insetRight;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (!isShown(child, parent)) continue;
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Starts below the row's bottom margin and follows its translation while it animates;
			// e.g. bottom 200, margin 8 and translationY 2.4 give top 210.
			int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
			divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
			divider.draw(canvas);
		}
	}

	public static class Builder {
		private final Context context;
		private int drawableResId;
		private int insetResId;
		private boolean insetLeft;
		private boolean insetRight;
		private ItemDividerFilter filter;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setDrawable(int drawableResId) {
			this.drawableResId = drawableResId;
			return this;
		}

		public Builder setDividerDrawable(int drawableResId) {
			return setDrawable(drawableResId);
		}

		/**
		 * @param insetResId dimension resource used for the left and right insets that are turned on
		 */
		public Builder setInset(int insetResId) {
			this.insetResId = insetResId;
			return this;
		}

		public Builder setInsetLeft(boolean insetLeft) {
			this.insetLeft = insetLeft;
			return this;
		}

		public Builder setInsetRight(boolean insetRight) {
			this.insetRight = insetRight;
			return this;
		}

		public Builder setFilter(ItemDividerFilter filter) {
			this.filter = filter;
			return this;
		}

		public ItemDividerDecoration build() {
			return new ItemDividerDecoration(this);
		}
	}
}
