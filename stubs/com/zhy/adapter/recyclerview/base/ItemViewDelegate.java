// Stand-in for the ItemViewDelegate of com.zhy base-rvadapter (outside code, not served by any
// registry): one row type of a MultiItemTypeAdapter. Only the members the app uses.
package com.zhy.adapter.recyclerview.base;

public interface ItemViewDelegate<T> {

	int getItemViewLayoutId();

	boolean isForViewType(T item, int position);

	void convert(ViewHolder holder, T item, int position);
}
