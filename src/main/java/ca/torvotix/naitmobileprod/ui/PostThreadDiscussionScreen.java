/*
 * Shows one discussion post and lets the user reply to it: pressing the send icon or the
 * keyboard's send action reads the reply field and calls submitReply, which records the reply in
 * AppState.pendingPost and starts a ReplyPostTask. When the task finishes, handleResponse splices
 * the server's returned reply into AppState.currentPost and AppState.currentThread, reloads the
 * list fragment from webUrl and shows a result dialog. State is shared through the static AppState
 * fields, so AppState.currentPost must be set before this screen starts, and onCreate finishes at
 * once if it is not.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ImageLoader;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.ui.CourseScreenListener;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.DialogFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.model.ApiResponse;
import com.c.a.model.JsonDocument;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;

public class PostThreadDiscussionScreen extends FragmentActivity
		implements DialogInterface.OnDismissListener, View.OnClickListener,
		TextView.OnEditorActionListener, ImageLoader, CourseScreenListener {
	/**
	 * Starts disabled in onCreate and is enabled only when replies are allowed for this post.
	 */
	private EditText replyText;
	/**
	 * Taken from AppState.currentPost in onCreate; supplies the title and message id of the post
	 * being replied to.
	 */
	private ApiResponse.Entry currentPost;
	/**
	 * Root of the reply URL built in submitReply, read from the profile value "url".
	 */
	private String baseUrl;
	/**
	 * Used after a reply to reload the thread in the list fragment.
	 */
	private String webUrl;
	private String sectionTerm;
	/**
	 * Set from the profile setting; when true the reply field stays disabled and no listeners are
	 * attached.
	 */
	private boolean repliesDisabled = false;
	/**
	 * Posts a reply and applies the server's answer to the shared thread state on the main thread.
	 */
	private class ReplyPostTask extends CoursesLoadTask.PostSubmitTask {
		private PostThreadDiscussionScreen screen;
		/**
		 * Kept so the thread can be reloaded with the same token after posting.
		 */
		private String token;

		private ReplyPostTask(PostThreadDiscussionScreen screen, String url,
				String token, boolean needsAuth) {
			super(screen, url, token, needsAuth);
			this.screen = screen;
			this.token = token;
		}

		@Override
		protected void onPreExecute() {
			screen.setLoading(true);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResponse((ApiResponse) result);
		}

		/**
		 * Does nothing if the screen is finishing or the response is null; any exception while
		 * handling it is printed and swallowed, which skips the reload and dialog.
		 */
		protected void handleResponse(ApiResponse response) {
			if (!screen.isFinishing()) {
				screen.setLoading(false);
				hideProgress();
				if (response != null) {
					try {
						String responseCode;
						String responseMessage;
						// The status may come nested under "Meta" or at the top level of the
						// response, so both places are checked.
						Hashtable meta = (Hashtable) response.get("Meta");
						if (meta == null) {

							responseCode = response.getString((Object) "responseCode");
							responseMessage = response.getString((Object) "responseMessage");
						}
						else {
							responseCode = (String) meta.get("responseCode");
							responseMessage = (String) meta.get("responseMessage");
						}

						String message = getString(R.string.post_treaded_discussion_success_msg);
						// Only the exact string "200" counts as success; any other code appends
						// the server's message to the error text.
						if("200".equals(responseCode)){
							// below code to replace current post with updated <id> field
							if(AppState.currentThread != null && AppState.currentPost != null){
								// Message id of the post that was replied to, used below to find
								// its entries in the thread.
								String newReplyMessageId = AppState.currentPost.getMessageId();
								if(!StringUtils.isEmpty(newReplyMessageId)){
									ApiResponse.Entry[] posts = response.getItems();
									ApiResponse.Entry newReply = null;
									if (posts != null && posts.length > 0) {
										// Only the first returned item is treated as the new
										// reply.
										newReply = new ApiResponse.Entry(posts[0].getData());
										String currentReplyId = newReply.getMessageId();

										// make sure the new reply isn't already among the current post's replies
										ApiResponse.Entry[] replies = AppState.currentPost.getItems();
										if (replies != null && replies.length > 0) {
											for (int c = 0; c < replies.length; c++) {
												// A case-insensitive id match means the reply is
												// already known, so nothing is inserted.
												if (replies[c].getMessageId() != null
														&& replies[c].getMessageId().equalsIgnoreCase(currentReplyId))
													newReply = null;
											}
										}
									}
									// store the new reply as the current post's posts
									if (newReply != null) {
										ApiResponse.Entry[] newPosts = new ApiResponse.Entry[1];
										newPosts[0] = new ApiResponse.Entry(newReply.getData());
										// The new reply replaces the post's "posts" list with a
										// single entry; this runs before the thread updates below
										// so they carry the reply.
										AppState.currentPost.put("posts",newPosts);
										// now replace the entry in the current thread with the same uniqueId
										ApiResponse.Entry[] threads = AppState.currentThread.getItems();
										for (int i = 0; threads != null && i < threads.length; i++) {
											if(threads[i].getString((Object) "uniqueId") != null
													&& threads[i].getString((Object) "uniqueId")
													.equals(
															AppState.currentPost.getString((Object) "uniqueId"))){
												// Writes through the thread's item array, so every
												// entry whose uniqueId equals the current post's is
												// replaced by that same object.
												AppState.currentThread.getItems()[i] = AppState.currentPost;	
											}
										}
									}

									// Runs even when no new reply was stored, replacing entries
									// whose message id matches the replied-to post with a fresh
									// copy of the current post's data.
									ApiResponse.Entry [] threads = AppState.currentThread.getItems();
									if (threads != null && threads.length > 0)
										for (int i = 0; i < threads.length; i++) {

											/* match the entry's message id with the id of the post
											 * that was replied to.
											 */
											if(!StringUtils.isEmpty(threads[i].getMessageId())
													&& threads[i].getMessageId().equalsIgnoreCase(newReplyMessageId)){
												// now replace it with a copy of the current post
												threads[i] = new ApiResponse.Entry(AppState.currentPost.getData());
											}

										}
								}
							}
						}else{
							message = getString(R.string.post_treaded_discussion_error_msg) + " "+responseMessage;
						}

						// fragment used as list fragment in PostThreadDiscussion layout
						final PostThreadDiscussionFragment fragment =
								(PostThreadDiscussionFragment) getSupportFragmentManager()
								.findFragmentById(R.id.list);

						if (fragment != null) {
							// Reloads the thread so the list shows the posted reply.
							fragment.loadThread(webUrl, token, true, true);
							if (fragment.getListView() != null) {
								// Posted to the list's queue so the selection runs after the
								// reload has updated the list, scrolling to the last row.
								fragment.getListView().post(new Runnable() {
									@Override
									public void run() {
										fragment.getListView().setSelection(
												fragment.getListView()
												.getCount()
												);
									}
								});
							}
						}	
						// Marks the post as delivered whether the server reported success or an
						// error.
						AppState.pendingPost = null; // clear pending post - reponse received
						AppState.postSubmitted = true;
						DialogFactory.createDialog(PostThreadDiscussionScreen.this, "",
								getString(R.string.ok), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									dialog.dismiss();
									break;
								}
							}
						}, message).show();
					}
					catch (Exception e) {
						ThrowableExtension.printStackTrace(e);

					}
				}
			}
		}
	}

	/**
	 * Does nothing unless both the current course and thread are set; for course id C1 and term W
	 * the URL is baseUrl + "/C1/discussions2?termcode=W", with both values URL-encoded.
	 */
	private void submitReply(String post) {

		try {
			if (AppState.currentCourse != null &&
					AppState.currentThread != null) {
				// The body sent is recorded in AppState.pendingPost until handleResponse clears
				// it.
				AppState.pendingPost = new JsonDocument(new Hashtable());
				AppState.pendingPost.put("title", currentPost.getTitle());
				AppState.pendingPost.put("body", post);
				AppState.pendingPost.put("threadId", AppState.currentThread.getId());
				AppState.pendingPost.put("messageId", currentPost.getMessageId());
				String url = baseUrl + "/" +
						StringUtils.urlEncode(AppState.currentCourse.getId())
						+ "/discussions2?termcode=" +
						StringUtils.urlEncode(AppState.currentCourse.getTermCode());

				ReplyPostTask replyPostTask = new ReplyPostTask(this, url, 
						AppState.currentCourse.getToken(), true);
				replyPostTask.execute();
			}
		}
		catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public void load(String url, ImageView view) {}

	/**
	 * Closes the screen when a dialog is dismissed, unless another dialog is still pending.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!hasPendingDialog()) {
			finish();
		}
	}

	@Override
	public void onBack() {}

	@Override
	public void onRefresh() {}

	@Override
	public void onErrorCode(int code) {}

	@Override
	public void onVisibilityChanged(boolean visible) {}

	@Override
	public void onItemSelected(Object item, int position) {}

	/**
	 * Listed action ids are always consumed, even while a post is loading, so the keyboard does
	 * not handle them itself.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case 110:
		case EditorInfo.IME_ACTION_SEND:
			if (!isLoading()) {
				EditText replyText = (EditText) findViewById(
						R.id.reply_discussion_text_id
						);
				String postText = replyText.getText().toString();
				
				// Empty text is ignored; otherwise the field is cleared before the trimmed text is
				// sent.
				if (!StringUtils.isEmpty(postText)) { 			
					((EditText) findViewById(R.id.reply_discussion_text_id)).setText("");
					submitReply(postText.trim());
				}
			} 
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			finish();
			break;
		case R.id.reply_to_discussion:
			// Ignored while a post is loading, which prevents starting a second submission.
			if (!isLoading()) {
				EditText replyText = (EditText) findViewById(
						R.id.reply_discussion_text_id
						);
				String postText = replyText.getText().toString();
				if (!StringUtils.isEmpty(postText)) { 	
					((EditText) findViewById(R.id.reply_discussion_text_id)).setText("");
					submitReply(postText.trim());
				}
			}
			break;
		
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_post_thread_discussion);

		// Without a current post there is nothing to show or reply to.
		currentPost = AppState.currentPost;
		if(currentPost == null){
			finish();
			return;
		}
		AppState.sendNotification(this, EventTracker.coursesDiscussionsEvent,
				AppState.NotificationAction.READ, currentPost.getTrackingId());

		String coursesBannerTitle = ((Intent) getIntent()).getStringExtra(
				"com.dub.app.banner_title");

		Intent intent = getIntent();
		webUrl = intent.getStringExtra("com.dub.app.web_url");
		sectionTerm = intent.getStringExtra("com.dub.app.course.sectionterm");
		
		// Both settings come from the shared profile; replies are allowed when the disabled flag
		// is missing.
		baseUrl = AppState2.ProfileHolder.getInstance().getValue("url");
		repliesDisabled = getBooleanSetting(
				AppState2.ProfileHolder.getInstance().getValue("postReplyDiscussionsDisabled"), false);
		if (coursesBannerTitle == null) {
			coursesBannerTitle = "";
		}
		Style.applyTheme(this);
		// zero multiply and add tints the send icon black
		int c = 0;
		LightingColorFilter filter = new LightingColorFilter(c, c);

		ImageView replyToThreadAction =
				(ImageView) findViewById(R.id.reply_to_discussion);
		Drawable d = getResources().getDrawable(R.drawable.ic_send_action);
		d.setColorFilter(filter);
		replyToThreadAction.setImageDrawable(d);

		replyText = (EditText) findViewById(R.id.reply_discussion_text_id);
		// Enabled only in the branch below, so a locked post, disabled replies or a missing
		// container leave the reply field unusable.
		replyText.setEnabled(false);

		LinearLayout replyContainer =
				(LinearLayout) findViewById(R.id.post_reply_container_id);
		if(replyContainer != null){
			if (!currentPost.isLocked() && !repliesDisabled) {
				replyContainer.setVisibility(View.VISIBLE);
				replyToThreadAction.setOnClickListener(this);
				replyText.setEnabled(true);
				replyText.setOnEditorActionListener(this);
			}
		}
		setupHeader(coursesBannerTitle, "", this);
		setupNavigation(
				false,
				false,
				false
				);
	}
}
