/*
 * Binds a list section's header row and folds its rows in or out on tap. bind stores the section
 * and sets the title, enabled, selected and arrow state. A tap flips expanded, copies it to
 * visible, turns the arrow and hands the section to the Bindable that onBound supplied, so the
 * adapter can redraw the rows.
 */
package ca.torvotix.common.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.Bindable;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.naitmobileprod.R;

/**
 * Header row of a list section. Tapping an expandable header shows or hides its rows through the
 * adapter's Bindable.
 */
public class ModuleGroupViewHolder extends ListItemViewHolder<ListSection> implements Bindable.Binder {
	private final TextView titleView;
	private final ImageView arrowView;
	private Bindable bindable;
	private ListSection section;

	public ModuleGroupViewHolder(View itemView) {
		super(itemView);
		titleView = itemView.findViewById(R.id.title);
		arrowView = itemView.findViewById(R.id.arrow);
	}

	@Override
	public void onBound(Bindable bindable) {
		this.bindable = bindable;
	}

	@Override
	public void bind(ListSection row) {
		// Stored before updateArrow, which reads the section.
		section = row;
		titleView.setText(row.title);
		itemView.setEnabled(row.enabled);
		itemView.setSelected(row.selected);
		updateArrow();
		if (row.expandable) {
			itemView.setOnClickListener(v -> toggle());
		} else {
			// setOnClickListener makes a view clickable again even for null, so clickability is
			// dropped after it.
			itemView.setOnClickListener(null);
			itemView.setClickable(false);
		}
	}

	private void toggle() {
		// A released holder (section null) or a disabled section ignores taps.
		if (section == null || !section.enabled) return;
		section.expanded = !section.expanded;
		section.visible = section.expanded;
		updateArrow();
		if (bindable != null) {
			bindable.bind(section);
		}
	}

	private void updateArrow() {
		if (arrowView == null) return;
		arrowView.setVisibility(section.expandable ? View.VISIBLE : View.GONE);
		// 180 degrees while expanded, 0 while folded.
		arrowView.setRotation(section.expanded ? 180f : 0f);
	}

	@Override
	public void releaseResources() {
		itemView.setOnClickListener(null);
		section = null;
	}
}
