/*
 * Shows events in a tabbed pager with one page per filter category, plus a header button that
 * opens a filter dialog. Categories are loaded by a new FilterLoader on every onResume, and
 * onFilterLoaded then builds the pager and tabs again from the returned list. The chosen filter
 * index and the current page are kept in fields, so both are applied again after each reload. On
 * phones, unless refresh is disabled, the options menu offers a refresh item with id 100.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import ca.torvotix.AppState;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.agenda.FilterContract;
import ca.torvotix.agenda.FilterLoader;
import ca.torvotix.filter.FilterSelectionListener;
import ca.torvotix.filter.dialog.FilterDialog;
import ca.torvotix.filter.icons.FilterDrawables;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.EventsPagerAdapter;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.SlidingTabLayout;

import com.app.config.tracking.EventTracker;
import com.c.a.model.ConfigNode;

import java.util.List;

public class EventsActivity extends AbstractScreen implements DialogInterface.OnDismissListener, ViewPager.OnPageChangeListener, View.OnClickListener,
                                                                      AdapterView.OnItemSelectedListener,
                                                                      FilterSelectionListener, FilterContract.FilterListener {


    private EventsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Replaced by a new loader on each onResume.
     */
    private FilterLoader filterManager;
    public String bannerTitle;
    /**
     * Index into "event_filter_array"; reset to 0 in setupFilterButton and changed by the filter
     * dialog.
     */
    private int filterIndex;
    /**
     * Last page reported by onPageSelected; starts at 0.
     */
    private int currentPage;

    private void initFilterManager() {
        filterManager = new FilterLoader(this);
    }

    private void startFilterManager() {
        filterManager.load();
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.vpEvents);
        // Keeps up to four pages on each side of the current one alive instead of destroying them.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
    }

    private void setupTitle() {
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = bannerTitle == null ? getString(R.string.events) : bannerTitle;
        // An embedded screen gets a header with its title and no Home button.
        if (isEmbedded()) {
            setupHeader(bannerTitle, this);
        } else {
            setupHeader(bannerTitle, getString(R.string.home), this);
        }
        setHeaderButtonsVisible(false, false, false);
    }

    private void setupFilterButton() {
        int tintColor = Style.getActionbarOverflowColor(this);
        // A LightingColorFilter with no added color multiplies the icon by the tint.
        LightingColorFilter colorFilter = new LightingColorFilter(tintColor, 0);
        ImageView ivFilter = (ImageView) findViewById(R.id.header_filter_view_id);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_filter_all);
        drawable.setColorFilter(colorFilter);
        ivFilter.setImageDrawable(drawable);
        ivFilter.setOnClickListener(this);
        ivFilter.setVisibility(View.VISIBLE);
        filterIndex = 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onFilterSelected(int spinnerIndex, String spinnerValue) {
        filterIndex = spinnerIndex;
        setPagerFilter(filterIndex);
        // The header icon becomes the drawable for the chosen entry, and stays as it was when none
        // exists.
        Drawable drawable = FilterDrawables.getDrawable(this, "event_filter_array", filterIndex);
        if (drawable != null)
            setTintedIcon(R.id.header_filter_view_id, drawable);
    }

    @Override
    public void onFilterLoaded(List<ConfigNode.Filter> categories) {
        pagerAdapter = new EventsPagerAdapter(getSupportFragmentManager(), categories);
        viewPager.setAdapter(pagerAdapter);
        // Removing before adding stops repeated loads from registering this listener more than
        // once.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // currentPage is kept by onPageSelected(), so the page shown before a reload is reselected after it.
        viewPager.setCurrentItem(currentPage);
        setPagerFilter(filterIndex);

        final int tintColor = Style.getActionbarOverflowColor(this);
        tabLayout.setTextColor(tintColor);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setBackground(BackgroundLayout.createBackground(this));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return tintColor;
            }
        });
        tabLayout.setViewPager(viewPager);

        // Tabs show only with two or more categories, the pager with at least one, and the empty
        // view only with none; e.g. one category shows the pager without tabs.
        tabLayout.setVisibility(categories.size() > 1 ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(categories.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(android.R.id.empty).setVisibility(categories.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageSelected(int page) {
        currentPage = page;
    }

    public void setPagerFilter(int filter) {
        // Does nothing before the first load has created the adapter.
        if (pagerAdapter != null)
            pagerAdapter.selectItem(filter);
    }

    public void showFilterDialog(int currentFilter) {
        if (pagerAdapter != null) {
            FilterDialog filterDialog = FilterDialog.newInstance(this, "event_filter_array", currentFilter);
            filterDialog.setOnFilterSelectedListener(this);
            filterDialog.show();
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            case R.id.header_filter_view_id:
                if (pagerAdapter != null)
                    showFilterDialog(filterIndex);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = EventTracker.eventsEvent;
        this.setContentView(R.layout.activity_events);
        setupViewPager();
        setupTitle();
        setupFilterButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!AppState.refreshDisabled && !DeviceUtil.isTablet(this)) {
            MenuItem refreshItem = menu.add(0, 100, 0, R.string.refresh);
            refreshItem.setIcon(android.R.drawable.ic_popup_sync);
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Closes the screen when a dialog that reports to this activity is dismissed.
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Only selections from the filter spinner are passed to the pager, and only once it has an
        // adapter.
        if (view == null) return;
        if (view.getId() == R.id.spnFilter && pagerAdapter != null)
            pagerAdapter.selectItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        // Same conditions as onCreateOptionsMenu, so item 100 only triggers a reload where it was
        // added.
        if (!AppState.refreshDisabled && !DeviceUtil.isTablet(this) && menuItem.getItemId() == 100) {
            reloadContent();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh loader each time means the categories, and with them the pager, are rebuilt
        // whenever the screen comes back to the foreground.
        initFilterManager();
        startFilterManager();
    }
}
