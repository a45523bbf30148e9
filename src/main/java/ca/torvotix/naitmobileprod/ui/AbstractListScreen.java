package ca.torvotix.naitmobileprod.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.ListPopupMenu;

/**
 * A screen built around one list (the view with id android.R.id.list in its layout), with the
 * header helpers the registration screens share.
 */
public abstract class AbstractListScreen extends AbstractScreen {

    protected ListPopupMenu popupMenu;
    private ListView listView;

    public ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Shows the layout's empty view (android.R.id.empty) while the list has no rows.
     */
    protected void setupList() {
        View empty = findViewById(android.R.id.empty);
        if (empty != null) {
            getListView().setEmptyView(empty);
        }
    }

    public boolean isPhone() {
        return !DeviceUtil.isTablet(this);
    }

    /** A module opened as private while no user is logged in: its user's data is not at hand. */
    public boolean isPrivateMode() {
        return getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false) && !CommonUtil.isLoggedIn();
    }

    protected void setTitleAndSubtitle(String title, String subtitle, View.OnClickListener listener) {
        setupHeader(title, subtitle, listener);
    }

    protected void setHeader(String title, String subtitle, View.OnClickListener listener) {
        setupHeader(title, subtitle, listener);
    }

    /**
     * The header of a screen opened from the side bar: the title without the back icon.
     */
    protected void setBannerTitle(String title, View.OnClickListener listener) {
        setupHeader(title, "", listener);
        ImageView back = (ImageView) findViewById(R.id.header_icon_view_id);
        if (back != null) {
            back.setVisibility(View.GONE);
        }
    }

    protected void enableHeaderViews(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
        setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
    }

    public void showProgress(boolean visible) {
        setProgressVisible(visible);
    }

    public boolean isBusy() {
        return isLoading();
    }

    /** The registration institution, read once from the cache. */
    protected String getInstitutionSetup() {
        return EnrollmentScreen.getInstitution();
    }
}
