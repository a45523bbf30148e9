/*
 * Shows the image feed as a grid of square thumbnails and opens a detail screen for the tapped
 * one. onCreate builds the adapter and the static ImageLoader with its thumbnail cache, and
 * onActivityCreated starts a LoadImagesTask when AppState.imageItems is empty. The task writes the
 * fetched entries into AppState.imageItems. The adapter's notifyDataSetChanged then points its
 * list at that shared list, so the grid shows whatever it holds. A layout listener sets the column
 * count and cell height once the grid width is known, and pause, resume and scrolling throttle the
 * loader.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ca.torvotix.AppState;
import ca.torvotix.ModuleRegistry;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageLoader;
import ca.torvotix.tasks.ImageTask;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.ConfigNode;
import com.client.config.model.ImageResponse;
import com.client.config.model.ImageResponse.ImageEntry;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* Grid of image thumbnails. Thumbnails are loaded asynchronously through an ImageLoader backed by
* an ImageCache, keeping the UI smooth and caching thumbnails for quick retrieval.
*/
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
/**
 * Created in onCreate and shared by the grid built in onCreateView and by every LoadImagesTask.
 */
private ThumbnailAdapter adapter;

/**
 * Static, so the adapter, the scroll listener and LoadImagesTask reach it without a fragment
 * reference; each onCreate replaces it with a new loader sized to thumbnailSize.
 */
public static ImageLoader imageFetcher;
/**
 * Thumbnail edge and gap between cells, in pixels, read from dimension resources in onCreate and
 * used to work out the column count.
 */
private int thumbnailSize;
private int thumbnailSpacing;

// progress bar
private ProgressBar progressBar = null;

/**
* Empty constructor as per the Fragment documentation
*/
public ImageGridFragment() {}

/**
 * Does nothing when the images module has no config or the "url" entry is empty. The feed is private
 * only when the "private" setting equals "true", ignoring case.
 */
protected void loadImages(boolean forceRefresh) {
String imageFeedUrl = null;
ConfigNode config = ModuleRegistry.imagesHolder.getConfig();
if (config != null) {
imageFeedUrl = config.getString("url");
}
if (!StringUtils.isEmpty(imageFeedUrl)) {
// A forced refresh re-enables the loader in case onPause had told it to exit tasks early.
if (forceRefresh && imageFetcher != null) {
imageFetcher.setExitTasksEarly(false);
}
boolean isPrivate = false;
String isPrivateStr = ModuleRegistry.imagesHolder.getSettings().getString("private");
if (!StringUtils.isEmpty(isPrivateStr) && isPrivateStr.equalsIgnoreCase("true")) {
isPrivate = true;
}
// The host activity must be an ImagesScreen, because the task uses it to show the error dialog and
// as that dialog's dismiss listener.
new LoadImagesTask(imageFeedUrl, forceRefresh, isPrivate,
this.adapter, (ImagesScreen)getActivity()).execute();
}
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);
// The progress bar lives in the activity's header, so it is looked up here before the first load;
// LoadImagesTask shows and hides it.
progressBar = (ProgressBar)getActivity().findViewById(R.id.header_progress_id);
// Items are kept in AppState across fragment re-creation, so a load only starts when nothing has
// been fetched yet.
if (AppState.imageItems.isEmpty()) {
loadImages(false);
}
}

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
if (!AppState.hideRefresh) {
// Enable the options menu for the refresh button
setHasOptionsMenu(true);
}
thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
adapter = new ThumbnailAdapter(getActivity());
ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
// Allocate a quarter of the per-app memory class to the image cache
cacheConfig.setMemCacheSizePercent(getActivity(), 0.25f);
// The loader starts at thumbnailSize; setItemHeight later hands it the real cell height.
imageFetcher = new ImageLoader(getActivity(), thumbnailSize);
imageFetcher.setLoadingImage(R.drawable.empty_photo);
imageFetcher.setup(getActivity().getSupportFragmentManager(), cacheConfig);
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
if (!AppState.hideRefresh) {
MenuItem item = null;
// Create the refresh button
item = menu.add(Menu.NONE, 100, Menu.NONE, R.string.refresh);
item.setIcon(android.R.drawable.ic_popup_sync);
}
}

