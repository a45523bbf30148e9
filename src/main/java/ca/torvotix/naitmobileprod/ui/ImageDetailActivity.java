/*
 * Builds a swipeable pager of full-screen images from the shared AppState.imageItems list. The
 * inner adapter makes one ImageView per page and hands that entry's "url" value to a single
 * ImageLoader. The activity, as the page listener, writes the same entry's "title" into the
 * caption. Because the adapter and the caption index the same list, page N always shows entry N
 * and its title. The loader is created before the adapter is attached, and its cache is closed in
 * onDestroy.
 */
package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.ImageLoader;

import com.client.config.model.ImageResponse.ImageEntry;
import com.platform.core.util.StringUtils;

/**
 * Full-screen gallery over AppState.imageItems, opened at the extra "com.dub.app.index"; swiping
 * moves between images and the caption shows the current image's title.
 */
public class ImageDetailActivity extends AbstractScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ImageLoader imageLoader;
	private TextView caption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_image_detail);
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		String label = getIntent().getStringExtra("com.dub.app.banner_button_label");
		// The title falls back only when the extra is null, so an empty title stays empty; the
		// button label falls back when it is null or empty.
		setupHeader(title == null ? getString(R.string.images) : title, StringUtils.isEmpty(label) ? getString(R.string.back) : label, this);
		setHeaderButtonsVisible(false, false, false);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// One loader, given the display's width and height in pixels, serves every page.
		imageLoader = new ImageLoader(this, metrics.widthPixels, metrics.heightPixels);
		imageLoader.setLoadingImage(R.drawable.icon_images);

		caption = (TextView) findViewById(R.id.image_detail_caption_id);
		ViewPager pager = (ViewPager) findViewById(R.id.image_detail_pager_id);
		pager.setAdapter(new ImagePagerAdapter());
		pager.addOnPageChangeListener(this);
		int index = getIntent().getIntExtra("com.dub.app.index", 0);
		pager.setCurrentItem(index);
		// setCurrentItem reports no page change when the index equals the pager's current item, as
		// with the default 0, so the caption is set here directly; caption must already have been
		// found above.
		onPageSelected(index);
	}

	@Override
	protected void onDestroy() {
		imageLoader.closeCache();
		super.onDestroy();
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

	@Override
	public void onPageSelected(int position) {
		// Guards against an index extra outside the list: with 3 items, position 5 leaves the
		// caption unchanged instead of throwing.
		if (position >= 0 && position < AppState.imageItems.size()) {
			String title = AppState.imageItems.get(position).getValue("title");
			caption.setText(title == null ? "" : title);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return AppState.imageItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity match
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageEntry entry = AppState.imageItems.get(position);
			ImageView imageView = new ImageView(ImageDetailActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setContentDescription(entry.getValue("title"));
			imageLoader.loadImage(entry.getValue("url"), imageView);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
