/*
 * Runs the tablet threaded-discussion screen: a non-swipeable three-page pager (thread list, posts
 * of the selected post, new-discussion form) driven by subheader buttons, an overflow popup and a
 * bottom reply bar. Page changes happen only through the show* methods, which move the pager and
 * set which subheader buttons are visible. The static AppState fields (selectedCourse,
 * selectedThread, selectedPost, pendingPost, courseCache) are shared with the child pages and
 * tasks, and the submit paths fill them before starting a task. The inner tasks refresh, reply to
 * or create threads, patch the cached entries with the result, show a dialog and reload a page.
 * onActivityCreated must run before any show* method, because it builds the pager, adapter and
 * section these methods use.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.PostThreadDiscussionFragment;
import ca.torvotix.naitmobileprod.ui.ThreadDiscussionFragment;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.CacheFetchTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.ui.CourseScreenListener;
import ca.torvotix.ui.DiscussionListener;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.EnablePagingViewPager;
import ca.torvotix.widgets.OverflowPopup;

import com.platform.core.util.StringUtils;
import com.c.a.model.ApiResponse;
import com.c.a.model.CourseList;
import com.c.a.model.JsonDocument;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Host fragment for the three discussion pages; it handles its own clicks and editor actions, and
 * its DiscussionListener methods do nothing here because loading is delegated to the child page
 * fragments.
 */
