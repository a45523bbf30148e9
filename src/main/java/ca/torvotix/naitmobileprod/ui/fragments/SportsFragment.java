/*
 * Builds a tabbed pager of sports feeds from the sports configuration node, with one tab for each
 * configured item that is visible, enabled and allowed for the current sign-in state. onCreate
 * reads the reload flag and builds a thumbnail image loader with its own cache, and onCreateView
 * inflates the layout and keeps the pager. onActivityCreated then calls setupTabs, which needs
 * both the pager and the fragment's view to exist. Child pages use the two host interfaces to load
 * thumbnails through the shared loader and to park background tasks by tab title. Pausing and
 * resuming the fragment pauses and resumes loader work, and destroying it closes the cache.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.AppState;
import ca.torvotix.common.helpers.TabVisibilityStore;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageLoader;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.SlidingTabLayout;

import com.c.a.model.ConfigNode;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class SportsFragment extends Fragment implements SportsChildFragment.ImageHost, SportsChildFragment.CallbackRegistry {
    private ViewPager viewPager = null;
    private ImageLoader imageLoader;

    /**
     * Tasks are kept by tab title. Weak references let a task be collected even if it is never
     * unregistered, so a reference returned by getCallback may already point to nothing.
     * Registering again under the same title replaces the earlier entry, and Hashtable throws
     * NullPointerException on a null title.
     */
    private Hashtable<String, WeakReference<BaseTask>> callbacks = new Hashtable<String, WeakReference<BaseTask>>();
    private boolean reload = false;
    /**
     * Default day window handed to every child page; setupTabs replaces it when the config has an
     * rssWindowDays attribute.
     */
    private int rssWindowDays = 365;

    /**
     * The flag goes into the arguments bundle so that it survives re-creation of the fragment;
     * onCreate reads it back with false as the default.
     */
    public static SportsFragment newInstance(boolean forceReload) {
        SportsFragment f = new SportsFragment();

        Bundle args = new Bundle();
        args.putBoolean("reload", forceReload);

        f.setArguments(args);
        return f;
    }

    private void setupTabs() {
        ArrayList<ConfigNode> visibleItems = new ArrayList<>();

        // determine if private items should be shown
        boolean isAuthenticated = CommonUtil.isAuthenticated();

        ConfigNode node = AppState2.SportsHolder.getConfig();
        String sortType = node.getAttribute("sortType");
        // A missing or empty sortType falls back to "descending".
        sortType = (StringUtils.isEmpty(sortType) ? "descending" : sortType);

        String windowDaysString = node.getAttribute("rssWindowDays");
        // Only null is checked, so an empty or non-numeric attribute makes parseInt throw
        // NumberFormatException.
        if (windowDaysString != null) {
            rssWindowDays = Integer.parseInt(windowDaysString);
        }

        ConfigNode[] items = node.getChildren("Items");
        items = (items == null ? new ConfigNode[0] : items);
        // The flag counts every configured item before any filtering, so six configured items with
        // only two visible still turn the filter on.
        boolean showFilter = (items.length > 4);

        Module module = AppState.modules.get(EventTracker.sportsListEvent);
        for (ConfigNode item : items) {
            boolean visible = TabVisibilityStore.isVisible(EventTracker.sportsListEvent, item.getAttribute("title"));

            // An item becomes a tab only when the stored tab visibility allows it, its visible
            // attribute is exactly "true" and the sports module is enabled. A private item also
            // needs an authenticated user.
            if (visible && "true".equals(item.getAttribute("visible")) && module.isEnabled()) {
                if (!"true".equals(item.getAttribute("private")) || isAuthenticated) {
                    visibleItems.add(item);
                }
            }
        }

        SportsPagerAdapter adapter = new SportsPagerAdapter(getChildFragmentManager(), getActivity(), visibleItems, sortType, showFilter);
        viewPager.setAdapter(adapter);

        final int actionbarColor = Style.getActionbarOverflowColor(getActivity());

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
        slidingTabLayout.setTextColor(actionbarColor);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setBackgroundDrawable(BackgroundLayout.createBackgroundDrawable(getActivity()));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return actionbarColor;
            }
        });

        slidingTabLayout.setViewPager(viewPager);

        // With one tab the strip is hidden but its page still shows. With none, the empty text is
        // shown instead and setup ends early.
        if (visibleItems.size() < 2) {
            slidingTabLayout.setVisibility(View.GONE);

            // display a message if no tabs are shown
            if (visibleItems.isEmpty()) {
                TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
                emptyView.setText(getActivity().getString(R.string.msg_no_sports));
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            slidingTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null when nothing is registered under the title.
     */
    @Override
    public WeakReference<BaseTask> getCallback(String tabTitle) {
        return callbacks.get(tabTitle);
    }

    @Override
    public void loadThumbnail(String imageUrl, ImageView imageView) {
        imageLoader.loadImage(imageUrl, imageView);
    }

    @Override
    public void registerCallback(String tabTitle, BaseTask task) {
        callbacks.put(tabTitle, new WeakReference<>(task));
    }

    @Override
    public void unregisterCallback(String tabTitle) {
        callbacks.remove(tabTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reload = getArguments().getBoolean("reload", false);

        // Thumbnails get a "thumbs" cache whose memory part is sized at 0.25 through
        // setMemCacheSizePercent.
        ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
        cacheConfig.setMemCacheSizePercent(getActivity(), 0.25f);

        // The loader shows the sports placeholder icon while an image loads, and fade-in is turned
        // off.
        imageLoader = new ImageLoader(getActivity(), 100, 80);
        imageLoader.setLoadingImage(R.drawable.icon_sports_item);
        imageLoader.setImageFadeIn(false);
        imageLoader.addImageCache(getActivity(), cacheConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout parameters on its root are not
        // applied against a container.
        View v = inflater.inflate(R.layout.fragment_parent_news, null);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        return v;
    }

    @Override
    public void onDestroy() {
        if (imageLoader != null) {
            imageLoader.closeCache();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (imageLoader != null) {
            imageLoader.setPauseWork(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (imageLoader != null) {
            imageLoader.setPauseWork(false);
        }
    }

    /**
     * Serves one child page per visible config item, in the order setupTabs collected them. Tab
     * titles come from each item's title attribute.
     */
    private class SportsPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<ConfigNode> items = new ArrayList<>();
        private String sortType = null;
        private boolean filterFlag = false;

        SportsPagerAdapter(FragmentManager fm, Context context, ArrayList<ConfigNode> items, String sortType, boolean filterFlag) {
            super(fm);
            this.items = items;
            this.sortType = sortType;
            this.filterFlag = filterFlag;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // Creates a new Fragment View for each Section
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the child fragment manager has no page for
            // the position yet, so each page gets the reload flag and day window that hold when it
            // is first built.
            return SportsChildFragment.newInstance(items.get(position), this.sortType, this.filterFlag, reload, rssWindowDays);
        }

        // Returns the Section Name
        @Override
        public CharSequence getPageTitle(int position) {
            ConfigNode item = items.get(position);
            return item.getAttribute("title");
        }
    }
}