@Override
public View onCreateView(
LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
final View v = inflater.inflate(R.layout.fragment_images, container, false);
final GridView gridView = (GridView) v.findViewById(R.id.gridView);
gridView.setAdapter(adapter);
// The empty view shows while the shared list has no entries, for example before the first load
// finishes or after it fails.
gridView.setEmptyView(v.findViewById(R.id.frag_images_empty_id));
gridView.setOnItemClickListener(this);
gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
@Override
public void onScrollStateChanged(AbsListView absListView, int scrollState) {
// Pause fetcher to ensure smoother scrolling when flinging
if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
imageFetcher.setPauseWork(true);
} else {
imageFetcher.setPauseWork(false);
}
}

@Override
public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
int totalItemCount) {
}
});

// This listener is used to get the final width of the GridView and then calculate the
// number of columns and the width of each column. The column width is used to set the height
// of each view so we get nice square thumbnails.
gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
@Override
public void onGlobalLayout() {
// Runs on every layout pass but only does work until a column count has been set.
if (adapter.getColumnCount() == 0) {
final int columnCount =
(int) Math.floor(gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
// A grid narrower than one thumbnail plus spacing gives zero columns, so the count stays 0 and is
// retried on the next layout pass.
if (columnCount > 0) {
// Continuing the example, each cell is 1080 / 5 - 16 = 200 px wide, and that width becomes the
// cell height so thumbnails stay square.
final int columnWidth =
(gridView.getWidth() / columnCount) - thumbnailSpacing;
adapter.setColumnCount(columnCount);
adapter.setItemHeight(columnWidth);
}
}
}
});
return v;
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
// The detail screen gets no banner title and shows this screen's banner title as its button label.
i.putExtra("com.dub.app.banner_title", (String)null);
i.putExtra("com.dub.app.banner_button_label",
getActivity().getIntent().getStringExtra("com.dub.app.banner_title"));
// The position is also an index into AppState.imageItems, since that is the list the adapter
// shows.
i.putExtra("com.dub.app.index", position);
startActivity(i);
EventTracker.getInstance().trackEventName(EventTracker.imageDetailsEvent);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
loadImages(false);
return true;
}

@Override
public void onPause() {
// Tells the loader to stop its pending work while the fragment is in the background; onResume
// turns this off again.
if (imageFetcher != null) {
imageFetcher.setExitTasksEarly(true);
}
super.onPause();
}

@Override
public void onResume() {
super.onResume();
if (imageFetcher != null) {
imageFetcher.setExitTasksEarly(false);
}
if (adapter != null) {
// Refreshing re-reads AppState.imageItems, picking up any change made while the fragment was away.
adapter.notifyDataSetChanged();
}
}

