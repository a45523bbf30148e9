package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.naitmobileprod.R;

/**
 * The dashboard's events page: the items of the events feeds the host lists for it.
 */
public class DashboardEventsFragment extends DashboardFeedFragment {

	public static DashboardEventsFragment newInstance(String url, int pageLimit, String order, boolean refresh, boolean authenticated, int windowDays) {
		DashboardEventsFragment fragment = new DashboardEventsFragment();
		fragment.setArguments(arguments(url, pageLimit, order, refresh, authenticated, windowDays));
		return fragment;
	}

	@Override
	protected int getTitleId() {
		return R.string.events;
	}
}
