package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.naitmobileprod.R;

/**
 * The dashboard's sports page: the items of the sports feeds the host lists for it.
 */
public class DashboardSportsFragment extends DashboardFeedFragment {

	public static DashboardSportsFragment newInstance(String url, int pageLimit, String order, boolean refresh, boolean authenticated, int windowDays) {
		DashboardSportsFragment fragment = new DashboardSportsFragment();
		fragment.setArguments(arguments(url, pageLimit, order, refresh, authenticated, windowDays));
		return fragment;
	}

	@Override
	protected int getTitleId() {
		return R.string.sports;
	}
}
