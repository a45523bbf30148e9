package ca.torvotix.naitmobileprod.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.adapters.ModuleListAdapter;
import ca.torvotix.naitmobileprod.ui.HomeScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the home screen's module icons: the page's share of the home screen's module list,
 * 9 to a page in three columns, or 12 in four columns on tablets without a sponsor banner. The list
 * is the pager's own, refilled in place, so refresh redraws the page from it.
 */
public class HomeFragment extends Fragment {

	private final int page;
	private final HomeScreen screen;
	private final List<CourseListItem> modules;
	private GridLayout grid;

	/** Used by the framework when it restores a page; such a page stays empty. */
	public HomeFragment() {
		this(0, null, null);
	}

	public HomeFragment(int page, HomeScreen screen, ArrayList<CourseListItem> modules) {
		this.page = page;
		this.screen = screen;
		this.modules = modules;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		grid = new GridLayout(inflater.getContext());
		refresh();
		return grid;
	}

	public void refresh() {
		if (grid == null || screen == null || modules == null) {
			return;
		}
		grid.removeAllViews();
		boolean wide = screen.isTabletLayout() && !screen.hasSponsor();
		int perPage = wide ? 12 : 9;
		grid.setColumnCount(wide ? 4 : 3);
		int end = Math.min(modules.size(), (page + 1) * perPage);
		for (int i = page * perPage; i < end; i++) {
			View view = ModuleListAdapter.createModuleView(screen, modules.get(i), LinearLayout.VERTICAL);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams(
					GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
			params.width = 0;
			grid.addView(view, params);
		}
	}
}
