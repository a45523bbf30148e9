package ca.torvotix.common.list;

/**
 * A static row with a title and a message under it.
 */
public class MessageItem extends ListRow {
	public final String message;

	public MessageItem(String title, String message) {
		this.title = title;
		this.message = message;
	}

	/**
	 * 18 selects StaticTextViewHolder.
	 */
	@Override
	public int getViewType() {
		return 18;
	}
}
