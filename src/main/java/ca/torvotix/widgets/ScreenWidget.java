package ca.torvotix.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;

/**
 * A popup list of text rows shown under a header button. Every row has the id
 * popup_list_item_id and its label as tag; a click goes to the listener (by default the screen
 * itself), which tells the rows apart by tag and dismisses the popup.
 */
public class ScreenWidget extends PopupWindow {

	private final Context context;
	private final View.OnClickListener listener;
	protected final LinearLayout rows;

	protected ScreenWidget(Context context, View.OnClickListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		setContentView(rows);
		super.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Style.getBackgroundColor(context)));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	protected ScreenWidget(Context context) {
		this(context, context instanceof View.OnClickListener ? (View.OnClickListener) context : null);
	}

	public void setItems(String[] items) {
		rows.removeAllViews();
		int padding = dp(12);
		for (String item : items) {
			if (item == null) {
				continue;
			}
			TextView row = new TextView(context);
			row.setId(R.id.popup_list_item_id);
			row.setTag(item);
			row.setText(item);
			row.setTextColor(Style.getTextColor(context));
			row.setPadding(padding * 2, padding, padding * 2, padding);
			row.setOnClickListener(listener);
			rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/** Widths are given in dp; negative values are the layout constants. */
	@Override
	public void setWidth(int width) {
		super.setWidth(width < 0 ? width : dp(width));
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	public void showAt(View anchor) {
		show(anchor);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
