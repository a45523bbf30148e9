package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.CoursesLoadTask;

import com.c.a.model.ApiResponse;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of PostThreadDiscussionScreen (and of the tablet's thread pane): the post being answered
 * (AppState.currentPost) followed by its replies. loadThread fetches the thread again after a reply, takes the fresh copies of the
 * thread and the post, and shows them.
 */
public class PostThreadDiscussionFragment extends ListFragment {

	private final List<ApiResponse.Entry> rows = new ArrayList<ApiResponse.Entry>();
	private BaseAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public ApiResponse.Entry getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getActivity(), android.R.layout.simple_list_item_2, null);
				}
				ApiResponse.Entry post = getItem(position);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(post.getTitle());
				String body = post.getBody();
				((TextView) convertView.findViewById(android.R.id.text2)).setText(StringUtils.isEmpty(body) ? "" : Html.fromHtml(body));
				return convertView;
			}
		});
		setEmptyText(getString(R.string.msg_no_discussions));
		showPost(AppState.currentPost);
	}

	/**
	 * The tablet's thread pane: shows the post it selected (AppState.selectedPost), which it keeps
	 * up to date itself after a reply.
	 */
	public void loadDiscussions(String baseUrl, String sectionId, boolean refresh, boolean isDiscussion) {
		showPost(AppState.selectedPost);
	}

	private void showPost(ApiResponse.Entry post) {
		rows.clear();
		if (post != null) {
			rows.add(post);
			ApiResponse.Entry[] replies = post.getItems();
			if (replies != null) {
				for (ApiResponse.Entry reply : replies) {
					rows.add(reply);
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloads the current thread from url (the section's discussion list); the section's cached
	 * list is updated too. The token is the section's service token; the thread request itself
	 * authenticates with the user's credentials.
	 */
	public void loadThread(String url, String token, boolean useCache, boolean forceRefresh) {
		if (AppState.currentThread == null || AppState.currentCourse == null) {
			return;
		}
		final String threadId = AppState.currentThread.getId();
		new CoursesLoadTask.ThreadLoadTask(getActivity(), url, AppState.currentCourse.getSectionId(), threadId, useCache, forceRefresh) {
			@Override
			protected void onPostExecute(Object result) {
				if (result != null && isAdded()) {
					takeFreshCopies((ApiResponse) result, threadId);
					showPost(AppState.currentPost);
				}
			}
		}.execute();
	}

	/** Points AppState.currentThread and currentPost at the reloaded thread and post. */
	private static void takeFreshCopies(ApiResponse result, String threadId) {
		for (ApiResponse.Entry thread : result.getEntries()) {
			if (threadId != null && threadId.equals(thread.getId())) {
				AppState.currentThread = thread;
				String messageId = AppState.currentPost == null ? null : AppState.currentPost.getMessageId();
				ApiResponse.Entry post = messageId == null ? null : findPost(thread, messageId);
				if (post != null) {
					AppState.currentPost = post;
				}
				return;
			}
		}
	}

	private static ApiResponse.Entry findPost(ApiResponse.Entry parent, String messageId) {
		if (messageId.equalsIgnoreCase(parent.getMessageId())) {
			return parent;
		}
		ApiResponse.Entry[] posts = parent.getItems();
		if (posts != null) {
			for (ApiResponse.Entry post : posts) {
				ApiResponse.Entry found = findPost(post, messageId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
