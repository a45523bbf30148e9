/*
 * Shows one configured feed as an expandable list of date-grouped items inside a parent fragment.
 * The feed is either RSS or Twitter. newInstance packs the node's attributes into arguments and
 * onCreate reads them back. onActivityCreated then fills the list from AppState.feedCache, keyed
 * by feed title; on a miss it starts a background task registered with the parent's TaskRegistry
 * under the feed URL. Twitter URLs use FeedLoadTask once ensureTwitterLogin succeeds and otherwise
 * open a sign-in screen through AuthScreenTask; other URLs use FeedFetchTask. Both feed tasks
 * group entries by date, cache them and install a FeedAdapter whose item views route taps back to
 * onClick.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.naitmobileprod.ui.AuthenticationWebScreen;
import ca.torvotix.naitmobileprod.ui.WebScreenNew;
import ca.torvotix.tasks.BaseFeedTask;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.TwitterFeedTask;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.ConfigNode;
import com.c.a.model.FeedResult;
import com.c.a.model.HttpRequest;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class RssFeedChildFragment  extends Fragment implements View.OnClickListener {
		    
    /**
     * Supplied by the parent fragment. bindImage sets the placeholder drawable first and then
     * hands the ImageView here, so an implementation is expected to replace that placeholder when
     * its image arrives.
     */
    public interface ImageLoader {
        void loadImage(String src, ImageView target);
    }
    
    /**
     * Keyed by feed URL and holding weak references, so a registered task can vanish once
     * collected. onActivityCreated clears the entry on a cache hit and otherwise reads it, cancels
     * it and replaces it.
     */
    public interface TaskRegistry {
        WeakReference<BaseTask> getRunningTask(String key);
        void setRunningTask(String key, BaseTask task);
        void clearRunningTask(String key);
    }
	/**
	 * These fields start as defaults and are overwritten from the arguments in onCreate; the feed
	 * task constructors read them, so tasks must be built after onCreate.
	 */
	private String feedUrl = null;
	private String feedTitle = null;
	/**
	 * Kept as the raw attribute string; only the exact value "true" makes the tasks treat the feed
	 * as private.
	 */
	private String isPrivate = null;
	private String sortOrder = null;
	/**
	 * Fallback timestamp used by bindText for items whose published time is 0.
	 */
	private long createdTime = System.currentTimeMillis();
	/**
	 * Passed to startActivityForResult on the activity, so the sign-in result arrives at the
	 * activity's handler with this request code.
	 */
	private int authRequestCode = 29;
	private boolean reload = false;
	private int windowDays = 365;
	private TaskRegistry taskRegistry = null;
	private ImageLoader imageLoader = null;
	/**
	 * Only the exact string "false" disables the detail arrow and item taps; null or any other
	 * value leaves them enabled.
	 */
	private String displayDetails = null;
	/**
	 * Placeholder image for each item; onCreate replaces it with the argument value, which is 0 if
	 * the key is absent.
	 */
	private int drawableId = R.drawable.icon_rss_feed1_item;
	
	/**
	 * Public and empty so the framework can re-create the fragment; the arguments Bundle from
	 * newInstance is restored with it, and onCreate reads the same keys back.
	 */
	public RssFeedChildFragment() {
	}
	
	/**
	 * The keys written here must match the ones read in onCreate. If the node has no "private"
	 * attribute, both task constructors treat the feed as not private.
	 */
	public static RssFeedChildFragment newInstance(ConfigNode rssFeedNode, String sortOrder, boolean boolImage, boolean reloadTask, int windowDays, String displayRSSDetails, int drawableId) {
		
		RssFeedChildFragment childFragment = new RssFeedChildFragment();
		
		Bundle args = new Bundle();
        args.putString("sortOrder", sortOrder);
        args.putBoolean("imageSerialThreadHold", boolImage);
        args.putBoolean("reload", reloadTask);
        args.putInt("rssWindowsdays", windowDays);
        args.putString("mItemTitle", rssFeedNode.getAttribute("title"));
        args.putString("mItemUrl", rssFeedNode.getAttribute("url"));
        args.putString("mItemPrivate", rssFeedNode.getAttribute("private"));
        args.putString("mDisplayRSSDetails", displayRSSDetails);
        args.putInt("drawableId", drawableId);		
        
		childFragment.setArguments(args);
		return childFragment;
	}  
	
    /**
     * Reads views from the fragment's own root rather than from target. When loading ends, the
     * list is shown and lblMsg is made visible with the no-feeds text; the feed tasks call this
     * before installing an adapter.
     */
    private void setLoadingState(boolean isLoading, View target) {
        if (!isDetached()) {
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.progress).setVisibility(
                        isLoading ? View.VISIBLE : View.GONE);
                view.findViewById(android.R.id.list).setVisibility(
                        !isLoading ? View.VISIBLE : View.GONE);

                TextView emptyListText = (TextView) view
                        .findViewById(R.id.lblMsg);
                if (!isLoading) {
                    emptyListText.setVisibility(View.VISIBLE);
                    emptyListText.setText(getActivity().getString(R.string.msg_no_rss_feeds));
                }
            }
        }
    }  
    
    public static boolean isTwitterUrl(String url) {
        boolean ret = url.contains("twitter://") || url.contains("twitter.com");
        return ret;
    }  
    
    /**
     * Casts the current adapter to FeedAdapter, so this is only called right after one has been
     * set. Because onCreateView consumes group clicks, groups expanded here cannot be collapsed by
     * the user.
     */
    private void expandAllGroups(){
        View view = getView();
        if (view != null) {
	        final ExpandableListView lvRss = (ExpandableListView)view.findViewById(android.R.id.list);
	        FeedAdapter adapter = (FeedAdapter)lvRss.getExpandableListAdapter();
	        final int groupCount = adapter.getGroupCount();
	        for (int  i=0; i < groupCount; i++) {
	           lvRss.expandGroup(i);
	        }
        }
    }
    
    /**
     * Once the "isTwitterLogedIn" setting exists it decides alone: any value other than "true"
     * returns false without looking at the built-in tokens. Otherwise a non-empty
     * access-token-secret resource is copied into AppState together with the other credentials and
     * the flag, so later calls return from the first check.
     */
    public boolean ensureTwitterLogin() {

        String logedIn = AppState.getSetting("isTwitterLogedIn");

        if (logedIn != null) {
            return "true".equals(logedIn);
        }

        // If we have saved access codes, we can skip authentication
        if (!StringUtils.isEmpty(getString(R.string.TWITTER_ACCESS_TOKEN_SECRET))) {

            // save the tokens
            AppState.putSetting("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
            AppState.putSetting("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));
            AppState.putSetting("oauth_token", getString(R.string.TWITTER_ACCESS_TOKEN));
            AppState.putSetting("oauth_token_secret", getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
            AppState.putSetting("twitter_username", "sampleuser");
            AppState.putSetting("isTwitterLogedIn", "true");
            return true;
        }
        return false;
    }  
    
    /**
     * Runs the screen's getTwitterAuthUrl (which keeps the Twitter client the sign-in screen finishes with) off the UI thread because requesting an OAuth token is a network call.
     */
    private class AuthUrlTask extends
            BaseTask {

        public AuthUrlTask() {
            super();
        }

        protected String fetchAuthUrl(Object... params) {
            // A fragment detached meanwhile has no activity; onPostExecute then starts nothing.
            AbstractScreen activity = (AbstractScreen) getActivity();
            return activity == null ? null : activity.getTwitterAuthUrl();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAuthUrl(params);
        }
    }
    
    /**
     * doInBackground (inherited) fetches the sign-in URL on a worker thread; onPostExecute then
     * runs on the UI thread and opens the sign-in screen. The context argument is not kept.
     */
    private class AuthScreenTask extends AuthUrlTask {

        public AuthScreenTask(Context context) {
            super();
        }

        protected void openAuthScreen(String url) {

            // An empty URL (token request failed) or a detached fragment starts nothing, and the
            // list stays unfilled.
            if (!StringUtils.isEmpty(url) && getActivity() != null) {
                Intent terms = new Intent(getActivity(),
                        AuthenticationWebScreen.class);
                terms.putExtra("com.dub.app.web_url", url);
                getActivity().startActivityForResult(terms, authRequestCode);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            openAuthScreen((String)result);
        }
    }    

    /**
     * Returns null when the login check already succeeds or when the request-token call fails; the
     * exception is only printed. The token request is a network call, so this must not run on the
     * Android UI thread.
     */
    public String buildAuthUrl() {
        String authUrl = null;
        if (!ensureTwitterLogin()) {

            // Twitter4J
            final String consumerKey = getString(R.string.TWITTER_CONSUMER_KEY);
            final String consumerSecret = getString(R.string.TWITTER_CONSUMER_SECRET);

            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(consumerKey, consumerSecret);
            RequestToken requestToken = null;
            try {
                // Twitter redirects to this callback URI after the user signs in.
                requestToken = twitter.getOAuthRequestToken("oauth://com.dub.app.Twitter_oAuth");
                if (requestToken != null) {
                    authUrl = requestToken.getAuthenticationURL();
                }
            } catch (TwitterException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return authUrl;
    }
    
    /**
     * Loads a Twitter timeline. doInBackground calls loadTimeline, which fetches and groups
     * entries on the worker thread. onPostExecute then passes the raw array to publishResults on
     * the UI thread. The constructor calls fragment.getActivity(), so it needs an attached
     * fragment or it throws.
     */
    private class FeedLoadTask extends TwitterFeedTask {

        /**
         * Starts empty and is replaced only if the fragment is still attached after loading;
         * publishResults caches and displays this grouped map, not the raw array.
         */
        private Map<String, ArrayList<FeedResult.Item>> results = new HashMap<String, ArrayList<FeedResult.Item>>();
        private Context context = null;
        private int drawableId;
        private WeakReference<RssFeedChildFragment> fragmentRef;

        public FeedLoadTask(RssFeedChildFragment fragment, int drawableId, boolean reload) {
            super(feedUrl, reload, "true".equals(isPrivate),sortOrder);

            this.drawableId = drawableId;
            
            fragmentRef = new WeakReference<RssFeedChildFragment>(fragment);
            // Keeps the application context so the running task holds no reference to the
            // activity.
            this.context = fragment.getActivity().getApplicationContext();   
            
        }

        /**
         * The cache decision is based on the raw array, but the grouped map is what gets stored.
         * An empty or null result removes the title's cache entry, so the next onActivityCreated
         * fetches again instead of showing stale data.
         */
        protected void publishResults(FeedResult.Item[] result) {
        	if((getActivity() != null) && (isAdded())) {
	            if((result != null) && (result.length > 0)) {
	                AppState.feedCache.put(feedTitle, results);
	            }else {
	                AppState.feedCache.remove(feedTitle);
	            }
	
	            if(fragmentRef.get() != null) {
		            View view = fragmentRef.get().getView();
		            if(view != null) {
			            setLoadingState(false, view);
			
			            // With no groups the adapter is left as it was and only the loading state
			            // changes.
			            if (!results.isEmpty()) {
			                ExpandableListView rssListView = (ExpandableListView) view
			                        .findViewById(android.R.id.list);
			
			                rssListView.setAdapter(new FeedAdapter(getActivity(),
			                        results, drawableId));
			                rssListView.setVisibility(View.VISIBLE);
			                
			                expandAllGroups();
			            }
		            }
	            }
        	}
        }

        @Override
        protected FeedResult.Item[] loadTimeline(Object... params) {
        	// Grouping happens here on the worker thread, so publishResults only has to bind
        	// views.
        	FeedResult.Item[] rssEntrys = super.loadTimeline(params);
        	if((getActivity() != null) && (isAdded())) {
        		results = BaseFeedTask.groupByDate(rssEntrys, context);
        	}
            return rssEntrys;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTimeline(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            publishResults((FeedResult.Item[])result);
        }
    }    
    
    /**
     * Loads a non-Twitter feed, following the same doInBackground → loadEntries → onPostExecute →
     * publishResults path as FeedLoadTask. It widens the base filtering: the window starts at the
     * start of today and isWithinWindow accepts every range.
     */
    private class FeedFetchTask extends BaseFeedTask {

        private Map<String, ArrayList<FeedResult.Item>> results = new HashMap<String, ArrayList<FeedResult.Item>>();
        private Context context = null;
        private int drawableId;
        private WeakReference<RssFeedChildFragment> fragmentRef;

        public FeedFetchTask(RssFeedChildFragment fragment, int drawableId, boolean reload) {
            // Needs an attached fragment, since both getContext() and getActivity() are read here.
            super(fragment.getContext(), feedUrl, reload, "true".equals(isPrivate), sortOrder, windowDays);
            fragmentRef = new WeakReference<RssFeedChildFragment>(fragment);
            this.drawableId = drawableId;
            this.context = fragment.getActivity().getApplicationContext();
        }

        @Override
        protected long getWindowStart(Calendar date) {
            return TimeUtils.startOfToday();
        }
        
        /**
         * Leaves the request exactly as the base task built it.
         */
        @Override
        protected void prepareRequest(HttpRequest request) {
        	return;
        }
        
        protected void publishResults(FeedResult.Item[] result) {
        	if( (getActivity() != null) && (isAdded())) {
	            if ((result != null) && (result.length > 0)) {
	                // Same caching rule as FeedLoadTask: the grouped map is stored under the feed
	                // title, and an empty fetch evicts it.
	                AppState.feedCache.put(feedTitle, results);
	            } else {
	                AppState.feedCache.remove(feedTitle);
	            }
	            if(fragmentRef.get() != null) {
		            View view = fragmentRef.get().getView();
		            if(view != null) {
			            setLoadingState(false, view);
			            if (!results.isEmpty()) {
			                ExpandableListView rssListView = (ExpandableListView) view
			                        .findViewById(android.R.id.list);
			
			                rssListView.setAdapter(new FeedAdapter(getActivity(),
			                        results, drawableId));
			                rssListView.setVisibility(View.VISIBLE);
			
			                expandAllGroups();
			                
			            }
		            }
	            }
        	}
        }

        @Override
        protected FeedResult.Item[] loadEntries(Object... params) {
            FeedResult.Item[] rssEntrys = super.loadEntries(params);
            // see if the fragment is still connected to an activity
            if((getActivity() != null) && (isAdded()) ) {
                // Skipped when the fragment has detached meanwhile, which leaves results empty so
                // publishResults installs no adapter.
                results = groupEntriesByDate(rssEntrys, context, true);
            }
            return rssEntrys;
        }       

        @Override
        protected boolean isWithinWindow(long from, long to) {
            return true;
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            return loadEntries(params);
        }   

        @Override
        protected void onPostExecute(Object result) {
            publishResults((FeedResult.Item[])result);
        }
    }	
	
    /**
     * A cache hit shows the cached groups at once and drops the registry entry for this URL,
     * without cancelling that task. A miss starts a fresh task bound to this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Map<String, ArrayList<FeedResult.Item>> content = AppState.feedCache.get(feedTitle);
        // If we already have it on global cache load from cache
        if (content != null) {
            ExpandableListView listview = (ExpandableListView)getView().findViewById(android.R.id.list);
            listview.setAdapter(new FeedAdapter(getActivity(), content, drawableId));
            expandAllGroups();
            taskRegistry.clearRunningTask(feedUrl);
        }else {
            WeakReference<BaseTask> taskRef = taskRegistry.getRunningTask(feedUrl);
            BaseTask task = (taskRef != null) ? taskRef.get() : null;
            // The registry holds weak references, so a collected or finished task counts as
            // absent. A live one still reports to the fragment that started it, so it is
            // cancelled and replaced by a task bound to this fragment.
            if ((task != null) && !task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                // With cancel(false) a running doInBackground may finish, but AsyncTask then calls
                // onCancelled instead of onPostExecute, so the old task never publishes.
                task.cancel(false);
                task = null;
            }
            if ((task == null) || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (isTwitterUrl(feedUrl)) {
                    if (ensureTwitterLogin()) {
                        task = new FeedLoadTask(RssFeedChildFragment.this, drawableId, reload);
                    } else {
                        // authenticate new screen
                        new AuthScreenTask(getActivity()).execute();
                        return;
                    }
                } else {
                    task = new FeedFetchTask(RssFeedChildFragment.this, drawableId, reload);
                }
                // Registered before execute so a re-created fragment can find and cancel it.
                taskRegistry.setRunningTask(feedUrl, task);
                task.execute();
            }
        }
    }  
    
    /**
     * Group order comes from sorting the map's keys as strings. For display, getGroupTitle drops
     * each key's first character, so a key "0Today" sorts by its prefix and shows as "Today".
     */
    private class FeedAdapter extends BaseExpandableListAdapter {

        private Map<String,ArrayList<FeedResult.Item>> groups = null;
        private String[] groupKeys = null;
        private LayoutInflater inflater = null;
        private int imageResId;

        public FeedAdapter(Context context, Map<String, ArrayList<FeedResult.Item>> mfeeds, int drawableId) {
            this.context = context;
            imageResId = drawableId;
            groups = mfeeds;
            
            // The key array is a snapshot, so the map must not change while this adapter is in
            // use; the cache stores the same map object.
            groupKeys = mfeeds.keySet().toArray(new String[0]);
            Arrays.sort(groupKeys);
            inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        private Context context;

        @Override
        public FeedResult.Item getChild(int groupPosition, int childPosition) {
            // Throws if childPosition is beyond the group's list; the list view only asks for
            // positions below getChildrenCount.
            return groups.get(groupKeys[groupPosition]).get(childPosition);
        }
        
        public String getGroupTitle(int groupPosition) {
            String title = groupKeys[groupPosition];
            if(!StringUtils.isEmpty(title)) {
            	//skip the first character of the key
            	title = title.substring(1, title.length());
            	// A key such as "Xnow" becomes a single space, so that group's header shows blank.
            	if("now".equals(title)) {
            		title = " ";
            	}
            }
            return title;
        }
        
        /**
         * Ids are constant 0, which fits hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }
        
    	/**
    	 * Mirrors onClick: an item with neither link nor description gets no arrow and no click
    	 * handler, and onClick would ignore it anyway.
    	 */
    	private boolean hasDetails(FeedResult.Item item) {
    		 return !"false".equals(displayDetails) && 
                     (!StringUtils.isEmpty(item.getLink()) || !StringUtils.isEmpty(item.getDescription()));
    	}
    	
        /**
         * The placeholder is reset on every bind because views are recycled. Sources are tried in
         * order: the "image" property, then an enclosure whose type contains "image" (e.g.
         * "image/jpeg"), then the "thumbnail" property.
         */
        private void bindImage(final View itemView, FeedResult.Item item) {
            final ImageView image = (ImageView) itemView.findViewById(R.id.list_2_image_id);
            image.setImageResource(imageResId);
            if(!StringUtils.isEmpty(item.getProperty("image"))) {
                imageLoader.loadImage(item.getProperty("image"), image);
            }else if(!StringUtils.isEmpty(item.getEnclosureUrl()) && !StringUtils.isEmpty(item.getEnclosureType()) && (item.getEnclosureType().indexOf("image") >= 0)) {
                imageLoader.loadImage(item.getEnclosureUrl(), image);
            }else if(!StringUtils.isEmpty(item.getProperty("thumbnail"))) {
                imageLoader.loadImage(item.getProperty("thumbnail"), image);
            }
        }  
        
        private void bindText(View itemView, FeedResult.Item item) {
        	final TextView txtSub = (TextView)itemView.findViewById(R.id.list_item_2_text1_id);
            if(!StringUtils.isEmpty(item.getTitle())) {
            	txtSub.setText(Html.fromHtml(item.getTitle()));
            } else {
            	txtSub.setText("");
            }            
            final TextView subText2_1 = (TextView) itemView.findViewById(R.id.list_item_2_text2_1_id);
            subText2_1.setText(item.getProperty("formattedDateSince"));
            long pubDate = item.getPublishedTime();
            //entries older than a week (or without a date) show the full date
            if(pubDate < (System.currentTimeMillis() - 604800000L)) {
                subText2_1.setText(BaseFeedTask.formatDate("MMM dd, yyyy", pubDate == 0 ? createdTime:pubDate));
            }else {
            	String dateStr = BaseFeedTask.formatRelativeTime(context, pubDate == 0 ? createdTime:pubDate, System.currentTimeMillis());
                subText2_1.setText(dateStr);
            }
                   	
        }

        /**
         * Reuses convertView when given. The tag holds the item so onClick can read it back, and
         * the fragment itself is the click listener.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if(convertView == null) {
                view = inflater.inflate(R.layout.widget_list_item_2_new, null);
            }

            final FeedResult.Item item = getChild(groupPosition, childPosition);
            final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            
            // The arrow is tinted only when the app style asks for it; otherwise its drawable
            // color is left as inflated.
            if(Style.isTinted()) {
                arrow.setColorFilter(Style.getTintColor(view.getContext()));
            }            
            
            if(!hasDetails(item)) {
            	arrow.setVisibility(View.INVISIBLE);
            	view.setOnClickListener(null);
            }else {
            	arrow.setVisibility(View.VISIBLE);
                view.setOnClickListener(RssFeedChildFragment.this);
            }

            bindImage(view, item);
            bindText(view, item);
            view.setTag(item);
            return view;
        }
        
        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupKeys[groupPosition]).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (Object)getGroupTitle(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupKeys.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public android.view.View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	View view = convertView;
        	if(view == null) {
                view = inflater.inflate(R.layout.widget_list_item_text_only, null);
            }
            ((TextView)view).setText(getGroupTitle(groupPosition));
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }  
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false keeps the list from handling child selection; taps reach the
            // fragment only through the listener set in getChildView.
            return false;
        }        
    }	
	
    /**
     * The parent fragment must implement both interfaces or the casts throw ClassCastException.
     * Without a parent fragment both fields stay null, and onActivityCreated fails on the
     * registry.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        taskRegistry = (TaskRegistry)getParentFragment();
        imageLoader = (ImageLoader)getParentFragment();
    }    
    
    @Override
    public void onClick(View view) {
        // Publishes the tapped item through AppState.selectedFeedItem before opening the detail
        // screen.
        AppState.selectedFeedItem = (FeedResult.Item)view.getTag();

        String url = AppState.selectedFeedItem.getLink();
        String htmlText = AppState.selectedFeedItem.getDescription();

        Intent details;

        // A link takes priority. Only when it is empty is the description shown, wrapped in a
        // minimal html/body document and passed as inline HTML.
        if (!StringUtils.isEmpty(url)) {

            details = new Intent(getActivity(), WebScreenNew.class);
            details.putExtra("com.dub.app.web_url", url);
        }else {
            if (StringUtils.isEmpty(htmlText)) {
                // do nothing
                return;
            }
            String htmlText1 = "<html><head></head><body>" + htmlText
                    + "</body></html>";
            details = new Intent(getActivity(), WebScreenNew.class);
            details.putExtra("com.dub.app.html_text", htmlText1);
        }
        details.putExtra("com.dub.app.banner_title", getString(R.string.detail));
        details.putExtra("com.dub.app.share_title", AppState.selectedFeedItem.getShareTitle());
        // FLAG_ACTIVITY_CLEAR_TOP means an existing WebScreenNew higher in the task is brought
        // forward, and the activities above it are closed.
        details.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(details);
        // Tracked only after an intent was started; the early return for empty content skips it.
        EventTracker.getInstance().trackEventName(EventTracker.rssFeedDetailsEvent);                

    }  

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is assumed non-null, which holds when the fragment is created through
        // newInstance or re-created by the framework.
        windowDays = getArguments().getInt("rssWindowsdays");
        feedTitle = getArguments().getString("mItemTitle");
        feedUrl = getArguments().getString("mItemUrl");
        isPrivate = getArguments().getString("mItemPrivate");
        sortOrder = getArguments().getString("sortOrder");  
        reload = getArguments().getBoolean("reload", false);
        displayDetails = getArguments().getString("mDisplayRSSDetails");
        drawableId = getArguments().getInt("drawableId");	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters from XML are ignored.
		View rootView = inflater.inflate(R.layout.fragment_news, null);
		ExpandableListView rssListView = (ExpandableListView)rootView.findViewById(android.R.id.list);
		rssListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		// An empty listener makes the empty view consume taps instead of passing them through.
		rssListView.getEmptyView().setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				
			}
		});
		rssListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			//consume group clicks so the groups stay expanded
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
			
		});
		
		return rootView;
	}

}
