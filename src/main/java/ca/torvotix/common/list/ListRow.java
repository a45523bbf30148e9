package ca.torvotix.common.list;

/**
 * One row of a sectioned recycler list (see RowAdapter). The view type picks the holder; a row
 * names it by overriding getViewType or getItemType.
 */
public abstract class ListRow {
	public String title;

	public int getViewType() {
		return getItemType();
	}

	public int getItemType() {
		return 0;
	}
}
