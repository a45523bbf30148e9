package ca.torvotix.common.list;

/**
 * An empty row whose height is a dimension resource.
 */
public class SpaceItem extends ListRow {
	public final int heightResId;

	public SpaceItem(int heightResId) {
		this.heightResId = heightResId;
	}

	/**
	 * 7 selects TransparentViewHolder.
	 */
	@Override
	public int getViewType() {
		return 7;
	}
}