public class TabletThreadDiscussionsFragment extends Fragment implements OnClickListener, OnItemClickListener, OnEditorActionListener,
																			DiscussionListener 
{
	/**
	 * Copied into each page's arguments only when the adapter first builds that page, so a later
	 * change does not reach pages that already exist.
	 */
	public boolean isPrivate = false;
	/**
	 * Hosting activity, cast in onAttach; used to switch between course screens after navigation
	 * or thread creation.
	 */
	private CourseScreenListener listener;
	
    private EnablePagingViewPager pager = null; 
    private ThreadPagerAdapter pagerAdapter = null;
    /**
     * ViewPager keeps this many pages on each side of the current one, and with three pages that
     * covers all of them, so no page is torn down when jumping between 0 and 2.
     */
    private final int offscreenPageLimit = 3;
    /**
     * Taken from AppState.selectedBaseUrl in onActivityCreated and again in showThreadDiscussion;
     * when it is blank the new-thread send button does nothing.
     */
    private String baseUrl;
    /**
     * Snapshot of AppState.selectedCourse; the adapter and the show* methods call getSectionId()
     * on it, so it must be set before any page is built or shown.
     */
    private CourseList.CourseItem section;
    /**
     * Pager index: 0 is the thread list, 1 the posts of the selected post, 2 the new-discussion
     * form. ReplyThreadTask always refreshes page 1.
     */
    private int currentPage;
    private EditText replyEditText;
    //true field 
	protected static String trueValue = "true";
	private Hashtable<String, WeakReference<BaseTask>> taskCache = new Hashtable<String, WeakReference<BaseTask>>();
	private boolean loaded = false;
	/**
	 * When true, hides both the new-topic button and the reply bar.
	 */
	private boolean postReplyDisabled = false;
	/**
	 * Rebuilt on every overflow tap; a tap on its item comes back to onClick with id
	 * popup_list_item_id.
	 */
	protected OverflowPopup popupMenu;
	/**
	 * Bottom reply bar: hidden on the list page, shown on the post page only when a reply is
	 * allowed.
	 */
	private LinearLayout postReplyContainer;
	
	/**
	 * Requires the activity to implement CourseScreenListener; otherwise it rethrows
	 * ClassCastException with its own message.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try
		{
			this.listener = (CourseScreenListener)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	/**
	 * All views are found in the activity's hierarchy, not the fragment's own view. section and
	 * baseUrl are assigned before the adapter is attached, because getItem copies them into each
	 * page's arguments.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		this.postReplyContainer = (LinearLayout)getActivity().findViewById(R.id.post_reply_container_id); 
		this.postReplyContainer.setVisibility(View.GONE);
		String threadTitle = " ";
		if(AppState.selectedThread != null)
		{
			threadTitle = AppState.selectedThread.getTitle();
		}
		configureSubheader("", this);
		Style.applyStyle(getActivity());
		
		//set the color 
		LightingColorFilter lcf = new LightingColorFilter(0, 0);
		ImageView btn_send = (ImageView)getActivity().findViewById(R.id.reply_to_discussion);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_send_action);
		drawable.setColorFilter(lcf);
		btn_send.setImageDrawable(drawable);
		btn_send.setOnClickListener(this);
		
		this.replyEditText = (EditText)getActivity().findViewById(R.id.reply_discussion_text_id);
		this.replyEditText.setOnEditorActionListener(this);  
		
		// A missing or blank profile value gives false; "true" in any case gives true; any other
		// text gives false.
		String postReplyDisabledStr = AppState2.ProfileHolder.getProfile().get("postReplyDiscussionsDisabled");
		this.postReplyDisabled = parseBoolean(postReplyDisabledStr, false);
		
		setHeaderVisible(false);
		this.section = AppState.selectedCourse;
		this.baseUrl = AppState.selectedBaseUrl;
		this.currentPage = 0;
		this.pagerAdapter = new ThreadPagerAdapter(getChildFragmentManager());
		this.pager = (EnablePagingViewPager)getActivity().findViewById(R.id.threaded_discussions_pager);
		// Swiping is off, so the visible page changes only through setCurrentItem in the show*
		// methods.
		this.pager.setPagingEnabled(false);
		this.pager.setOffscreenPageLimit(this.offscreenPageLimit);
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setCurrentItem(this.currentPage, true);
	}
	
	/**
	 * No view id has a case, so every list item click falls to default and nothing happens.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		int id = arg1.getId();
		switch(id)
		{
			default:
				break;
		}
	}
	
	/**
	 * Dispatches on the clicked view's id, covering the subheader buttons, the reply send button
	 * and the overflow popup item.
	 */
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch(id)
		{
			// Back navigation: if no thread is selected it falls back to the first entry of the
			// course's cached response, so the list page has a header title when that entry
			// exists.
			case R.id.action_subheader_navigation_id:
				hideKeyboard();
				if(AppState.selectedThread == null)
				{
					ApiResponse courseCacheItem = AppState.courseCache.get(section.getSectionId());
					if(courseCacheItem != null)
					{
						ApiResponse.Entry[] entries = courseCacheItem.getEntries();
						if(entries != null && entries.length > 0)
						{
							AppState.selectedThread = entries[0];
						}
					}
				}
				listener.showScreen(TabletCoursesScreen.THREAD_DISCUSSIONS);
				showThreadDiscussion();
				break;
			// Has no action here; refreshing is reached through the overflow popup's item instead.
			case R.id.subheader_refresh_view_id:
				break;  
			case R.id.subheader_optional_view_id:
				showNewDiscussionTab();
				break;
			// This subheader button is made visible only by showNewDiscussionTab and acts as the
			// new-thread send button. A busy activity returns early so a second tap cannot submit
			// twice, and title and body must both be non-blank before they are trimmed and sent.
			case R.id.subheader_search_view_id:
				if (((FragmentActivity)getActivity()).isBusy())
				{
					return;
				}
				hideKeyboard();
				if (!StringUtils.isBlank(this.baseUrl))
				{
					TextView dTitleView = (TextView)getActivity().findViewById(R.id.new_discussion_title_id);
					TextView dBodyView = (TextView)getActivity().findViewById(R.id.new_discussion_body_id);
					String title = null;
					String body = null;
					if(dTitleView != null)
					{
						title = dTitleView.getText().toString();
					}
					if(dBodyView != null)
					{
						body = dBodyView.getText().toString();
					}
					if(!StringUtils.isBlank(title) && 
						!StringUtils.isBlank(body))
					{
						createThread(title.trim(), body.trim());
					}
					else 
					{
						Toast toast = Toast.makeText(getActivity(), getString(R.string.required_field_msg), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break; 
			case R.id.subheader_overflow_view_id:
				showOverflowMenu(v);
				break;
			// Reply send: the text is read by id, cleared before the request and trimmed; blank
			// input is ignored without a message.
			case R.id.reply_to_discussion:
				if (((FragmentActivity)getActivity()).isBusy())
					return;
				hideKeyboard();
				String replyStr = ((EditText)getActivity().findViewById(R.id.reply_discussion_text_id)).getText().toString();
				if (!StringUtils.isBlank(replyStr))
				{
					((EditText)getActivity().findViewById(R.id.reply_discussion_text_id)).setText("");
					replyToThread(replyStr.trim());
				}
				break;
			// The popup row's tag holds its label, and only the refresh label is handled; a
			// selected thread is required. The case then falls into default, which only breaks.
			case R.id.popup_list_item_id:
				{
					if(popupMenu.isShowing())
					{
						popupMenu.dismiss();
					}
					String tag = (String)v.getTag();
					if(getString(R.string.refresh).equals(tag))
					{
						if (((FragmentActivity)getActivity()).isBusy() || AppState.selectedThread == null)
							return;
						RefreshThreadTask refreshTask = new RefreshThreadTask((FragmentActivity)getActivity(), baseUrl, section.getSectionId(), AppState.selectedThread.getId(), true, true);
						refreshTask.execute();
					}
				}
			default:
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflating with a null parent means the root's layout_* attributes are not applied from a
		// container.
		return inflater.inflate(R.layout.widget_threaded_discussions_fragment, null);
	}
	
	@Override
	public void loadDiscussions(String url, String sectionId, boolean useCache, boolean forceRefresh)
	{
	}
	
	@Override
	public void refreshDiscussions()
	{
	}
	
	/**
	 * Tints every subheader icon by multiplying with #555555 and adding 0, so a white pixel (255
	 * per channel) becomes 0x55 = 85 per channel, i.e. #555555. The navigation area gets the
	 * passed listener and the other buttons get this fragment. A missing view throws; the catch
	 * prints it and skips the remaining steps.
	 */
	protected void configureSubheader(String title, OnClickListener listener)
	{
		try
		{
			((TextView)getActivity().findViewById(R.id.subheader_title_id)).setText(title);
			((TextView)getActivity().findViewById(R.id.subheader_title_id)).setTextColor(Color.parseColor("#555555"));
			((RelativeLayout)getActivity().findViewById(R.id.action_subheader_navigation_id)).setOnClickListener(listener);
			
			LightingColorFilter lcf = new LightingColorFilter(Color.parseColor("#555555"), 0);
			//overflow 
			LinearLayout lMenu = (LinearLayout)getActivity().findViewById(R.id.subheader_overflow_id);
			lMenu.setVisibility(View.VISIBLE);
			ImageView btn_overflow = (ImageView)getActivity().findViewById(R.id.subheader_overflow_view_id);
			Drawable drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
			drawable.setColorFilter(lcf);
			btn_overflow.setImageDrawable(drawable);
			btn_overflow.setOnClickListener(this);
			
			//icon 
			ImageView btn_new_discussion = (ImageView)getActivity().findViewById(R.id.subheader_icon_view_id);
			Drawable icon_new = getResources().getDrawable(R.drawable.ic_action_back);
			icon_new.setColorFilter(lcf);
			btn_new_discussion.setImageDrawable(icon_new);
			
			//new topic 
			ImageView btn_newtopic = (ImageView)getActivity().findViewById(R.id.subheader_optional_view_id);
			Drawable drawable_ = getResources().getDrawable(R.drawable.ic_action_new);
			drawable_.setColorFilter(lcf);
			btn_newtopic.setImageDrawable(drawable_);
			btn_newtopic.setOnClickListener(this);
			
			//send 
			ImageView btn_send = (ImageView)getActivity().findViewById(R.id.subheader_search_view_id);
			Drawable send_draw = getResources().getDrawable(R.drawable.ic_send_action);
			send_draw.setColorFilter(lcf);
			btn_send.setImageDrawable(send_draw);
			btn_send.setOnClickListener(this);
			
			//refresh
			ImageView btn_refresh = (ImageView)getActivity().findViewById(R.id.subheader_refresh_view_id);
			Drawable refresh_draw = getResources().getDrawable(R.drawable.ic_action_refresh);
			refresh_draw.setColorFilter(lcf);
			btn_refresh.setImageDrawable(refresh_draw);
			btn_refresh.setOnClickListener(this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns to page 0 and re-reads baseUrl. The header appears only when a thread is selected.
	 * The new-topic button is shown only for an unlocked thread with replies allowed; otherwise it
	 * keeps the state left by the previous page, and the other two pages hide it.
	 */
	public void showThreadDiscussion()
	{
		if(this.pagerAdapter != null)
		{
			this.currentPage = 0;
			this.baseUrl = AppState.selectedBaseUrl;
			if(this.postReplyContainer != null)
			{
				this.postReplyContainer.setVisibility(View.GONE);
			}
			setHeaderVisible(false);
			if(AppState.selectedThread != null)
			{
				setHeaderVisible(true);
				String topicTitle = AppState.selectedThread != null ? AppState.selectedThread.getTitle() : " ";
				setSubheaderTitle(topicTitle);
				if(!AppState.selectedThread.isLocked() && !postReplyDisabled)
				{
					setOptionalViewVisible(true);
				}
			}
			setIconViewVisible(false);
			setSearchViewVisible(false);
			setOverflowViewVisible(true);
			pager.setCurrentItem(this.currentPage, true);
			// load list of thread discussions
			ThreadDiscussionFragment discussionFragment = (ThreadDiscussionFragment)this.pagerAdapter.getItem(this.currentPage);
			if (discussionFragment != null)
			{
				discussionFragment.loadDiscussions(this.baseUrl, this.section.getSectionId(), true, true);
			}
		}
	}
	
	/**
	 * Page 1 shows the posts of AppState.selectedPost, with the back icon visible. The reply bar
	 * is revealed only when the page fragment exists, the post is unlocked and replies are
	 * allowed; selectedPost is dereferenced there, so it must be set.
	 */
	public void showPostReplyTab()
	{
		if(this.pagerAdapter != null)
		{
			this.currentPage = 1;
			pager.setCurrentItem(this.currentPage, true);
			String selectedTitle = AppState.selectedPost != null ? AppState.selectedPost.getTitle() : " ";
			setSubheaderTitle(selectedTitle);
			setIconViewVisible(true);
			setOptionalViewVisible(false);
			setSearchViewVisible(false);
			setOverflowViewVisible(false);
			// load list of thread discussions
			PostThreadDiscussionFragment threadDiscussionFragment = (PostThreadDiscussionFragment)this.pagerAdapter.getItem(this.currentPage);
			if (threadDiscussionFragment != null)
			{
				threadDiscussionFragment.loadDiscussions(this.baseUrl, this.section.getSectionId(), true, true);
				if(this.postReplyContainer != null &&
					!AppState.selectedPost.isLocked() && !this.postReplyDisabled)
				{
					this.postReplyContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Page 2 shows the send button and clears the title and body fields, so a previous draft is
	 * never resubmitted.
	 */
	public void showNewDiscussionTab()
	{
		if(this.pagerAdapter != null)
		{
			this.currentPage = 2;
			pager.setCurrentItem(this.currentPage, true);
			String selectedTitle = getString(R.string.new_post_threaded_discussion);
			setSubheaderTitle(selectedTitle);
			setIconViewVisible(true);
			setOptionalViewVisible(false);
			setSearchViewVisible(true);
			setOverflowViewVisible(false);
			
			//reset the components
			TextView title = (TextView)getActivity().findViewById(R.id.new_discussion_title_id);
			TextView body = (TextView)getActivity().findViewById(R.id.new_discussion_body_id);
			if(title != null)
			{
				title.setText("");
			}
			if(body != null)
			{
				body.setText("");
			}
		}
	}
	
	/**
	 * Clears selectedThread after switching pages, so createThread sends no threadId and
	 * handleCreateResponse takes its new-thread branch. The subheader title set here replaces the
	 * one showNewDiscussionTab just set.
	 */
	public void startNewDiscussionForum()
	{
		setHeaderVisible(true);
		this.showNewDiscussionTab();
		setSubheaderTitle(getString(R.string.new_threaded_discussion_forum));
		AppState.selectedThread = null;
	}
	
	protected void setSubheaderTitle(String title)
	{
		((TextView)getActivity().findViewById(R.id.subheader_title_id)).setText(title);
	}
	
	/**
	 * Each set*Visible helper looks its view up by id and sets VISIBLE or GONE; a missing view
	 * throws NullPointerException, which these helpers do not catch.
	 */
	protected void setHeaderVisible(boolean visible)
	{
		int visibility = View.GONE;
		if(visible)
		{
			visibility = View.VISIBLE;
			getActivity().findViewById(R.id.threaded_discussion_header_id).setVisibility(visibility);
		}
		else
		{
			getActivity().findViewById(R.id.threaded_discussion_header_id).setVisibility(visibility);
		}
	}
	
	/**
	 * Hides or shows the navigation container together with the icon, so hiding the icon also
	 * removes the back tap target.
	 */
	protected void setIconViewVisible(boolean visible)
	{
		int visibility = View.GONE;
		
		RelativeLayout actionBack = (RelativeLayout)getActivity().findViewById(R.id.action_subheader_navigation_id);
		if(visible)
		{
			visibility = View.VISIBLE;
			getActivity().findViewById(R.id.subheader_icon_view_id).setVisibility(visibility);
			actionBack.setVisibility(visibility);
		}
		else
		{
			getActivity().findViewById(R.id.subheader_icon_view_id).setVisibility(visibility);
			actionBack.setVisibility(visibility);
		}
	}
	
	protected void setOptionalViewVisible(boolean visible)
	{
		int visibility = View.GONE;
		if(visible)
		{
			visibility = View.VISIBLE;
			getActivity().findViewById(R.id.subheader_optional_view_id).setVisibility(visibility);
		}
		else
		{
			getActivity().findViewById(R.id.subheader_optional_view_id).setVisibility(visibility);
		}
	}
	
	protected void setOverflowViewVisible(boolean visible)
	{
		int visibility = View.GONE;
		if(visible)
		{
			visibility = View.VISIBLE;
			getActivity().findViewById(R.id.subheader_overflow_view_id).setVisibility(visibility);
		}
		else
		{
			getActivity().findViewById(R.id.subheader_overflow_view_id).setVisibility(visibility);
		}
	}
	
	protected void setSearchViewVisible(boolean visible)
	{
		int visibility = View.GONE;
		if(visible)
		{
			visibility = View.VISIBLE;
			getActivity().findViewById(R.id.subheader_search_view_id).setVisibility(visibility);
		}
		else
		{
			getActivity().findViewById(R.id.subheader_search_view_id).setVisibility(visibility);
		}
	}
	
	/**
	 * Uses the decor view's window token, so the soft keyboard closes whichever view holds focus.
	 */
	public void hideKeyboard() 
    {
    	try
    	{
	        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if(imm != null)
	        {
	        	imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	        }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Either action id 110 or IME_ACTION_SEND follows the same path as the reply button. Returning
	 * true consumes the action even when the activity is busy or the text is blank.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		if (actionId == 110 || actionId == EditorInfo.IME_ACTION_SEND) 
	    {
			if (((FragmentActivity)getActivity()).isBusy())
				return true;
			String replyStr = ((EditText)getActivity().findViewById(R.id.reply_discussion_text_id)).getText().toString();
			if (!StringUtils.isBlank(replyStr))
			{
				this.hideKeyboard();
				((EditText)getActivity().findViewById(R.id.reply_discussion_text_id)).setText("");
		    	replyToThread(replyStr.trim());
			}
	        return true;
	    }
		return false;
	}
	
	/**
	 * Examples: null or "  " gives defaultValue; "True" gives true; "yes" gives false.
	 */
	public static boolean parseBoolean(String booleanStr, boolean defaultValue)
	{
		if (StringUtils.isBlank(booleanStr))
			return defaultValue;
		return trueValue.equalsIgnoreCase(booleanStr);
	}
	
	
	private void createThread(String title, String body)
	{
		try
		{
			if(AppState.selectedCourse != null)
			{
				// The request body is staged in the static AppState.pendingPost and is not
				// passed to the task. "threadId" is added only when a thread is selected, and
				// nothing is sent without a selected course.
				AppState.pendingPost = new JsonDocument(new Hashtable());
				AppState.pendingPost.put("title", title);
				AppState.pendingPost.put("body", body);
				if(AppState.selectedThread != null)
				{
					AppState.pendingPost.put("threadId", AppState.selectedThread.getId());
				}
				// The section id comes from AppState.selectedCourse here, not from the section
				// field.
				CreateThreadTask createTask = new CreateThreadTask((FragmentActivity)getActivity(), this.baseUrl, AppState.selectedCourse.getSectionId(), true);
				createTask.execute();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * A reply needs a selected course and thread. It reuses the selected post's title and sends
	 * its messageId to mark the replied-to post. If AppState.selectedPost is null, the first put
	 * throws and the catch prints it, so nothing is submitted.
	 */
	private void replyToThread(String reply)
	{
		try
		{
			if(AppState.selectedCourse != null &&
				AppState.selectedThread != null)
			{
				AppState.pendingPost = new JsonDocument(new Hashtable());
				AppState.pendingPost.put("title", AppState.selectedPost.getTitle());
				AppState.pendingPost.put("body", reply);
				AppState.pendingPost.put("threadId", AppState.selectedThread.getId());
				AppState.pendingPost.put("messageId", AppState.selectedPost.getMessageId());
				ReplyThreadTask replyTask = new ReplyThreadTask((FragmentActivity)getActivity(), this.baseUrl, AppState.selectedCourse.getSectionId(), true);
				replyTask.execute();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Offsets are converted from dp to px as dp * density + 0.5, truncated toward zero. At density
	 * 2.0, x = -70 * 2 + 0.5 = -139.5, which becomes -139, and y = -36 * 2 + 0.5 = -71.5, which
	 * becomes -71.
	 */
	private void showOverflowMenu(View anchorView)
	{
		//get the popup view and show the menu list
		float scale = getResources().getDisplayMetrics().density;
		this.popupMenu = OverflowPopup.create(this.getActivity(), this);

		String[] menuItems =  new String[] { getString(R.string.refresh)};
		this.popupMenu.setItems(menuItems);
		int xoffset = (int)(-70 * scale + 0.5f);
		int yoffset = (int)(-36 * scale + 0.5f);
		this.popupMenu.showAsDropDown(anchorView, xoffset, yoffset);
	}
	
	
    /**
     * Keeps its own map of fragments keyed by page title, so repeated getItem calls return the
     * same instance. Each page is built once with baseUrl, isPrivate and sectionID arguments read
     * from the outer fields at that moment. A position outside 0 to 2 returns null.
     */
    public class ThreadPagerAdapter extends FragmentPagerAdapter 
    {
    	private LinkedHashMap<String, Fragment> fragmentCache;
    	/**
    	 * Serve both as cache keys and page titles; their count of three is getCount().
    	 */
    	private final String[] pageTitles = new String[] { "ThreadDiscussion", "PostThreadDiscussion", "NewThreadDiscussion" };
    	
    	
    	public ThreadPagerAdapter(FragmentManager fm) 
    	{
    		super(fm);
    		this.fragmentCache = new LinkedHashMap<String, Fragment>();
    	}

		@Override
		public Fragment getItem(int pos) 
		{
			Fragment fRet = null;
			switch(pos)
			{
				case 0:  //ThreadDiscussionFragment
					if(this.fragmentCache.containsKey(this.pageTitles[0]))
					{
						fRet = this.fragmentCache.get(this.pageTitles[0]);
					}
					else
					{
						fRet = new ThreadDiscussionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("baseUrl", baseUrl);
						bundle.putBoolean("isPrivate", isPrivate);
						bundle.putString("sectionID", section.getSectionId());
						fRet.setArguments(bundle);
						this.fragmentCache.put(this.pageTitles[0], fRet);
					}
					break;
				case 1: //PostThreadDiscussionFragment
					if(this.fragmentCache.containsKey(this.pageTitles[1]))
					{
						fRet = this.fragmentCache.get(this.pageTitles[1]);
					}
					else
					{
						fRet = new PostThreadDiscussionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("baseUrl", baseUrl);
						bundle.putBoolean("isPrivate", isPrivate);
						bundle.putString("sectionID", section.getSectionId());
						fRet.setArguments(bundle);
						this.fragmentCache.put(this.pageTitles[1], fRet);
					}
					break;
				case 2:  //TabletPostThreadDiscussionDetailFragment
					if(this.fragmentCache.containsKey(this.pageTitles[2]))
					{
						fRet = this.fragmentCache.get(this.pageTitles[2]);
					}
					else
					{
						fRet = new TabletPostThreadDiscussionDetailFragment();
						Bundle bundle = new Bundle();
						bundle.putString("baseUrl", baseUrl);
						bundle.putBoolean("isPrivate", isPrivate);
						bundle.putString("sectionID", section.getSectionId());
						fRet.setArguments(bundle);
						this.fragmentCache.put(this.pageTitles[2], fRet);
					}
					break;
				default:
					break;
			}
			return fRet;
		}
		
		@Override 
		public int getCount() 
		{
			return this.pageTitles.length;
		}
		
		/**
		 * A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return this.pageTitles[position];
		}
    }
    
    /**
     * Reloads the selected thread. On completion it ignores the response content and returns to
     * page 0, unless the activity is finishing, in which case it leaves the UI untouched.
     */
    private class RefreshThreadTask extends CoursesLoadTask.ThreadLoadTask
    {
    	boolean forceRefresh;
    	private String sectionId;
		private FragmentActivity activity;
    	/**
    	 * Takes forceRefresh before useCache but passes its last two arguments to the superclass
    	 * in swapped order; the only caller passes true for both.
    	 */
    	private RefreshThreadTask(FragmentActivity activity, String baseURL, String sectionId, String threadId, boolean forceRefresh, boolean useCache) 
		{
			super(activity, baseURL, sectionId, threadId, useCache, forceRefresh);
			this.activity = activity;
			this.sectionId = sectionId;
			this.forceRefresh = forceRefresh;
		}

		@Override
		protected void onPreExecute()
		{
			activity.showProgress(true);
		}
    	
    	@Override
		protected void onPostExecute(Object data) 
		{
			ApiResponse response = (ApiResponse)data;
			handleRefreshResponse(response);
		}
    	
    	protected void handleRefreshResponse(ApiResponse response) 
        {
        	if (activity.isFinishing())
        		return;
        	activity.showProgress(false);
        	showThreadDiscussion();
        }
    	
    }
   
    private class ReplyThreadTask extends CoursesLoadTask.PostSubmitTask
    {
    	private String sectionId;
		private FragmentActivity activity;
    	private ReplyThreadTask(FragmentActivity activity, String baseURL, String sectionId, boolean reloadOnSuccess) 
		{
			super(activity, baseURL, sectionId, reloadOnSuccess);
			this.sectionId = sectionId;
			this.activity = activity;
		}
    	
    	@Override
		protected void onPreExecute()
		{
			activity.showProgress(true);
		}

		@Override
		protected void onPostExecute(Object data) 
		{
			ApiResponse response = (ApiResponse)data;
			handleReplyResponse(response);
		}
		
		/**
		 * Handles only responses that carry a "Meta" table; without it no dialog is shown, the
		 * page is not reloaded and AppState.pendingPost is kept. A "200" responseCode, compared
		 * ignoring case, counts as success; any other code shows the error text followed by the
		 * server's responseMessage.
		 */
		@SuppressWarnings("unchecked")
		protected void handleReplyResponse(ApiResponse response) 
        {
        	if (activity.isFinishing())
        		return;
        	activity.showProgress(false);
        	try
        	{
	        	if(response != null)
	        	{
	        		Hashtable metaData = (Hashtable)response.get("Meta");
	        		if(metaData != null)
	        		{
	        			String msg = getString(R.string.post_treaded_discussion_success_msg);
	        			String responseCode = (String)metaData.get("responseCode");
		        		String responseMessage = (String)metaData.get("responseMessage");
		        		// A Meta table without responseCode throws here; the catch prints it, no
		        		// dialog appears and pendingPost stays set.
		        		if(responseCode.equalsIgnoreCase("200"))
		        		{
		        			msg = getString(R.string.post_treaded_discussion_success_msg);
		        			//fix the list of discussion thread 
		        			if(AppState.selectedThread != null &&
		        				AppState.selectedPost != null)
		        			{
		        				String messageId = AppState.selectedPost.getMessageId();
		        				if(!StringUtils.isBlank(messageId))
		        				{
		        					ApiResponse.Entry[] entries = response.getEntries();
			        				if(entries != null && entries.length > 0)
			        				{
			        					// The new reply is the first response entry. It is dropped
			        					// when the selected post already lists a post with the
			        					// same messageId. Otherwise the post's "posts" becomes a
			        					// one-element array holding only the reply, e.g. [A, B]
			        					// plus reply C gives [C].
			        					ApiResponse.Entry post = new ApiResponse.Entry(entries[0].getDocument());
			        					String postId = post.getMessageId();
			        					
			        					ApiResponse.Entry[] posts = AppState.selectedPost.getPosts();
			        					if(posts != null && posts.length > 0)
			        					{
			        						for(int i=0; i<posts.length; i++)
			        						{
			        							if(posts[i].getMessageId() != null &&
			        								posts[i].getMessageId().equalsIgnoreCase(postId))
			        							{
			        								post = null;
			        							}
			        						}
			        					}
			        					
			        					if(post != null)
			        					{
			        						AppState.selectedPost.put("posts", new ApiResponse.Entry[]{new ApiResponse.Entry(post.getDocument())});
			        					}
			        				}
			        					
		        					// Runs whenever messageId is non-blank, even with no response
		        					// entries. The first thread post whose messageId matches,
		        					// ignoring case, is replaced by a fresh Entry wrapping the
		        					// selected post's document, so the list page shows the updated
		        					// post.
		        					ApiResponse.Entry[] threads = AppState.selectedThread.getPosts();
		        					if(threads != null && threads.length > 0)
			        				{
			        					for(int i=0; i<threads.length; i++)
			        					{
			        						if(!StringUtils.isBlank(threads[i].getMessageId()))
			        						{
			        							if(threads[i].getMessageId().equalsIgnoreCase(messageId))
			        							{
			        								threads[i] = new ApiResponse.Entry(AppState.selectedPost.getDocument());
			        								break;
			        							}
			        						}
			        					}
			        				}
		        				}
		        			}
		        		}
		        		else
		        		{
		        			msg = getString(R.string.post_treaded_discussion_error_msg) + " " + responseMessage;
		        		}
		        		
		        		//refresh the content of the PostThreadDiscussionFragment
		        		PostThreadDiscussionFragment postFragment = (PostThreadDiscussionFragment)pagerAdapter.getItem(1);
		    			if (postFragment != null)
		    			{
		    				postFragment.loadDiscussions(TabletThreadDiscussionsFragment.this.baseUrl, TabletThreadDiscussionsFragment.this.section.getSectionId(), true, true);
		    				if(postFragment.getListView() != null)
		    				{
		    					postFragment.getListView().setSelectionAfterHeaderView();
		    				}
		    			}
		    			
		    			// Cleared and flagged for both success and error codes, but only when the
		    			// response had a Meta table.
		    			AppState.pendingPost = null;
		    			AppState.refreshNeeded = true;
		        		Dialog responseDialog = DialogFactory.createDialog(getActivity(), msg, getString(R.string.ok), null, new DialogInterface.OnClickListener() 
		        		{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										dialog.dismiss();
										break;
									default:
										break;
								}
							}
						});
		        		responseDialog.show();
	        		}
	        	}
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }
    }
    
    /**
     * Submits the staged AppState.pendingPost as a new thread, or as a first post when a thread is
     * selected, then updates the cache and the screen from the result.
     */
    private class CreateThreadTask extends CoursesLoadTask.PostSubmitTask
    {
    	private String sectionId;
		private FragmentActivity activity;
    	private CreateThreadTask(FragmentActivity activity, String baseURL, String sectionId, boolean reloadOnSuccess) 
		{
			super(activity, baseURL, sectionId, reloadOnSuccess);
			this.sectionId = sectionId;
			this.activity = activity;
		}
    	
    	@Override
		protected void onPreExecute()
		{
    		// Cleared before the request starts, so no post stays selected while the new thread is
    		// being created.
    		AppState.selectedPost = null;
			activity.showProgress(true);
		}

		@Override
		protected void onPostExecute(Object data) 
		{
			ApiResponse response = (ApiResponse)data;
			handleCreateResponse(response);
		}
		
		@SuppressWarnings("unchecked")
		protected void handleCreateResponse(ApiResponse response) 
        {
        	if (activity.isFinishing())
        		return;
        	activity.showProgress(false);
        	
        	try
        	{
        		if(response != null)
            	{
        			String msg = getString(R.string.post_treaded_discussion_success_msg);
        			String responseCode = "";
        			String responseMessage = "";
        			// The code and message are taken from the Meta table when present, otherwise
        			// from top-level response keys. Only the exact string "200" counts as success;
        			// on failure the dialog shows a space followed by responseMessage.
        			Hashtable metaData = (Hashtable)response.get("Meta");
        			if(metaData == null)
        			{
        				responseCode = response.getString("responseCode");
            			responseMessage = response.getString("responseMessage");
        			}
            		else 
            		{
            			responseCode = (String)metaData.get("responseCode");
	            		responseMessage = (String)metaData.get("responseMessage");
					}
            		
            		if((!StringUtils.isBlank(responseCode)) && ("200".equals(responseCode)))
            		{
            			// Starts a background CacheFetchTask for this section on
            			// BaseTask.THREAD_POOL_EXECUTOR rather than through execute().
            			new CacheFetchTask(activity, baseUrl, this.sectionId, true, true, "descending").executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
            			// New thread: the created entry is appended after the cached course's
            			// entries, and this response, with "Discussions" set to the combined
            			// array, replaces the cache entry. For example, cached [T1, T2] plus T3
            			// gives [T1, T2, T3]. With no cached course, the response is stored
            			// unchanged. The thread is then selected and the detail screen shown.
            			if(AppState.selectedThread == null)
            			{
            				ApiResponse.Entry[] entries = response.getEntries();
            				if(entries != null && entries.length > 0)
            				{
            					ApiResponse.Entry createdThread = entries[0];
            					ApiResponse cachedCourse = AppState.courseCache.get(this.sectionId);
            					if(cachedCourse != null)
            					{
            						List<ApiResponse.Entry> threads = new ArrayList<ApiResponse.Entry>();
            						ApiResponse.Entry[] thr = cachedCourse.getEntries();
            						if(thr != null && thr.length > 0)
            						{
            							threads.addAll(Arrays.asList(thr));
            						}
            						threads.add(createdThread);
            						response.put("Discussions", threads.toArray(new ApiResponse.Entry[0]));
            						AppState.courseCache.put(this.sectionId, response);
            					}
            					else
            					{
            						AppState.courseCache.put(this.sectionId, response);
            					}
            					AppState.selectedThread = createdThread;
            					listener.showScreen(TabletCoursesScreen.THREAD_DETAIL);
            				}
            			}
            			else
            			{
            				// Existing thread: the first response entry is dropped when any
            				// existing post's getId() equals the thread's id. Otherwise the
            				// thread's "posts" is replaced by a one-element array holding that
            				// entry.
            				String threadId = AppState.selectedThread.getId();
            				if(!StringUtils.isBlank(threadId))
            				{
            					ApiResponse.Entry[] entries = response.getEntries();
            					if(entries != null && entries.length > 0)
            					{
            						ApiResponse.Entry post = new ApiResponse.Entry(entries[0].getDocument());
            						
            						ApiResponse.Entry[] posts = AppState.selectedThread.getPosts();
            						if(posts != null && posts.length > 0)
            						{
            							for(int i=0; i<posts.length; i++)
            							{
            								if(posts[i].getId() != null &&
            									posts[i].getId().equalsIgnoreCase(threadId))
            								{
            									post = null;
            								}
            							}
            						}
            						if(post != null)
            						{
            	        				AppState.selectedThread.put("posts", new ApiResponse.Entry[]{new ApiResponse.Entry(post.getDocument())});
            						}
            					}
            				}
            			}
            		}
            		else
            		{
            			msg = " " + responseMessage;
            		}
            		
            		// Pressing OK closes the dialog and returns to page 0. A null response skips
            		// the dialog and goes straight back to page 0.
            		Dialog responseDialog = DialogFactory.createDialog(activity, msg, getString(R.string.ok), null, new DialogInterface.OnClickListener() 
            		{
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						switch(which)
    						{
    							case DialogInterface.BUTTON_POSITIVE:
    								dialog.dismiss();
    								showThreadDiscussion();
    								break;
    							default:
    								break;
    						}
    					}
    				});
            		responseDialog.show();
            	}
            	else
            	{
            		TabletThreadDiscussionsFragment.this.showThreadDiscussion();
            	}
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }
    }
}
