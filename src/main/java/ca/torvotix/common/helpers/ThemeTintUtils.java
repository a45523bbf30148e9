/*
 * Applies the app's theme color to widgets. getThemeColor picks the primary color from Style when
 * a custom style is active, and the default indicator color otherwise. Most of the "WithTheme"
 * methods tint only under a custom style and leave the widget alone otherwise, but
 * tintEditTextWithTheme and tintSwitchWithTheme always apply. The other methods tint with a color
 * the caller gives, style count badges, and convert dp to pixels.
 */
package ca.torvotix.common.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;

public class ThemeTintUtils {
	public static int getThemeColor(Context context) {
		if (Style.isCustomStyle()) {
			return Style.getPrimaryColor(context);
		} else {
			return ContextCompat.getColor(context, R.color.defaultIndicatorColor);
		}
	}

	public static void tintFabWithTheme(FloatingActionButton fab) {
		if (Style.isCustomStyle()) {
			int color = getThemeColor(fab.getContext());
			tintFab(fab, color);
		}
	}

	public static void tintFab(FloatingActionButton fab, int color) {
		// Replaces the whole background tint list, so every state shows the same color.
		fab.setBackgroundTintList(ColorStateList.valueOf(color));
	}

	public static void tintRadioButton(AppCompatRadioButton radioButton, int selectedColor,
	                                   int deSelectedColor) {
		// Colors pair with state sets by index, so unchecked gets deSelectedColor and checked gets
		// selectedColor.
		int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, // unchecked
				new int[]{android.R.attr.state_checked}  // checked
		};

		int[] colors = new int[]{deSelectedColor, selectedColor};
		ColorStateList colorStateList = new ColorStateList(states, colors);
		CompoundButtonCompat.setButtonTintList(radioButton, colorStateList);
	}

	public static void tintSwitchWithTheme(SwitchCompat switchFilter) {
		// Without a custom style, the switch uses the module management header color instead of
		// the default indicator color that getThemeColor returns.
		int color = 0;
		if (Style.isCustomStyle()) {
			color = Style.getPrimaryColor(switchFilter.getContext());
		} else {
			color = ContextCompat.getColor(switchFilter.getContext(),
				R.color.module_management_fragment_header_color);
		}
		// 77 of 255 is about 30% opacity. For example, the primary color 0xFF2196F3 becomes
		// 0x4D2196F3 for the checked track.
		final int alpha = 77; // 30%
		final int colorWithAlpha =
			Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		final int trackColor = ContextCompat.getColor(switchFilter.getContext(),
			R.color.module_management_group_header_color);
		final int thumbColor = ContextCompat.getColor(switchFilter.getContext(), R.color.white);
		final int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
		// Unchecked shows a white thumb on the group header color track. Checked shows a thumb in
		// the full theme color on the 30% track.
		final int[] thumbColors = {thumbColor, color};
		final int[] trackColors = {trackColor, colorWithAlpha};
		// wrap lets a tint list be set on older platform versions. The wrapped drawables are then
		// set back on the switch so that it draws them.
		Drawable thumbDrawable = DrawableCompat.wrap(switchFilter.getThumbDrawable());
		DrawableCompat.setTintList(thumbDrawable, new ColorStateList(states, thumbColors));
		switchFilter.setThumbDrawable(thumbDrawable);
		Drawable trackDrawable = DrawableCompat.wrap(switchFilter.getTrackDrawable());
		DrawableCompat.setTintList(trackDrawable, new ColorStateList(states, trackColors));
		switchFilter.setTrackDrawable(trackDrawable);
	}

	public static void tintButtonWithTheme(Button button) {
		if (Style.isCustomStyle()) {
			int color = getThemeColor(button.getContext());
			tintButton(button, color);
		}
	}

	public static void tintButton(Button button, int color) {
		// A button without a background is left unchanged.
		if (button.getBackground() != null) {
			Drawable currentDrawable = button.getBackground();
			// SRC_IN keeps the drawable's shape and alpha but replaces its color, so a rounded
			// background stays rounded.
			currentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			ViewCompat.setBackground(button, currentDrawable);
		}
	}

	public static void tintCheckBoxWithTheme(CheckBox checkBox) {
		if (Style.isCustomStyle()) {
			int color = getThemeColor(checkBox.getContext());
			CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
		}
	}

	public static void tintEditTextWithTheme(EditText editText) {
		// Unlike the other theme helpers, this applies even without a custom style, falling back
		// to the default indicator color.
		setTextTint(editText, getThemeColor(editText.getContext()));
	}

	public static void tintImageWithTheme(ImageView image) {
		if (Style.isCustomStyle()) {
			int color = getThemeColor(image.getContext());
			PorterDuffColorFilter filter =
				new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			image.setColorFilter(filter);
		}
	}

	public static void tintImage(ImageView image, int color) {
		// The int overload of setColorFilter also uses SRC_ATOP, so this matches
		// tintImageWithTheme for a chosen color.
		image.setColorFilter(color);
	}

	public static void tintTextWithTheme(TextView textView) {
		if (Style.isCustomStyle()) {
			int color = getThemeColor(textView.getContext());
			textView.setTextColor(ColorStateList.valueOf(color));
		}
	}

	public static void setTextTint(TextView textView, int color) {
		// Unlike most helpers here, this accepts a null view and does nothing with it.
		if (textView == null) {
			return;
		}
		textView.setTextColor(ColorStateList.valueOf(color));
	}

	public static void setTextBackground(TextView textView, final Drawable countShape) {
		if (countShape == null) {
			return;
		}

		// The badge shape takes Style's background color. A shadow with radius 0.1 and no offset
		// gives the text a faint outline in the shadow color.
		countShape.setColorFilter(Style.getBackgroundColor(textView.getContext()), PorterDuff.Mode.SRC_IN);
		ViewCompat.setBackground(textView, countShape);
		textView.setShadowLayer(0.1f, 0, 0, Style.getShadowColor(textView.getContext()));
	}

	public static void setCountBackground(TextView textView) {
		final Drawable countShape =
			ContextCompat.getDrawable(textView.getContext(), R.drawable.count_shape);
		setTextBackground(textView, countShape);
	}

	public static void setFabIcon(FloatingActionButton fab, int color, Drawable drawable) {
		// A multiplier of color and no added value turns white pixels into the color and keeps
		// black pixels black. This changes the drawable that was passed in.
		drawable.setColorFilter(new LightingColorFilter(color, 0));
		fab.setImageDrawable(drawable);
	}

	public static int dpToPx(Context context, int dp) {
		// For example, 16 dp at density 2.0 gives 32 px. The cast drops fractions, so 1 dp at
		// density 1.5 gives 1.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
			context.getResources().getDisplayMetrics());

		return px;
	}

	public static void tintOverflowIcon(ImageView icon) {
		if (icon == null) {
			return;
		}
		// The overflow color comes from Style and is applied with SRC_ATOP, like the image tint.
		final PorterDuffColorFilter filter =
			new PorterDuffColorFilter(Style.getActionbarOverflowColor(icon.getContext()),
				PorterDuff.Mode.SRC_ATOP);
		icon.setColorFilter(filter);
	}

}
