/*
 * Turns the dialog's typed text into a discussion reply post and reports the outcome back to the
 * attached ReplyView. setMessage keeps the latest text; post rejects empty text with an error,
 * otherwise puts the title, body, thread and message ids in shared app state and starts a task
 * against the course's discussions url on a one-thread executor. The task holds the view only
 * weakly and on completion calls showProgress, then onPostSucceeded or showError depending on
 * whether a response came back. post does nothing until attach has supplied a view, and detach
 * cancels the task and shuts the executor, which attach replaces on reuse.
 */
package ca.torvotix.courses.discussion;

import android.content.Context;

import ca.torvotix.AppConfig;
import ca.torvotix.AppState;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.CoursesLoadTask;

import com.c.a.model.ApiResponse;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplyPresenterImpl implements ReplyPresenter {

    private Context context;
    private ReplyView view;
    /**
     * Starts empty, so post reports the empty-message error until some text has been entered.
     */
    private String message = "";

    private BaseTask postTask;
    /**
     * One thread runs posts one at a time; detach shuts it down and attach creates a new one, so
     * the presenter can be attached again.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private ActionEvent reply;

    public ReplyPresenterImpl(final ActionEvent reply,
                              final Context context) {
        this.reply = reply;
        this.context = context;
    }

    /**
     * The document wraps a raw Hashtable; a reply body "Thanks" yields the keys title, body,
     * threadId and messageId, with body set to "Thanks" and the rest taken from the event.
     */
    private JsonDocument buildParams(NotificationStore.CalendarEvent event, String body) {
        Hashtable paramsMap = new Hashtable();
        JsonDocument params = new JsonDocument(paramsMap);

        params.put("title", event.getTitle());
        params.put("body", body);
        params.put("threadId", event.getThreadId());
        params.put("messageId", event.getMessageId());
        return params;
    }

    /**
     * Profile url plus course id: with profile url "base" and course id 42 the result is
     * "base/42/discussions2".
     */
    private String buildUrl(NotificationStore.CalendarEvent event) {
        return AppConfig.ProfileHolder.getProfile().getValue("url") + "/" + event.getCourseId() + "/discussions2";
    }

    @Override
    public void post() {
        // Without an attached view the call is ignored entirely, including the empty-message
        // check.
        if (view != null) {

            if (StringUtils.isEmpty(message)) {
                view.showError(context.getString(R.string.on_post_empty_message_text));
                return;
            }
            // Input is disabled before the task is created; the task disables it again in
            // onPreExecute and re-enables it when a result arrives.
            view.hideProgress();
            // The post task reads its parameters from this shared state
            AppState.pendingPostParams = buildParams(reply.notification, message);

            // The task runs on this presenter's own single thread, and the reference is kept so
            // detach can cancel it.
            postTask = (BaseTask) new PostResultTask(context,
                    buildUrl(reply.notification), view)
                    .executeOnExecutor(executor);
        }

    }

    @Override
    public void attach(final ReplyView view) {
        this.view = view;
        // A detached presenter holds a shut-down executor that rejects new tasks, so it is
        // replaced before reuse.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        // Shows the notification title in the view as soon as it is attached.
        view.setPostName(reply.notification.getTitle());

    }

    @Override
    public void setMessage(final String string) {
        this.message = string;
    }

    @Override
    public void detach() {
        // With the view cleared, later post calls are no-ops; the task is cancelled with true as
        // its argument before the executor is shut down to new work.
        view = null;
        if (postTask != null) {
            postTask.cancel(true);
        }
        executor.shutdown();
    }


    /**
     * Posts through the inherited submit task with an empty string and false as its last two
     * arguments, and reports to the view only while the view is still reachable.
     */
    private static class PostResultTask extends CoursesLoadTask.PostSubmitTask {

        private final WeakReference<ReplyView> viewRef;

        private PostResultTask(final Context context,
                               final String url,
                               final ReplyView view) {
            super(context, url, "", false);
            // Weak reference, so a pending task does not keep a closed dialog alive; the result
            // handler checks it for null before use.
            viewRef = new WeakReference<>(view);
        }


        /**
         * A null response counts as failure; either way input is re-enabled first, then success or
         * a generic post error is shown.
         */
        protected void handleResult(ApiResponse response) {
            if (response != null) {
                final ReplyView view = viewRef.get();
                if (view != null) {
                    view.showProgress();
                    view.onPostSucceeded();
                }
            } else {
                final ReplyView view = viewRef.get();
                if (view != null) {
                    view.showProgress();
                    view.showError(context.getString(R.string.common_error_post_message_text));
                }
            }
        }

        @Override
        protected void onPostExecute(final Object o) {
            // The result arrives untyped and is cast to ApiResponse before handling.
            handleResult((ApiResponse) o);
        }

        @Override
        protected void onPreExecute() {
            // Disables input again as the task starts.
            viewRef.get().hideProgress();
        }
    }
}
