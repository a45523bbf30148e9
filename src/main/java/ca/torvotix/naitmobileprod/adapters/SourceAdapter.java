/*
 * Holds the spinner's list of event sources and remembers the chosen one by its title rather than
 * its position. setSources replaces the whole list; a selection whose title is still present stays
 * highlighted after the reload. select(position) converts a position to a title, and getView
 * activates each row whose title matches.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.R;

import com.c.a.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The event sources of the tablet events screen's spinner, by title. The selected source is kept
 * by title, so it survives a reload of the list.
 */
public class SourceAdapter extends BaseAdapter {

	private final Context context;
	private final List<ConfigNode.Filter> sources = new ArrayList<ConfigNode.Filter>();
	/**
	 * Title of the chosen source; null or a title missing from the list activates no row.
	 */
	private String selectedSource;

	public SourceAdapter(Context context) {
		this.context = context;
	}

	public void setSources(List<ConfigNode.Filter> sources) {
		this.sources.clear();
		this.sources.addAll(sources);
		notifyDataSetChanged();
	}

	/**
	 * Returns null outside 0..size-1, e.g. the spinner's -1 for no selection.
	 */
	public ConfigNode.Filter getSource(int position) {
		return position >= 0 && position < sources.size() ? sources.get(position) : null;
	}

	public void setSelectedSource(String title) {
		selectedSource = title;
		notifyDataSetChanged();
	}

	/**
	 * An out-of-range position is ignored, leaving the previous selection.
	 */
	public void select(int position) {
		ConfigNode.Filter source = getSource(position);
		if (source != null) {
			setSelectedSource(source.getTitle());
		}
	}

	@Override
	public int getCount() {
		return sources.size();
	}

	@Override
	public Object getItem(int position) {
		return getSource(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: View.inflate(context, R.layout.widget_list_item_text_only, null));
		String title = sources.get(position).getTitle();
		view.setText(title);
		// Matching is by title, so two sources sharing a title would both appear activated.
		view.setActivated(title != null && title.equals(selectedSource));
		return view;
	}
}
