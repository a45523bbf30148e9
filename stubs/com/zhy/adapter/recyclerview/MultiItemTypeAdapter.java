// Stand-in for the MultiItemTypeAdapter of com.zhy base-rvadapter (outside code, not served by any
// registry): a RecyclerView adapter over a list whose rows are drawn by the first registered
// ItemViewDelegate that claims the item. Only the members the app uses.
package com.zhy.adapter.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

	protected Context mContext;
	protected List<T> mDatas;
	private final List<ItemViewDelegate<T>> delegates = new ArrayList<>();

	public MultiItemTypeAdapter(Context context, List<T> datas) {
		mContext = context;
		mDatas = datas;
	}

	/** The view type of a delegate is its index in registration order. */
	public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate) {
		delegates.add(delegate);
		return this;
	}

	@Override
	public int getItemViewType(int position) {
		T item = mDatas.get(position);
		for (int i = 0; i < delegates.size(); i++) {
			if (delegates.get(i).isForViewType(item, position)) {
				return i;
			}
		}
		throw new IllegalArgumentException("No ItemViewDelegate matches the item at position " + position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = mContext != null ? mContext : parent.getContext();
		return ViewHolder.createViewHolder(context, parent, delegates.get(viewType).getItemViewLayoutId());
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		delegates.get(holder.getItemViewType()).convert(holder, mDatas.get(position), position);
	}

	@Override
	public int getItemCount() {
		return mDatas == null ? 0 : mDatas.size();
	}
}
