/*
 * Collects a trimmed subject and message, puts them in the shared pending post, and runs a
 * post-submit task against the url from the intent. The send button is the only view that submits;
 * any other click handed to onClick closes the screen. The task's callbacks switch the loading
 * flag, clear the shared post, broadcast a thread-created event on success and then show the
 * result dialog.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.ApiResponse;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;

/**
 * Starts a new discussion thread: a subject and a message, posted to the discussion url given in
 * the extra "com.dub.app.web_post_data" (the post goes out as AppState.pendingPost). The outcome is
 * shown in a dialog; after a success the screen closes.
 */
public class PostThreadDiscussionDetailScreen extends ca.torvotix.ui.FragmentActivity implements View.OnClickListener {

	/**
	 * Discussion url from the intent; when it is null or empty, every send is a no-op.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_post_thread_detail);
		url = getIntent().getStringExtra("com.dub.app.web_post_data");
		setupHeader(getString(R.string.new_post_threaded_discussion), getString(R.string.back), this);
		findViewById(R.id.post_thread_send_id).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() != R.id.post_thread_send_id) {
			finish();
			return;
		}
		String title = ((EditText) findViewById(R.id.post_thread_title_id)).getText().toString().trim();
		String body = ((EditText) findViewById(R.id.post_thread_body_id)).getText().toString().trim();
		// A tap while a task is loading is ignored, so only one post runs at a time. Fields that
		// are blank after trimming send nothing and show no message.
		if (isLoading() || StringUtils.isEmpty(url) || StringUtils.isEmpty(title) || StringUtils.isEmpty(body)) {
			return;
		}
		AppState.pendingPost = new JsonDocument(new Hashtable());
		AppState.pendingPost.put("title", title);
		AppState.pendingPost.put("body", body);
		// Cache key is the current course's section id, or the url itself when no course is set.
		String cacheKey = AppState.currentCourse == null ? url : AppState.currentCourse.getSectionId();
		new CoursesLoadTask.PostSubmitTask(this, url, cacheKey, true) {
			@Override
			protected void onPreExecute() {
				setLoading(true);
			}

			@Override
			protected void onPostExecute(Object result) {
				setLoading(false);
				// The pending post is cleared before the finishing check, so it is dropped even
				// when the activity is already going away.
				AppState.pendingPost = null;
				if (isFinishing()) {
					return;
				}
				ApiResponse response = (ApiResponse) result;
				// Success needs a response whose "responseCode" is the string "200"; a null result
				// counts as failure.
				final boolean posted = response != null && "200".equals(response.getString((Object) "responseCode"));
				String message = posted ? getString(R.string.post_treaded_discussion_success_msg)
						: getString(R.string.post_treaded_discussion_error_msg);
				if (posted) {
					org.greenrobot.eventbus.EventBus.getDefault().post(new ca.torvotix.common.events.ThreadCreatedEvent());
				}
				DialogFactory.createDialog(PostThreadDiscussionDetailScreen.this, "", getString(R.string.ok), null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// After a failure the screen stays open, so the typed text can be
								// sent again.
								if (posted) {
									finish();
								}
							}
						}, message).show();
			}
		}.execute();
	}
}
