package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.naitmobileprod.R;

/**
 * The dashboard's news page: the items of the news feeds the host lists for it.
 */
public class DashboardNewsFragment extends DashboardFeedFragment {

	public static DashboardNewsFragment newInstance(String url, int pageLimit, String order, boolean refresh, boolean authenticated, int windowDays) {
		DashboardNewsFragment fragment = new DashboardNewsFragment();
		fragment.setArguments(arguments(url, pageLimit, order, refresh, authenticated, windowDays));
		return fragment;
	}

	@Override
	protected int getTitleId() {
		return R.string.news;
	}
}
