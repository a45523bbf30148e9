// Stand-in for the ViewHolder of com.zhy base-rvadapter (outside code, not served by any registry):
// a RecyclerView holder over one inflated row that finds its views by id. Only the members the app
// uses.
package com.zhy.adapter.recyclerview.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolder extends RecyclerView.ViewHolder {

	private final SparseArray<View> views = new SparseArray<>();

	public ViewHolder(View itemView) {
		super(itemView);
	}

	public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
		return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
	}

	/** The row's view of this id (found once, then remembered), or null. */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = itemView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}
}
