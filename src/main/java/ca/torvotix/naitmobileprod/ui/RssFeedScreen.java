/*
 * The activity adds one FeedTabsFragment on first creation only. That fragment reads the config
 * node from its activity through getFeedConfig, picks the tabs, and builds a ViewPager whose
 * RssFeedChildFragment pages share one sort order, day window, details setting, reload flag and
 * row icon. It also serves those children a shared thumbnail ImageLoader, paused while the
 * fragment is paused, and a table of their running loads held by weak references. getFeedConfig,
 * getItemIcon and getDefaultTitle are the protected points a subclass can override.
 */
package ca.torvotix.naitmobileprod.ui;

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
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.RssFeedChildFragment;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageLoader;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.SlidingTabLayout;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A feed module (RSS or Twitter): one RssFeedChildFragment tab per visible "Items" entry of the
 * module's config node. This screen serves the RSS modules, whose module key arrives as
 * "com.dub.app.web_url"; NewsScreen and VideosNewsScreen give their own config node and icon.
 */
public class RssFeedScreen extends AbstractScreen implements View.OnClickListener {

	/** The config node whose "Items" become the tabs. */
	protected ConfigNode getFeedConfig() {
		// A null node leaves the screen with no tabs, showing only the no-feeds message.
		return AppState2.findModuleConfig(getIntent().getStringExtra("com.dub.app.web_url"));
	}

	/** Placeholder of a row's image. */
	protected int getItemIcon() {
		return R.drawable.icon_rss_feed1_item;
	}

	protected String getDefaultTitle() {
		return getString(R.string.news);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_feed_tabs);
		String banner = getIntent().getStringExtra("com.dub.app.banner_title");
		// The banner extra wins; without it the subclass's default title is used.
		setupHeader(banner == null ? getDefaultTitle() : banner, getString(R.string.home), this);
		setHeaderButtonsVisible(false, false, false);
		// Runs only on first creation; after a restore the saved fragment comes back by itself,
		// and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// Both values travel as fragment arguments, which survive recreation with the
			// fragment.
			FeedTabsFragment fragment = FeedTabsFragment.newInstance(getIntent().getBooleanExtra("key_need_refresh", false), getItemIcon());
			getSupportFragmentManager().beginTransaction().add(R.id.feed_container_id, fragment).commit();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id:
				finish();
				break;
		}
	}

	/**
	 * Parent of the feed tabs: shares one thumbnail loader and keeps each tab's running load by
	 * feed url, as RssFeedChildFragment expects of its parent.
	 */
	public static class FeedTabsFragment extends Fragment implements RssFeedChildFragment.ImageLoader, RssFeedChildFragment.TaskRegistry {

		/**
		 * Feed url mapped to its last registered task. The references are weak, so a finished task
		 * can be collected even if clearRunningTask is never called.
		 */
		private final Hashtable<String, WeakReference<BaseTask>> tasks = new Hashtable<String, WeakReference<BaseTask>>();
		private ImageLoader imageLoader;

		public static FeedTabsFragment newInstance(boolean reload, int itemIcon) {
			FeedTabsFragment fragment = new FeedTabsFragment();
			Bundle args = new Bundle();
			args.putBoolean("reload", reload);
			args.putInt("itemIcon", itemIcon);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
			cacheConfig.setMemCacheSizePercent(getActivity(), 0.25f);
			imageLoader = new ImageLoader(getActivity(), 100, 80);
			// The row icon from the arguments is shown as the loading image until a thumbnail
			// arrives.
			imageLoader.setLoadingImage(getArguments().getInt("itemIcon"));
			imageLoader.addImageCache(getActivity(), cacheConfig);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_parent_news, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ConfigNode node = ((RssFeedScreen) getActivity()).getFeedConfig();
			final ArrayList<ConfigNode> items = new ArrayList<ConfigNode>();
			String sortType = null;
			// Defaults for a null node or a missing attribute: no sort type, a 365-day window and
			// no details setting.
			int windowDays = 365;
			String displayDetails = null;
			if (node != null) {
				sortType = node.getAttribute("sortType");
				if (node.getAttribute("rssWindowDays") != null) {
					windowDays = Integer.parseInt(node.getAttribute("rssWindowDays"));
				}
				displayDetails = node.getAttribute("displayRSSDetails");
				// Read once before the loop, so every private item is judged against the same
				// sign-in state.
				boolean authenticated = CommonUtil.isAuthenticated();
				for (ConfigNode item : node.getChildren("Items")) {
					// A tab needs "visible" exactly "true"; private ones need a signed-in user.
					if ("true".equals(item.getAttribute("visible"))
							&& (!"true".equals(item.getAttribute("private")) || authenticated)) {
						items.add(item);
					}
				}
			}
			// A missing or empty sort type becomes "descending".
			final String sortOrder = StringUtils.isEmpty(sortType) ? "descending" : sortType;
			// Copies into final locals so the anonymous pager adapter can capture them.
			final int days = windowDays;
			final String details = displayDetails;
			final boolean reload = getArguments().getBoolean("reload");
			final int itemIcon = getArguments().getInt("itemIcon");

			ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager);
			// The pages live in this fragment's child manager, which makes this fragment their
			// parent.
			pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					// The adapter asks for a page only when it has no fragment for it yet. Each
					// page gets its item's config, the shared settings, and false as the third
					// argument.
					return RssFeedChildFragment.newInstance(items.get(position), sortOrder, false, reload, days, details, itemIcon);
				}

				@Override
				public int getCount() {
					return items.size();
				}

				@Override
				public CharSequence getPageTitle(int position) {
					// The tab label is the item's "title" attribute.
					return items.get(position).getAttribute("title");
				}
			});

			final int tintColor = Style.getActionbarOverflowColor(getActivity());
			SlidingTabLayout tabs = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
			tabs.setTextColor(tintColor);
			tabs.setDistributeEvenly(true);
			tabs.setBackgroundDrawable(BackgroundLayout.createBackgroundDrawable(getActivity()));
			tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
				@Override
				public int getIndicatorColor(int position) {
					return tintColor;
				}
			});
			tabs.setViewPager(pager);
			// The tab strip appears only for two or more tabs; a single feed shows just its page.
			tabs.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
			// With no items the pager stays empty and the no-feeds text is shown in its place.
			if (items.isEmpty()) {
				TextView empty = (TextView) getView().findViewById(android.R.id.empty);
				empty.setText(getString(R.string.msg_no_rss_feeds));
				empty.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPause() {
			// Thumbnail work is paused while the fragment is not in the foreground, and onResume
			// starts it again.
			imageLoader.setPauseWork(true);
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			imageLoader.setPauseWork(false);
		}

		@Override
		public void onDestroy() {
			// Closes the loader's cache when the fragment is destroyed.
			imageLoader.closeCache();
			super.onDestroy();
		}

		@Override
		public void loadImage(String src, ImageView target) {
			imageLoader.loadImage(src, target);
		}

		@Override
		public WeakReference<BaseTask> getRunningTask(String key) {
			// Null keys return null here and are ignored by setRunningTask and clearRunningTask,
			// because Hashtable throws on a null key.
			return key == null ? null : tasks.get(key);
		}

		@Override
		public void setRunningTask(String key, BaseTask task) {
			if (key != null) {
				tasks.put(key, new WeakReference<BaseTask>(task));
			}
		}

		@Override
		public void clearRunningTask(String key) {
			if (key != null) {
				tasks.remove(key);
			}
		}
	}
}
