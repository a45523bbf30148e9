/*
 * Shows one discussion thread as a list, with a header WebView rendering the thread body from
 * AppState.currentDiscussion and rows built from its replies sorted by date. The hosting activity
 * must implement both CourseScreenListener and ImageLoader. onAttach keeps it for post navigation
 * and avatar loading. onCreate reads the arguments and creates the shared items vector, and
 * onActivityCreated builds the header, adapter and first load. After that, loadDiscussions clears
 * and refills items and notifies the adapter each time the host asks for a reload. Tapping a row
 * stores its entry in AppState.selectedDiscussion before the host opens the post screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.ProfileState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Comparators;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ImageLoader;
import ca.torvotix.ui.CourseScreenListener;

import com.c.a.model.ApiResponse;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public class ThreadDiscussionFragment extends ListFragment {

    private String sectionId;
	/**
	 * Starts false, but onCreate sets it to true before reading the "isPrivate" argument, which
	 * also defaults to true.
	 */
	private boolean isPrivate=false;
	/**
	 * Refreshed from the profile preferences in onActivityCreated and read by the adapter on every
	 * getView call.
	 */
	private boolean showAvatar = true;
    private String baseUrl;

    /**
     * Inflated in onActivityCreated; removeHeader sets it to null so that the next loadDiscussions
     * inflates and adds a fresh header.
     */
    LinearLayout headerView;
    private CourseScreenListener listener;
    private ImageLoader imageLoader = null;
    private BaseAdapter adapter;

    /**
     * Shared by loadDiscussions, which clears and refills it, and by the adapter, which reads it
     * by position and casts each element to ApiResponse.Entry.
     */
    protected Vector<Object> items; 

    
    /**
     * Returns true only when the "showAvatar" preference exists and Boolean.parseBoolean accepts
     * it as "true", ignoring case; a missing value or any other text gives false.
     */
    public static boolean shouldShowAvatar() {
    	
    	if (ProfileState.ProfileHolder.getPreferences().getValue("showAvatar") != null && Boolean.parseBoolean(ProfileState.ProfileHolder.getPreferences().getValue("showAvatar")))
    		return true;
    	
    	return false;

    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
	        switch (v.getId()) {
	        	
	        	
	        }
	        return true;
	    }
	};
    
	/**
	 * Binds each reply in items to a course-details row with a title, a formatted date, an unread
	 * badge and an optional avatar.
	 */
	private class DiscussionAdapter extends BaseAdapter {
		long				yesterdayEnd = 0;
		long				todayStart;
		long				yesterday;
		long				yesterdayStart;
		long				now;
        LayoutInflater		inflater;
        View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;


        public DiscussionAdapter(LayoutInflater inflater, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            this.inflater = inflater;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            computeDateBounds();
        }
    	/**
    	 * Calendar.HOUR is the 12-hour field, so HOUR 0 with AM_PM set to AM gives midnight, and
    	 * HOUR 11 with PM gives 11 PM. For example, at 3:20 PM todayStart becomes 12:00:00.000 AM
    	 * that day, yesterday becomes 3:20 PM the day before, yesterdayStart that earlier day's
    	 * midnight, and yesterdayEnd its 11:59:59.000 PM.
    	 */
    	private void computeDateBounds() {
            Calendar today = Calendar.getInstance();
            now = today.getTimeInMillis();

            today.set(Calendar.HOUR, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            today.set(Calendar.AM_PM, Calendar.AM); // force 12:00 AM today

            todayStart = today.getTimeInMillis();
            // Steps back exactly 24 hours (86,400,000 ms) from now.
            yesterday = now - (24*3600000);

            today.setTimeInMillis(yesterday);
            today.set(Calendar.HOUR, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            today.set(Calendar.AM_PM, Calendar.AM); // force 12:00 AM yesterday

            yesterdayStart = today.getTimeInMillis();

            today.set(Calendar.HOUR, 11);
            today.set(Calendar.MINUTE, 59);
            today.set(Calendar.SECOND, 59);
            today.set(Calendar.MILLISECOND, 0);
            today.set(Calendar.AM_PM, Calendar.PM);

            yesterdayEnd = today.getTimeInMillis();        
    	}
    	
        /**
         * Returns 0 while items is still null instead of throwing.
         */
        public int getCount() {
            return ThreadDiscussionFragment.this.items == null?  0 : ThreadDiscussionFragment.this.items.size();
        }

        public Object getItem(int i) {
            return ThreadDiscussionFragment.this.items == null? null : ThreadDiscussionFragment.this.items.get(i);
        }

        /**
         * Uses the row position as the item id.
         */
        public long getItemId(int i) {
            return i;
        }

        @Override
            public boolean isEmpty() {
                return false;
            }
        
        /**
         * Reuses convertView when one is given. Each element of items must be an
         * ApiResponse.Entry, or the cast below fails.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
	        String date;
	        
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_list_item_courses_details, null);
                convertView.setOnClickListener(clickListener);
            }
            ApiResponse.Entry discussion = (ApiResponse.Entry) ThreadDiscussionFragment.this.items.get(position);

            // Set again on every bind so that recycled rows also get the listener; the inner view
            // gets it too, because the click handler only acts on that view's id.
            convertView.setOnClickListener(clickListener);
            View view = convertView.findViewById(R.id.list_item_fragment_id);
            view.setOnClickListener(clickListener);

            TextView selectedView = (TextView) convertView.findViewById(R.id.list_read_image_id);
    		
			if (selectedView != null) {
				Drawable circle;
				String readn;
				
        		circle = ThreadDiscussionFragment.this.getActivity().getResources().getDrawable(R.drawable.count_shape);
        		
				circle.setColorFilter(Style.getAccentColor(ThreadDiscussionFragment.this.getActivity()), PorterDuff.Mode.SRC_IN);
        		selectedView.setBackgroundDrawable(circle);
        		selectedView.setShadowLayer(0.1f, 0F, 0F, Style.getShadowColor(ThreadDiscussionFragment.this.getActivity()));

        		
        		// Hidden first, so a recycled row never keeps the badge state of the entry it
        		// showed before.
        		selectedView.setVisibility(View.GONE);
        		
        		String id = discussion.getField("uniqueId");
        		
        		//
        		// If the ID is valid, get the read number from the map.
        		//
        		if (!StringUtils.isEmpty(id)) {
        			// The read map holds an entry only for ids already marked read, so a missing
        			// entry gives null and the badge stays visible.
        			readn = (String) AppState.getReadMap(getActivity()).get(id);
        		}
        		
        		//
        		// Otherwise use the (empty) message ID itself.
        		//
        		else {
        			readn = id;
        		}
        		
        		// Show the unread badge only when there is no read entry.
	    		//
				if (StringUtils.isEmpty(readn))
        			selectedView.setVisibility(View.VISIBLE);
	    		else
	    			selectedView.setVisibility(View.GONE);
			}

            
        	
         	((TextView) convertView.findViewById(R.id.courses_list_item_text1_id)).setText(discussion.getTitle());
	        // Uses the primary date, falls back to the other date when it is 0, and leaves the
	        // text empty when both are 0. Otherwise it shows month, day, 12-hour time, AM/PM and
	        // time zone.
	        long longDate = discussion.getPrimaryDate();
	        
	        if (longDate == 0)
	        	longDate = discussion.getFallbackDate();
	        
	        if (longDate == 0)
	        	date = "";
	        else
	        	date = CommonUtil.formatDate("MMM dd, hh:mm a zzz",longDate);	
	
			((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText(date); 
        	
        	// Clears the image first so a recycled row never shows the previous avatar. It loads
        	// the "image" field when that starts with "http". Otherwise it loads the content when
        	// a content type is set and the content contains "image".
        	if (showAvatar) {
	        	ImageView image = (ImageView) convertView.findViewById(R.id.list_image_id);
	        	
	        	image.setVisibility(View.VISIBLE);
	        	image.setImageDrawable(null);
	        	    
	        	if (!StringUtils.isEmpty(discussion.getField("image")) && discussion.getField("image").startsWith("http"))
					imageLoader.load(discussion.getField("image"),image);
	
				else if (!StringUtils.isEmpty(discussion.getContentType()) && !StringUtils.isEmpty(discussion.getContent()) && discussion.getContent().indexOf("image") >=0)	
	    			imageLoader.load(discussion.getContent(),image);

        	}            
            // The click handler reads this tag through the tapped inner view's parent, so it must
            // be set on every bind, recycled rows included.
            convertView.setTag(discussion);
            return convertView;

        }
 	}
	

	// Opens the post screen for the tapped discussion item
	
    private View.OnClickListener clickListener = new View.OnClickListener() {
	    // Only the inner row view is handled; taps on other ids do nothing.
	    public void onClick(View view) {
		
		
	        switch(view.getId()) {
		    case R.id.list_item_fragment_id:
			
				// The tapped view's parent is the row root that getView tagged with its entry.
				AppState.selectedDiscussion = (ApiResponse.Entry) ((View)view.getParent()).getTag();
				
				// On phones only, the list is redrawn before the post screen opens.
				if (!DeviceUtil.isTablet(getActivity()) && adapter != null) 
					  adapter.notifyDataSetChanged();

		    	// Tablets pass action code 5 and phones pass 4.
		    	if (DeviceUtil.isTablet(getActivity()))
		    		listener.openPostScreen(AppState.selectedDiscussion, 5);
			    else
			    	listener.openPostScreen(AppState.selectedDiscussion, 4);
			
			break ;
	
	        }
	    }    
	};
    


    /**
     * Shows the list, reveals the empty view and drops the header. It sets headerView to null so
     * that the next load inflates a new one.
     */
    private void removeHeader() {
    	
	    setListShown(true);
    	getListView().getEmptyView().setVisibility(View.VISIBLE);
    	
    	if (headerView != null) {
    		getListView().removeHeaderView(headerView);
    		headerView = null;
    	}
			
    }
    
    /**
     * Returns early while the fragment is detached. Otherwise it hides the list, empties items,
     * and then either removes the header when no discussion is selected or renders the body and
     * adds the sorted replies. A discussion with no replies also removes the header, leaving the
     * empty text visible. The adapter is notified at the end on every path past the attach check.
     */
    public void loadDiscussions(String baseUrl, String sectionID, boolean isPullToRefresh, boolean isDiscussion) { 

    	if (!this.isAdded())
    		return;
    	
    	this.setListShown(false);
		items.clear();	
         
        setEmptyText(getString(R.string.msg_no_discussions));

    	// Runs after removeHeader has cleared the header; each run also appends another 20-pixel
    	// spacer footer.
    	if (headerView == null) {
    		headerView = (LinearLayout)this.getActivity().getLayoutInflater().inflate(R.layout.widget_thread_header_discussion, getListView(), false);

        	this.getListView().addHeaderView(headerView);
        	this.getListView().setDivider(null);

	    	TextView tv1 = new TextView(this.getActivity());
	        tv1.setHeight(20);
	    	this.getListView().addFooterView(tv1);
	    }
        
    	if (AppState.currentDiscussion == null || headerView == null) {
    		removeHeader();
    	}
    	else {

    		String uniqueId = AppState.currentDiscussion.getField("uniqueId");
    		
    		// Marks the thread read only when it has a non-empty uniqueId.
    		if (!StringUtils.isEmpty(uniqueId))
                AppState.markRead(getContext(), EventTracker.coursesDiscussionsEvent, AppState.NotificationAction.READ, uniqueId);

    		String displayContent = AppState.currentDiscussion.getBody();
    		
    		try {
    			// Undoes URL encoding, for example "%20" or "+" into a space. If decoding throws,
    			// the body is shown as it is.
    			displayContent = URLDecoder.decode(displayContent);
    		}
    		catch (Exception e) {
    			;
    		}
    		
    		// Wraps the body in a gray font tag and then in an HTML page whose div breaks long
    		// words so they don't overflow the width.
    		String wrappedContent = 
    	    "<font color=\"#616161\">" +
    	    displayContent + 
    	    "</font>";

    		wrappedContent = "<html><style type=\"text/css\">img {max-width:100%%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">" + wrappedContent;
    		wrappedContent = wrappedContent + "</div></body></html>";

    		WebView webView = (WebView) headerView.findViewById(R.id.thread_description_id);

    		String contentBaseUrl = baseUrl;
    		
    		// When the body contains an img tag, a fixed http URL replaces baseUrl as the base for
    		// the page.
    		if (wrappedContent.contains("<img")) {
    			contentBaseUrl = "http://google.com";
    		}
    		
    		webView.getSettings().setJavaScriptEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
    		webView.loadDataWithBaseURL(contentBaseUrl, wrappedContent, "text/html", "UTF-8", null);
    	
    		
    	
    		// This local array shadows the field; this.items below is the list the adapter reads.
    		ApiResponse.Entry[] items = AppState.currentDiscussion.getReplies();
    		 
    	    this.setListShown(true);
    	    
    	    if (items != null && items.length > 0)
     	    {	

    	    // Sorts in place the array returned by getReplies, using Comparators.DateComparator.
    	    Arrays.sort(items, new Comparators.DateComparator());

    	    for (int i=0; i<items.length; i++) {

    	    	this.items.add(items[i]);
    	    }
    		
    	    }
    	    else
    	    {
    	    	removeHeader();
    	    }
    	}
    	this.adapter.notifyDataSetChanged();
    	
    }
    /**
     * The header is added before setListAdapter; older Android versions require addHeaderView to
     * come before the adapter is set. The header is added only when a discussion with a non-null
     * body is selected, and the base URL here is null unless the body has an img tag.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        headerView = (LinearLayout)this.getActivity().getLayoutInflater().inflate(R.layout.widget_thread_header_discussion, getListView(), false);
    	if (AppState.currentDiscussion != null && AppState.currentDiscussion.getBody() != null) {

    		String displayContent = AppState.currentDiscussion.getBody();
    		
    		try {
    			displayContent = URLDecoder.decode(displayContent);
    		}
    		catch (Exception e) {
    			;
    		}
    		String wrappedContent = 
    	    "<font color=\"#616161\">" +
    	    displayContent + 
    	    "</font>";

    		wrappedContent = "<html><style type=\"text/css\">img {max-width:100%%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">" + wrappedContent;
    		wrappedContent = wrappedContent + "</div></body></html>";

    		WebView webView = (WebView) headerView.findViewById(R.id.thread_description_id);

    		String contentBaseUrl = null;
    		
    		if (wrappedContent.contains("<img")) {
    			contentBaseUrl = "http://google.com";
    		}

    		webView.getSettings().setJavaScriptEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
    		webView.loadDataWithBaseURL(contentBaseUrl, wrappedContent, "text/html", "UTF-8", null);

    		
        	this.getListView().addHeaderView(headerView);
        	this.getListView().setDivider(null);

	    	TextView tv = new TextView(this.getActivity());
	        tv.setHeight(20);
	    	this.getListView().addFooterView(tv);
    	}
    	
    	// Created after the header step and before loadDiscussions, which notifies this adapter.
    	adapter=  new DiscussionAdapter(this.getActivity().getLayoutInflater(), clickListener, longClickListener);
        this.setListAdapter(adapter);
        setEmptyText(getString(R.string.msg_no_discussions));
        // Set before the first load so the first rows are bound with the current preference.
        showAvatar = shouldShowAvatar();
    	loadDiscussions(baseUrl, sectionId, false, this.isPrivate);
    }
    
	/**
	 * Fails fast with a ClassCastException when the activity does not implement both
	 * CourseScreenListener and ImageLoader.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (CourseScreenListener) activity;
            this.imageLoader = (ImageLoader) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    /**
     * The fragment is not retained across configuration changes. isPrivate and the other arguments
     * come from the arguments bundle when one exists, and items is created only once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(false);
        
        this.isPrivate=true;
        
		if (this.getArguments() != null) {
			
	    	Bundle bundle = this.getArguments();
        	this.sectionId = bundle.getString("sectionID");
        	this.isPrivate = bundle.getBoolean("isPrivate", true);
    		this.baseUrl =  bundle.getString("baseUrl");
		
		}            

    	if (items == null)
    		items = new Vector<Object>();

    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Rebinds every row so the read badges and avatars reflect any state changed while the
     * fragment was away.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (adapter != null)
    		adapter.notifyDataSetChanged();
    }

}
