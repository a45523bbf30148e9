package ca.torvotix.common.model;

import java.util.List;

import ca.torvotix.common.list.ListRow;

/**
 * A section of a sectioned recycler list: its own header row followed by its rows while expanded.
 * children and rows are the same list.
 */
public class ListSection extends ListRow {
	public final List<? extends ListRow> children;
	public final List<? extends ListRow> rows;
	public boolean expanded = true;
	public boolean expandable = true;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean selected;
	/** More rows can be loaded for this section (paged lists). */
	public boolean hasMoreRecords;
	/** The header can fold the rows away; whether the header row and the dividers show. */
	public boolean collapsible = true;
	public boolean headerVisible = true;
	public boolean dividerVisible = true;
	/** Header row descriptors: the label shown, its accessibility label and hint, whether the
	 * header row is a section, can be selected or expanded, is hidden, and its colour and height. */
	public String label;
	public String accessibilityLabel;
	public String hint;
	public boolean isSection;
	public boolean isSelectable;
	public boolean isExpandable;
	public boolean hidden;
	public int colorRes;
	public int heightRes;

	public ListSection(List<? extends ListRow> rows) {
		this.children = rows;
		this.rows = rows;
	}

	/**
	 * 1 selects the group header holder (ModuleGroupViewHolder).
	 */
	@Override
	public int getViewType() {
		return 1;
	}
}
