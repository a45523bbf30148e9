package ca.torvotix.naitmobileprod.ui.fragments;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import ca.torvotix.Style;
import ca.torvotix.filter.FilterSelectionListener;
import ca.torvotix.naitmobileprod.adapters.BaseListAdapter;

/**
 * Base of the course tab lists (announcements, assignments, roster, discussions): the list
 * adapter, the filter choice, the header filter icon, and the calls the host screen makes. The
 * lists name the same step in different words; each name here hands on to the next, so a list
 * overrides whichever name it uses and the host may call any of them.
 */
public abstract class BaseReadUnreadFragment extends Fragment implements FilterSelectionListener {

	protected BaseListAdapter adapter;

	/** Starts loading a section's items from the courses service (host call). */
	public void load(String baseUrl, String sectionId, boolean forceUpdate, boolean isPrivate) {
		setSource(baseUrl, sectionId, forceUpdate, isPrivate);
	}

	public void setSource(String baseUrl, String sectionId, boolean forceUpdate, boolean isPrivate) {
	}

	/** Opens the filter dialog on the given choice (host call, from the header filter button). */
	public void showFilterDialog(int filterIndex) {
	}

	/** The host picked a filter: the list shows that filter's items. */
	public void setSelectedFilter(int filterIndex) {
		onTabSelected(filterIndex);
	}

	public void onTabSelected(int filterIndex) {
		applyFilter(filterIndex);
	}

	public void applyFilter(int filterIndex) {
		onFilterChanged(filterIndex);
	}

	public void onFilterChanged(int filterIndex) {
		onFilterSelected(filterIndex);
	}

	public void onFilterSelected(int filterIndex) {
	}

	/** The filter dialog's pick. */
	@Override
	public void onFilterSelected(int index, String title) {
		onFilterSelectedWithName(index, title);
	}

	public void onFilterSelectedWithName(int index, String title) {
	}

	/** Tells the host which of its tabs and buttons the loaded items allow. */
	public void updateHostState() {
		updateTabs();
	}

	public void updateTabs() {
		checkConnection();
	}

	public void checkConnection() {
	}

	/** The tracking event of the list, which also names the category its items are marked read under. */
	public String getTrackingEvent() {
		return getEventName();
	}

	public String getEventName() {
		return getScreenTitle();
	}

	public String getScreenTitle() {
		return null;
	}

	/** Before a pull-to-refresh reload: the rows are drawn again, so their read state is read afresh. */
	protected void prepareRefresh() {
		resetState();
	}

	protected void resetState() {
		resetReadState();
	}

	protected void resetReadState() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Shows the filter's icon in the host's header, tinted like the other header icons. */
	protected void setHeaderDrawable(int viewId, Drawable drawable) {
		setHeaderIcon(viewId, drawable);
	}

	protected void setHeaderIcon(int viewId, Drawable drawable) {
		if (getActivity() == null) {
			return;
		}
		ImageView view = (ImageView) getActivity().findViewById(viewId);
		if (view != null) {
			if (Style.hasIconTint()) {
				drawable.mutate().setColorFilter(Style.getIconTintColor(getActivity()), android.graphics.PorterDuff.Mode.SRC_IN);
			}
			view.setImageDrawable(drawable);
		}
	}
}
