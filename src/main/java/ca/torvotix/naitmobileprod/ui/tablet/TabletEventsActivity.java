/*
 * Shows an events list and an event details fragment side by side, with a header spinner for
 * choosing an event source and a header icon for choosing a filter. onCreate binds the views,
 * header and spinner. Each onResume clears the shared AppState caches unless the intent's refresh
 * extra is true, then builds a new FilterLoader and starts loading. onFilterLoaded fills the
 * spinner and, on the first load only, shows the first source in the list. Picking a spinner item
 * shows that source, and a choice in the filter dialog sets the list's filter index and retints
 * the header icon.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.agenda.FilterLoader;
import ca.torvotix.agenda.FilterContract.FilterListener;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.filter.FilterSelectionListener;
import ca.torvotix.filter.dialog.FilterDialog;
import ca.torvotix.filter.icons.FilterDrawables;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.SourceAdapter;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.naitmobileprod.ui.fragments.EventDetailsFragment;
import ca.torvotix.naitmobileprod.ui.fragments.EventsListFragment;
import ca.torvotix.services.IntentLauncher;

import com.app.config.tracking.EventTracker;
import com.c.a.model.ConfigNode;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabletEventsActivity extends AbstractScreen
        implements DialogInterface.OnDismissListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, FilterSelectionListener, FilterListener {

    /**
     * Given to the list fragment as its empty view, and also shown directly when a load returns no
     * sources.
     */
    private TextView emptyView;
    private Spinner sourceSpinner;
    private SourceAdapter sourceAdapter;
    /**
     * Title of the current source; onFilterLoaded compares it with bannerTitle to decide whether
     * the default selection still applies.
     */
    private String selectedSource;
    private EventsListFragment listFragment;
    private EventDetailsFragment detailsFragment;
    private FilterLoader loader;

    public String bannerTitle;

    /**
     * True until a non-empty load applies the default source; reloadEvents sets it back to true.
     */
    private boolean awaitingInitialLoad = true;

    /**
     * Index into "event_filter_array"; starts at 0 and is passed to FilterDialog as the
     * preselected entry.
     */
    private int filterIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        source = EventTracker.eventsEvent;

        AppState.pendingEventId = null;

        setContentView(R.layout.activity_tablet_events);

        // Order matters: bindViews reads bannerTitle from the intent, and setupActionBar then
        // replaces a null title with the default.
        bindViews();
        setupActionBar();
        setupSpinnerAndFilter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The refresh item with id 100 exists only when offline on a non-tablet device;
        // onMenuItemSelected checks the same three conditions before calling refresh.
        if (!AppState.online && !DeviceUtil.isTablet(this))
            menu.add(Menu.NONE, 100, Menu.NONE, R.string.refresh).
                    setIcon(android.R.drawable.ic_popup_sync);
        return true;
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.spnEventSource) {
            // The count check keeps getSource from being called on an empty adapter, for example
            // when the spinner reports a selection before the first load.
            if (listFragment != null && sourceAdapter != null && sourceAdapter.getCount() > 0) {
                ConfigNode.Filter source = sourceAdapter.getSource(position);
                if (source != null) {
                    sourceAdapter.select(position);
                    selectedSource = source.getTitle();

                    if (listFragment != null) {
                        listFragment.showSource(source);
                    }
                }
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (!AppState.online && !DeviceUtil.isTablet(this) && item.getItemId() == 100)
            refresh();
        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(PermissionResultEvent event) {
        // IntentLauncher is bound to this activity before the result is forwarded; the fragment
        // gets the request code and grant results with an empty permissions array.
        IntentLauncher.bindActivity(this);
        detailsFragment.onRequestPermissionsResult(event.requestCode, new String[0], event.grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, and the caches are cleared before a fresh loader is created and
        // starts loading.
        clearCachesIfNeeded();
        initLoader();
        reloadEvents();
    }

    private void initLoader() {
        loader = new FilterLoader(this);
    }

    private void reloadEvents() {
        // Reset before loading so the coming onFilterLoaded may apply the default source again.
        awaitingInitialLoad = true;
        loader.load();
    }

    private void bindViews() {

        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        emptyView = (TextView) findViewById(R.id.tvTabletEmpty);
        emptyView.setText(getString(R.string.no_events_msg));

        listFragment = (EventsListFragment) getSupportFragmentManager().
                findFragmentById(R.id.eventsListFragment);
        detailsFragment = (EventDetailsFragment) getSupportFragmentManager().
                findFragmentById(R.id.eventsDetailsFragment);
        // Assumes the layout always contains the list fragment; a missing fragment would throw
        // here.
        listFragment.setEmptyView(emptyView);
    }

    private void setupActionBar() {

        bannerTitle = bannerTitle == null ? getString(R.string.events) : bannerTitle;
        // Embedded screens get a header without the home label.
        if (isEmbedded()) {
            setupHeader(bannerTitle, this);
        } else {
            setupHeader(bannerTitle, getString(R.string.home), this);
        }

        setHeaderButtons(false, false, false);
    }

    private void setupSpinnerAndFilter() {

        sourceSpinner = (Spinner) findViewById(R.id.spnEventSource);
        sourceSpinner.setVisibility(View.VISIBLE);
        sourceSpinner.setOnItemSelectedListener(this);

        sourceAdapter = new SourceAdapter(this);
        sourceSpinner.setAdapter(sourceAdapter);

        View view = (ImageView) findViewById(R.id.header_refresh_view_id);
        view.setVisibility(View.GONE);

        final int overflowColor = Style.getActionbarOverflowColor(this);
        // With an add value of 0 the filter multiplies each colour channel by overflowColor, so a
        // white icon pixel becomes exactly overflowColor and a black one stays black.
        LightingColorFilter filter = new LightingColorFilter(overflowColor, 0);

        Drawable drawable;

        view = (ImageView) findViewById(R.id.header_filter_view_id);

        drawable = getResources().getDrawable(R.drawable.icon_filter_all);
        drawable.setColorFilter(filter);
        ((ImageView) view).setImageDrawable(drawable);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);

        this.filterIndex = 0;
    }

    private void clearCachesIfNeeded() {
        // A true refresh extra keeps the cached AppState data, while a missing or false extra
        // clears it on every resume.
        boolean shouldRefresh = getIntent().getBooleanExtra("com.dub.app.refresh", false);
        if (!shouldRefresh) {
            clearCaches();
        }
    }

    private void clearCaches() {

        AppState.cachedEvents.clear();
        AppState.cachedDetails.clear();
        AppState.cachedSources.clear();
        AppState.cachedFilters.clear();
        AppState.cachedLists.clear();
    }

    public void applyFilter(int filterIndex) {
        if (listFragment != null) {
            listFragment.setFilterIndex(filterIndex);
        }
    }

    @Override
    public void onFilterSelected(int index, String name) {
        this.filterIndex = index;
        // The index is applied to the list before the icon changes; if FilterDrawables returns
        // null, the previous icon stays.
        applyFilter(filterIndex);

        Drawable drawable = FilterDrawables.getFilterDrawable(this, "event_filter_array", this.filterIndex);
        if (drawable != null) {
            setTintedIcon(R.id.header_filter_view_id, drawable);
        }
    }

    @Override
    public void onFilterLoaded(List<ConfigNode.Filter> sources) {
        // A null or empty list shows the empty view and leaves the spinner and its adapter
        // unchanged.
        if (sources != null && sources.size() > 0) {
            sourceAdapter.setSources(sources);
            // With one source the spinner is hidden, since there is nothing to choose; with three
            // it stays visible.
            sourceSpinner.setVisibility(sources.size() > 1 ? View.VISIBLE : View.GONE);

            // The default is applied only on a load that follows reloadEvents, and only when
            // nothing was picked or the pick equals the banner title. If the user earlier picked
            // "Sports", selectedSource stays "Sports" and the list is not reset to the first
            // source.
            if (awaitingInitialLoad && (selectedSource == null || selectedSource.equals(bannerTitle))) {
                selectedSource = bannerTitle;
                sourceAdapter.setSelectedSource(selectedSource);
                if (listFragment != null) {
                    // The first source is shown while the adapter marks the banner title as
                    // selected.
                    listFragment.showSource(sources.get(0));
                }
                awaitingInitialLoad = false;
            }

        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void showFilterDialog(int filterindex) {
        if (sourceAdapter != null) {
            // filterindex preselects an entry, and this activity receives the choice through
            // onFilterSelected.
            FilterDialog dlg = FilterDialog.create(this, "event_filter_array", filterindex);
            dlg.setListener(this);
            dlg.show();
        }
    }

    public void reloadDetails() {
        if (detailsFragment != null)
            detailsFragment.reload();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;

            case R.id.header_filter_view_id:
                if (sourceAdapter != null) {
                    showFilterDialog(filterIndex);
                }
                break;
        }
    }

}
