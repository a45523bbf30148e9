package ca.torvotix.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import ca.torvotix.Style;

/**
 * The campus-styled backgrounds: the bar behind tab strips and panels (header colour), the
 * pressed highlight of footer icons, and the rounded buttons of segmented controls.
 */
public final class BackgroundLayout {

	private BackgroundLayout() {
	}

	/** The header-coloured bar behind a tab strip or a styled panel. */
	public static Drawable createBackground(Context context) {
		return new ColorDrawable(Style.getHeaderColor(context));
	}

	/**
	 * A header-coloured panel with rounded corners (radius in dp) and, when strokeWidth is above
	 * 0, a divider-coloured border of that many dp.
	 */
	public static Drawable createBackground(Context context, int strokeWidth, int cornerRadius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Style.getHeaderColor(context));
		drawable.setCornerRadius(dp(context, cornerRadius));
		if (strokeWidth > 0) {
			drawable.setStroke((int) dp(context, strokeWidth), Style.getDividerColor(context));
		}
		return drawable;
	}

	public static Drawable getTabBackground(Context context) {
		return createBackground(context);
	}

	public static Drawable createBackgroundDrawable(Context context) {
		return createBackground(context);
	}

	/** For icon buttons on a transparent bar: clear, with the highlight colour while pressed. */
	public static Drawable getBackground(Context context) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Style.getHighlightColor(context)));
		states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		return states;
	}

	static float dp(Context context, float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	/** A button filled with the campus button colour, in banner text colour. */
	public static class CustomButton extends Button {

		public CustomButton(Context context) {
			this(context, null);
		}

		public CustomButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			GradientDrawable fill = new GradientDrawable();
			fill.setColor(Style.getButtonTintColor(context));
			fill.setCornerRadius(dp(context, 5));
			setBackground(fill);
			setTextColor(Style.getTextBannerColor(context));
		}

		/**
		 * One segment of a segmented control: the radii hold x and y of each corner in dp
		 * (top-left, top-right, bottom-right, bottom-left), the border is strokeTenths tenths of a
		 * dp in the theme colour, and the selected or pressed segment is filled with it.
		 */
		public static Drawable createBackground(Context context, float[] radii, int strokeTenths) {
			int color = Style.getThemeColor(context);
			float[] pixels = new float[radii.length];
			for (int i = 0; i < radii.length; i++) {
				pixels[i] = dp(context, radii[i]);
			}
			int stroke = Math.max(1, (int) dp(context, strokeTenths / 10f));
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_selected}, segment(pixels, color, color, stroke));
			states.addState(new int[] {android.R.attr.state_pressed}, segment(pixels, color, color, stroke));
			states.addState(new int[0], segment(pixels, Color.TRANSPARENT, color, stroke));
			return states;
		}

		public static Drawable createRoundedBackground(Context context, float[] radii, int strokeTenths) {
			return createBackground(context, radii, strokeTenths);
		}

		private static Drawable segment(float[] radii, int fill, int border, int stroke) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadii(radii);
			drawable.setColor(fill);
			drawable.setStroke(stroke, border);
			return drawable;
		}
	}
}