/**
* The main adapter that backs the GridView. This is fairly typical except the size of
* the ImageView children's height are adjusted to match the width of the children to
* keep a square aspect ratio.
*/
private class ThumbnailAdapter extends BaseAdapter {
private final Context context;
/**
 * Starts as MATCH_PARENT on both sides; setItemHeight swaps in a new object with the square cell
 * height.
 */
private LayoutParams itemLayoutParams;
private int itemHeight = 0;
private int columnCount = 0;
/**
 * Starts empty and is replaced by the AppState.imageItems reference on every notifyDataSetChanged.
 */
private List<ImageEntry> items = new ArrayList<ImageEntry>();
ThumbnailAdapter(Context context) {
super();
this.context = context;
this.itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
}

public int getColumnCount() {
return this.columnCount;
}

public ImageEntry getItemAt(int position) {
return items.get(position);
}

@Override
public int getCount() {
return items.size();
}

@Override
public Object getItem(int i) {
return getItemAt(i);
}

@Override
public long getItemId(int position) {
// Ids are positions, which hasStableIds reports as stable.
return position;
}

@Override
public boolean hasStableIds() {
return true;
}

@Override
public View getView(int position, View convertView, ViewGroup container) {
ImageView imageView;
if (convertView == null) {
imageView = new ImageView(context);
imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
imageView.setLayoutParams(itemLayoutParams);
} else {
imageView = (ImageView) convertView;
}
// A recycled view may still carry the height it had before setItemHeight ran, so its layout params
// are replaced when the height differs.
if (imageView.getLayoutParams().height != this.itemHeight) {
imageView.setLayoutParams(itemLayoutParams);
}

ImageEntry ie = getItemAt(position);
// The entry's title, when present, becomes the accessibility description of the cell.
String contentDescription = ie.getValue("title");
if (contentDescription != null) {
imageView.setContentDescription(contentDescription);
}
// The loader gets the entry's url and the target view; its placeholder was set to empty_photo in
// onCreate.
imageFetcher.loadImage(ie.getValue("url"), imageView);
return imageView;
}

void setItemHeight(int height) {
// An unchanged height returns early, leaving the loader and the grid untouched.
if (height == this.itemHeight) {
return;
}
this.itemHeight = height;
this.itemLayoutParams =
new LayoutParams(LayoutParams.MATCH_PARENT, this.itemHeight);
// Passes the cell height to the loader as its image size, then refreshes so visible cells are
// rebuilt at the new height.
imageFetcher.setImageSize(height);
notifyDataSetChanged();
}

public void setColumnCount(int columnCount) {
this.columnCount = columnCount;
}

@SuppressWarnings("unchecked")
@Override
public void notifyDataSetChanged() {
// The adapter keeps a reference to the shared list, not a copy, so LoadImagesTask's clear and
// addAll are what change the grid contents.
this.items = AppState.imageItems;
super.notifyDataSetChanged();
}
}

@Override
public void startActivity(Intent intent) {
// When a navigator is set, intents go through it instead of a normal activity start.
if (AppState.navigator != null) {
AppState.navigator.routeIntent(intent);
} else {
super.startActivity(intent);
}
}

private class LoadImagesTask extends ImageTask {
private ThumbnailAdapter adapter = null;
/**
 * Kept so that a second error report is ignored while the first dialog is still showing.
 */
private Dialog errorDialog = null;
private ImagesScreen screen = null;
public LoadImagesTask(String url, boolean forceRefresh, boolean isPrivate,
ThumbnailAdapter adapter, ImagesScreen screen) {
super(url, forceRefresh, isPrivate);
this.adapter = adapter;
this.screen = screen;
// A forced refresh clears the loader's cache as soon as the task is built, before it runs.
if (forceRefresh) {
imageFetcher.clearCache();
}
}

protected void showImages(ImageResponse.ImageEntry[] items) {
// The progress bar is hidden on both outcomes; a null result leaves the previous entries in place.
ImageGridFragment.this.progressBar.setVisibility(View.GONE);
if (items != null) {
// Replacing the contents of the shared list in place keeps the adapter's reference valid.
AppState.imageItems.clear();
AppState.imageItems.addAll(Arrays.asList(items));
adapter.notifyDataSetChanged();
}
}

@Override
protected void onPostExecute(Object result) {
showImages((ImageResponse.ImageEntry[])result);
}

@Override
protected void onPreExecute() {
ImageGridFragment.this.progressBar.setVisibility(View.VISIBLE);
super.onPreExecute();
}

@Override
protected void onProgressUpdate(Object... values) {
// Do we need to show an error?
if (values == null && (this.errorDialog == null || !this.errorDialog.isShowing()) && !screen.isFinishing()) {
// create dialog
this.errorDialog = DialogFactory.create(
this.screen,
this.screen.getString(R.string.unable_images_msg),
this.screen.getString(R.string.close),
null, null);
// Dismissal is handled by ImagesScreen.onDismiss.
this.errorDialog.setOnDismissListener(screen);
this.errorDialog.show();
}
}
}
}
