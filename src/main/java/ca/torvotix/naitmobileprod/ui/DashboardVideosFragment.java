package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.naitmobileprod.R;

/**
 * The dashboard's videos page: the items of the videos feeds the host lists for it.
 */
public class DashboardVideosFragment extends DashboardFeedFragment {

	public static DashboardVideosFragment newInstance(String url, int pageLimit, String order, boolean refresh, boolean authenticated, int windowDays) {
		DashboardVideosFragment fragment = new DashboardVideosFragment();
		fragment.setArguments(arguments(url, pageLimit, order, refresh, authenticated, windowDays));
		return fragment;
	}

	@Override
	protected int getTitleId() {
		return R.string.videos;
	}
}
