/*
 * Hosts the thread fragment for AppState.currentDiscussion and finishes at once when no discussion
 * is selected. The banner takes the thread title, or else the intent's banner extra, and tapped
 * replies open PostThreadDiscussionScreen. LoadThreadTask does the reloads; the refresh button or
 * a ThreadCreatedEvent from the event bus starts it, and it ends by calling the fragment's
 * loadDiscussions. onResume also reloads the fragment when AppState.reloadRequested is set.
 * Event-bus registration happens in onStart and unregistration in onDestroy.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import ca.torvotix.AppState;
import ca.torvotix.common.events.ThreadCreatedEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.courses.CourseReplyDiscussionController;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ImageLoader;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.ui.CourseScreenListener;
import ca.torvotix.ui.FragmentActivity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.model.ApiResponse;
import com.app.config.tracking.EventTracker;

import org.greenrobot.eventbus.Subscribe;

public class ThreadDiscussionScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, ImageLoader, CourseScreenListener {
   
    private String webUrl;
    private String sectionTerm;
    private ApiResponse.Entry thread;
	private CourseReplyDiscussionController replyController;
	private String bannerTitle;

	@Override
	public void openPostScreen(Object object, int action) {
        if (object == null) {
            return;
        }

		try {
			AppState.currentPost = (ApiResponse.Entry) object;
			Intent intent = new Intent(this, PostThreadDiscussionScreen.class);

			intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back)); 
			intent.putExtra("com.dub.app.banner_title", bannerTitle); 
			intent.putExtra("com.dub.app.course.sectionterm", sectionTerm);
			intent.putExtra("com.dub.app.web_url", webUrl);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			
			EventTracker.getInstance().trackEventName(EventTracker.coursesDiscussionDetailEvent);
		}
		catch(Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	@Override
	public void load(String url, ImageView view) {
    }

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onThreadUpdated() {
	}
	
	@Override
	public void onPositionSelected(int position) {	
	}
	
	@Override
	public void onDataRefreshed() {

	}

	
	@Override
	public void onClick(View view) {
		
	    switch(view.getId()) {

	    case R.id.action_header_navigation_id:
	    case R.id.header_button_left_id:
	    	AppState.currentDiscussion = null;
		    this.finish();

		    break;
		
	    case R.id.header_refresh_view_id:
	    {
	    	 if (!isLoading()) {
	    		 LoadThreadTask threadTask = new LoadThreadTask(this, webUrl, sectionTerm, this.thread.getId(),true, true);
            	threadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	 }
	    }
		break;
	    default:
	    	
	    	;

	    }
	    
	}
	
	/**
	 * Forwards markAsRead before isPullToRefresh to the base task; both callers pass true for
	 * both.
	 */
	private class LoadThreadTask extends CoursesLoadTask.ThreadLoadTask {
		private String	sectionTerm;
		private ThreadDiscussionScreen			screen;
		boolean refresh = false;
		
		private LoadThreadTask(ThreadDiscussionScreen screen, String webUrl, String sectionTerm, String threadId, boolean isPullToRefresh, boolean markAsRead){
			super(screen, webUrl, sectionTerm, threadId, markAsRead, isPullToRefresh);
			this.screen = screen;
			this.sectionTerm = sectionTerm;
			this.refresh = isPullToRefresh;
		}

		/**
		 * Does nothing once the screen is finishing. Otherwise it hides the progress indicator
		 * and, if the fragment is found under R.id.list, makes it rebuild from AppState.
		 */
		protected void onLoaded(ApiResponse apiResponse) {

			if (this.screen.isFinishing())
				return;
		
			this.screen.setProgressVisible(false);

			ThreadDiscussionFragment fragment = (ThreadDiscussionFragment) ThreadDiscussionScreen.this.getSupportFragmentManager().findFragmentById(R.id.list);
			if (fragment != null)
               fragment.loadDiscussions(ThreadDiscussionScreen.this.webUrl, sectionTerm, true, true);	
				
		}
		
		@Override
		protected void onPostExecute(Object result) {

			onLoaded((ApiResponse) result);
			
		}
		@Override
		protected void onPreExecute() {
			screen.setProgressVisible(true);
	 	}
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_thread_discussion);
        
	     thread = AppState.currentDiscussion;

	     if (thread == null) {
	     	this.finish();
	    	return;
	     }
	    
		 bannerTitle = thread.getTitle();
		 
		 String fallbackTitle = getIntent().getStringExtra("com.dub.app.banner_title"); 
	     webUrl = getIntent().getStringExtra("com.dub.app.web_url"); 
	     sectionTerm = getIntent().getStringExtra("com.dub.app.course.sectionterm");
	    
	     // Registered as a lifecycle observer so the controller follows this activity's lifecycle
	     // events.
	     this.replyController = new CourseReplyDiscussionController(this, this.webUrl, R.id.header_optional_view_id , true);
		this.getLifecycle().addObserver(replyController);


		if (this.bannerTitle == null)
			this.bannerTitle = fallbackTitle == null ? "" : fallbackTitle;
			
		setupHeader(this.bannerTitle, "", this);
		
	    this.setHeaderButtonsVisible(false, true, false); 
	}

    @Override
	public void onDestroy() {
    	EventBusHelper.unregisterSafely(this);
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		
		if (!shouldStayOpen()) {
			this.finish();
		}
		
	}
	
	/**
	 * Delivered by the event bus while registered between onStart and onDestroy; it skips the
	 * reload while another load is running.
	 */
	@Subscribe
	public void onNewThreadDiscussionCreated(ThreadCreatedEvent event)
	{
		if (!isLoading()) {
		    LoadThreadTask threadTask = new LoadThreadTask(ThreadDiscussionScreen.this, webUrl, sectionTerm, this.thread.getId(), true, true);
           	threadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Reloads the fragment once, then clears AppState.pendingData and the request flag and
    	// records that the refresh happened on resume.
    	if (AppState.reloadRequested) {
    		ThreadDiscussionFragment fragment = (ThreadDiscussionFragment) this.getSupportFragmentManager().findFragmentById(R.id.list);

    		if (fragment != null)
    			fragment.loadDiscussions(this.webUrl, this.sectionTerm, true, true);

			AppState.pendingData = null;
    		AppState.reloadRequested = false;
    		AppState.refreshedOnResume = true;

    	}
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EventBusHelper.registerSafely(this);
    }
    @Override
    public void startActivity(Intent intent)
    {
        if (AppState.intentInterceptor != null)
        {
            AppState.intentInterceptor.route(intent);
            return;
        }
            
    	super.startActivity(intent);
    }
    
}
