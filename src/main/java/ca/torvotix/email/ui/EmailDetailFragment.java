/*
 * Shows one email message in a detail pane and lets the user act on it. onAttach deserializes the
 * message from the arguments and starts the requests for its content and attachment list.
 * onViewCreated binds the views, installs a WebViewClient that answers cid: image requests from
 * inline attachments, and starts the content task; its callback loads the HTML and fills the
 * attachment list. Tapping an attachment downloads it, turns it into a file or shared URI on a
 * background task, then launches a viewer, with a storage-permission round trip under request code
 * 203. The FAB actions (toggle read, delete, mute) update the caches, set the changed flag and
 * then take the same back-press path, which restores the list header and passes the flag to the
 * email host.
 */
package ca.torvotix.email.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.Updatable;
import ca.torvotix.email.AdapterListener;
import ca.torvotix.email.EmailAuthHelper;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.AttachmentCache;
import ca.torvotix.email.cache.EmailEnabledCache;
import ca.torvotix.email.cache.EmailPrefs;
import ca.torvotix.email.cache.HtmlUtils;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.email.cache.MuteCache;
import ca.torvotix.email.cache.ResponseUtils;
import ca.torvotix.email.model.Attachment;
import ca.torvotix.email.model.EmailContent;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.HtmlBody;
import ca.torvotix.email.view.AttachmentListAdapter;
import ca.torvotix.email.view.EmailContentTask;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.services.IntentLauncher;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

import com.app.config.tracking.EventTracker;
import com.c.a.model.HttpResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailDetailFragment extends AbstractEmailFragment implements View.OnClickListener {
    private View progressContainer;
    /**
     * Request for the message body, started in onAttach and consumed by the EmailContentTask in
     * loadEmailContent.
     */
    private Future<HttpResponse> contentFuture;
    /**
     * Download of the most recently tapped attachment, replaced on each tap and read by
     * captureViews, which can run right away or after a permission grant.
     */
    private Future<HttpResponse> attachmentFuture;
    /**
     * elapsedRealtime of the last accepted click; onClick drops clicks that arrive within 1000 ms
     * of it.
     */
    private long lastClickTime;
    private WebView webView;
    private TextView fromView, subjectView, ageView, badgeView;
    private ImageView attachmentIcon;
    private RecyclerView recyclerView;
    private AttachmentListAdapter attachmentAdapter;
    /**
     * selectedAttachment and mimeType are set together in onClick, and the callbacks and
     * createViewIntent read the fields when they run, not when their task started.
     */
    private Attachment selectedAttachment;
    private String mimeType;
    private EmailMessage emailMessage;
    /**
     * Filled lazily from AttachmentCache on the first cid: request, under LOCK.
     */
    private List<Attachment> attachments;
    private HeaderViews headerViews;
    private DubLabFabButtonCoordinator fabCoordinator;
    /**
     * showNavigation and showHeaderButton come from the device type in onAttach; tablet comes from
     * the fragment arguments.
     */
    private boolean showNavigation, showHeaderButton, tablet;
    private EmailHost emailStore;
    /**
     * Handed to the email host by the back-press path; the FAB actions set it before leaving the
     * detail view.
     */
    private boolean changed;
    /**
     * Static, so cid: resolution is serialized across every instance of this fragment, not just
     * within one.
     */
    private static final Object LOCK = new Object();
    // The slot of each cid: id, in the order the ids are first requested
    private final Map<String, Integer> cidSlots = new HashMap<>();

    /**
     * Uses AttachmentCache's viewer intent when it gives one; otherwise it builds a generic
     * ACTION_VIEW that grants read access to the URI and opens as a new document.
     */
    private Intent createViewIntent(Context context, Uri uri) {
        Intent intent = AttachmentCache.createViewerIntent(context, selectedAttachment, uri.toString(), mimeType);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setDataAndType(uri, mimeType);
        }
      return intent;
    }

    // Serves cid: requests from the inline images: the n-th distinct cid id gets the n-th inline image
    private WebResourceResponse resolveCidRequest(Uri uri) {
        if (uri == null) {
            return null;
        }

        final String scheme = uri.getScheme();
        if (!"cid".equals(scheme)) {
            return null;
        }

        WebResourceResponse resourceResponse = null;

        // shouldInterceptRequest can be called off the UI thread, and the slot map and the lazy
        // attachment load are shared, so the whole lookup, including the blocking download,
        // happens inside the lock.
        synchronized (LOCK) {
            Attachment attachment;
            if (attachments == null) {
                attachments = AttachmentCache.getAttachments();
            }
            // Keyed by the full URI string: cid:a first gets slot 0, then cid:b gets slot 1, and a
            // repeat of cid:a keeps slot 0. Slots are never removed.
            Integer cidIndex = cidSlots.get(uri.toString());
            if (cidIndex == null) {
                cidIndex = cidSlots.size();
                cidSlots.put(uri.toString(), cidIndex);
            }

            // If the cache still has no attachments, or the index has run past the list, nothing
            // is served.
            if (attachments != null && cidIndex < attachments.size()) {
                // counter advances only over inline image attachments; with [inline png, pdf,
                // inline jpg], slot 1 selects the jpg.
                int counter = 0;
                Iterator<Attachment> iterator = attachments.iterator();

                while (iterator.hasNext()) {
                    attachment = iterator.next();
                    if (!attachment.isInline() || !attachment.getContentType().contains("image"))
                        continue;

                    if (counter == cidIndex) {
                        try {
                            // Blocks on the download. The response JSON becomes an Attachment
                            // whose base64 data is decoded into the stream; a non-200 status,
                            // missing data or an exception leaves the result null, so the WebView
                            // falls back to its default handling.
                            HttpResponse response = EmailAuthHelper.fetchAttachment(ApiKeyCache.getApiKey(), attachment).get();
                            attachment = toAttachment(response);
                            InputStream inputStream = openAttachmentStream(attachment);
                            resourceResponse = inputStream == null ? null : new WebResourceResponse(attachment.getContentType(), "UTF-8", inputStream);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }

                        // Stops at the matching slot whether or not the download succeeded.
                        break;
                    }

                    counter++;
                }
            }

            return resourceResponse;
        }
    }

    /**
     * Only status 200 yields an Attachment parsed from the body's JSON. Other codes and a null
     * response give null, and a malformed body throws JSONException to the caller.
     */
    private Attachment toAttachment(HttpResponse response) throws JSONException {
        if (response == null) {
            return null;
        }

        return response.getStatusCode() == 200 ? new Attachment(new JSONObject(response.getBody().toString())) : null;
    }

    /**
     * Decodes the whole base64 payload into memory; an attachment without data gives no stream.
     */
    private InputStream openAttachmentStream(Attachment attachment) {
        if (attachment == null) {
            return null;
        }

        String data = attachment.getData();
        return data == null ? null : new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
    }

    /**
     * Installs the WebViewClient that sends each resource request through resolveCidRequest.
     * onViewCreated calls it before loadEmailContent, so it is in place before any HTML loads.
     */
    private void promptLogin() {
        if (webView == null) {
            return;
        }

        webView.setWebViewClient(new WebViewClient() {

            // The WebResourceRequest overload applies from API 21 and the String overload covers
            // older versions. Both pass non-cid or unresolved requests to super, so the WebView
            // loads them normally.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webRequest) {
                WebResourceResponse resourceResponse = resolveCidRequest(webRequest.getUrl());

                return resourceResponse == null ? super.shouldInterceptRequest(view, webRequest) : resourceResponse;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse resourceResponse = resolveCidRequest(Uri.parse(url));

                return resourceResponse == null ? super.shouldInterceptRequest(view, url) : resourceResponse;
            }
        });
    }

    /**
     * Views that belong to the activity's header, not this fragment's layout; they are looked up
     * once in ensureHeaderViews.
     */
    private static class HeaderViews {
        View navigationButton, iconView, searchView, filterHeader, sidebarButton;
        TextView titleView;
        ImageView backButton;
    }

    /**
     * doInBackground writes or locates the local copy of the downloaded attachment, and
     * onPostExecute hands the resulting Uri to the listener on the main thread.
     */
    private static class AttachmentOpenTask extends AsyncTask {
        private Attachment attachment;
        private Updatable<Uri> listener;
        private String mimeType;

        AttachmentOpenTask(Attachment attachment, String mimeType, Updatable<Uri> listener) {
            this.attachment = attachment;
            this.mimeType = mimeType;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return buildUri((Void[]) objects);
        }

        private Uri buildUri(Void... voids) {
            if (attachment == null) {
                return null;
            }

            // The name is "dl" plus the hash of the id's string form, so the same attachment id
            // always maps to the same name. Viewable types get a file URI and other types a shared
            // URI.
            String name = "dl" + String.valueOf(attachment.getId()).hashCode();
            return AttachmentCache.isViewable(mimeType) ? AttachmentCache.getFileUri(name, attachment) : AttachmentCache.getSharedUri(name, attachment);
        }

        protected void onPostExecute(Object aObject) {
            deliverUri((Uri) aObject);
        }

        protected void deliverUri(Uri uri) {
            if (listener != null) {
                listener.update(uri);
            }
        }
    }

    /**
     * Waits on the attachment download future off the main thread and parses the result into an
     * Attachment for the listener.
     */
    private static class AttachmentFetchTask extends AsyncTask {
        private Future<HttpResponse> future;
        private Updatable<Attachment> listener;

        AttachmentFetchTask(Future<HttpResponse> future, Updatable<Attachment> listener) {
            this.future = future;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchInBackground();
        }

        private Attachment fetchInBackground(Void... voids) {
            if (future == null) {
                return null;
            }

            try {
                HttpResponse response = future.get();
                // For a non-200 status it shows the service's error message as a toast, logs the
                // code and returns null.
                if (response.getStatusCode() == 200) {
                    return new Attachment(new JSONObject(response.getBody().toString()));
                } else {
                    String message = ResponseUtils.getErrorMessage(response);
                    ResponseUtils.showToast(message);
                    Log.w("Brightwell", "EmailDetailFragment AttachmentAsync, web service error, code:" + response.getStatusCode() + ", msg:" + message);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // A null result covers a missing future, an error status and any exception;
            // AttachmentFetchCallback treats it as failure.
            return null;
        }

        protected void onPostExecute(Object aObject) {
            deliverAttachment((Attachment) aObject);
        }

        protected void deliverAttachment(Attachment attachment) {
            if (listener != null) {
                listener.update(attachment);
            }
        }
    }

    /**
     * Tags each attachment card with its adapter position and sends clicks to this fragment's
     * onClick, which reads the position back from the tag.
     */
    private class AdapterBinder implements AdapterListener {
        @Override
        public void onItemCountChanged(int count, int offset) {
        }

        @Override
        public void onBindItemView(View view, int index) {
            view.setTag(index);
            view.setOnClickListener(EmailDetailFragment.this);
        }
    }

    private class ContentCallback implements Updatable<EmailContent> {
        @Override
        public void reset() {
        }

        @Override
        public void update(EmailContent content) {
            // The content task can finish after the fragment is detached; stopping here keeps it
            // from touching views that are gone.
            if (!isAdded()) {
                return;
            }

            if (content != null) {
                HtmlBody htmlBody = content.getHtmlBody();
                // Any cid: URLs in this HTML are answered by the WebViewClient installed in
                // promptLogin.
                webView.loadData(htmlBody.getHtml(), "text/html", "utf-8");
                List<Attachment> attachments = content.getAttachments();
                // With no attachments, the list keeps the visibility it has in the layout.
                if (attachments.size() > 0) {
                    attachmentAdapter = new AttachmentListAdapter(attachments, new AdapterBinder());
                    recyclerView.setAdapter(attachmentAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                setupFabMenu();
            }

            // The loading overlay is hidden even when the content is null, so a failed load does
            // not leave the spinner showing.
            setHeaderMode(false);
        }
    }

    private class AttachmentCallback implements Updatable<Uri> {
        private Context context;

        AttachmentCallback(Context context) {
            this.context = context;
        }

        @Override
        public void reset() {
        }

        @Override
        public void update(Uri uri) {
            // The overlay is hidden before the isAdded check, and setHeaderMode does its own
            // isAdded check.
            setHeaderMode(false);
            if (!isAdded()) {
                return;
            }

            if (uri == null) {
                return;
            }

            try {
                // Request code 22009 is matched in onActivityResult, which deletes the cached file
                // named by the result's url extra.
                startActivityForResult(createViewIntent(context, uri), 22009);
            } catch (ActivityNotFoundException e) {
                String message = "No installed viewer for mime-type:" + mimeType;
                Log.i("Brightwell", message, e);
                ResponseUtils.showToast(message);
            }
        }
    }

    private class AttachmentFetchCallback implements Updatable<Attachment> {
        private Context context;

        AttachmentFetchCallback(Context context) {
            this.context = context;
        }

        @Override
        public void reset() {
        }

        @Override
        public void update(Attachment attachment) {
            // Both failure and detachment end the busy state. Otherwise the chain continues: fetch
            // task, this callback, open task, AttachmentCallback, viewer.
            if (!isAdded() || attachment == null) {
                setHeaderMode(false);
                return;
            }

            AsyncTask<Void, ?, Uri> openTask = new AttachmentOpenTask(attachment, mimeType, new AttachmentCallback(context));
            openTask.executeOnExecutor(AppExecutors.getExecutor());
        }
    }

    /**
     * progressContainer holds a label whose text changes with each operation: loading, updating or
     * deleting.
     */
    private void setLoadingText(String text) {
        TextView textView = progressContainer.findViewById(R.id.text);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Shows or hides the progress overlay; once the fragment is detached it does nothing.
     */
    private void setHeaderMode(boolean busy) {
        if (!isAdded()) {
            return;
        }

        progressContainer.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs both a tapped attachment and its download future. It is reached from onClick directly
     * or from onRequestPermissionsResult after code 203 is granted.
     */
    private void captureViews() {
        if (attachmentFuture == null || selectedAttachment == null) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            return;
        }

        setLoadingText(getString(R.string.loading));
        setHeaderMode(true);
        new AttachmentFetchTask(attachmentFuture, new AttachmentFetchCallback(context)).executeOnExecutor(AppExecutors.getExecutor());
    }

    /**
     * On phones the activity's tabs are hidden while a message is open and shown again on leaving;
     * tablets keep their tabs.
     */
    private void setTabsVisible(boolean visible) {
        if (tablet) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        View tabs = activity.findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Switches the header to detail mode and shows the loading overlay. It fills the sender,
     * subject, age, attachment icon and unread badge from the message at once, then starts the
     * content task, whose callback hides the overlay.
     */
    private void loadEmailContent() {
        setTabsVisible(false);
        setDetailMode(true);

        setLoadingText(getString(R.string.loading_content));
        setHeaderMode(true);

        fromView.setText(HtmlUtils.format(emailMessage));
        subjectView.setText(HtmlUtils.format(emailMessage.getSubject()));
        ageView.setText(EmailPrefs.formatTimestamp(emailMessage.getDate()));
        attachmentIcon.setVisibility(emailMessage.hasAttachments() ? View.VISIBLE : View.GONE);
        badgeView.setVisibility(emailMessage.isRead() ? View.INVISIBLE : View.VISIBLE);
        EmailContentTask contentTask = new EmailContentTask(contentFuture, new ContentCallback());
        contentTask.executeOnExecutor(AppExecutors.getExecutor());
    }

    /**
     * On tablets the header only loses its title. On phones, detail mode swaps search, filter and
     * icon for the title and a back button. That button goes through the same back-press handler
     * as the hardware back key.
     */
    private void setDetailMode(boolean detailMode) {
        HeaderViews headerViews = ensureHeaderViews();
        if (headerViews == null) {
            return;
        }

        if (tablet) {
            headerViews.titleView.setVisibility(View.GONE);
            return;
        }

        if (detailMode) {
            headerViews.searchView.setVisibility(View.GONE);
            headerViews.filterHeader.setVisibility(View.GONE);
            headerViews.iconView.setVisibility(View.GONE);
            headerViews.titleView.setVisibility(View.VISIBLE);
            headerViews.backButton.setVisibility(View.VISIBLE);
            headerViews.backButton.setOnClickListener(view -> onEmailActivityBackPressed(new BackPressedEvent()));
        } else {
            headerViews.backButton.setVisibility(View.GONE);
            headerViews.titleView.setVisibility(View.GONE);
            headerViews.filterHeader.setVisibility(View.VISIBLE);
            headerViews.searchView.setVisibility(View.VISIBLE);
            headerViews.backButton.setOnClickListener(null);
        }

        // The navigation, sidebar and icon views are toggled only when the device flags set in
        // onAttach call for them.
        if (showNavigation) {
            headerViews.navigationButton.setVisibility(detailMode ? View.VISIBLE : View.GONE);
            headerViews.sidebarButton.setVisibility(detailMode ? View.GONE : View.VISIBLE);
        }

        if (showHeaderButton) {
            headerViews.iconView.setVisibility(detailMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Built once and cached. If the activity is gone before the first build, it returns null, and
     * setDetailMode then does nothing. The title text and tints are applied only on that first
     * build.
     */
    private HeaderViews ensureHeaderViews() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || headerViews != null) {
            return headerViews;
        }

        headerViews = new HeaderViews();

        headerViews.navigationButton = activity.findViewById(R.id.action_header_navigation_id);
        headerViews.filterHeader = activity.findViewById(R.id.email_filter_header_container);
        headerViews.titleView = activity.findViewById(R.id.feed_tab_title);
        headerViews.searchView = activity.findViewById(R.id.header_search_view_id);
        headerViews.iconView = activity.findViewById(R.id.header_icon_view_id);
        headerViews.backButton = activity.findViewById(R.id.email_detail_back_button);
        headerViews.sidebarButton = activity.findViewById(R.id.sidebar_header_button_left_id);

        headerViews.titleView.setText(getEmailTitle());
        ThemeTintUtils.setTextTint(headerViews.titleView, Style.getTextBannerColor(activity));
        ThemeTintUtils.tintOverflowIcon(headerViews.backButton);

        return headerViews;
    }

    /**
     * Called from ContentCallback only when content arrived, so the FAB actions do nothing before
     * the message loads. The handler matches the drawable ids added in onViewCreated and collapses
     * the menu after any item.
     */
    private void setupFabMenu() {
        fabCoordinator.setMenuItemClickHandler((fabButton, resourceId) -> {
            if (resourceId == R.drawable.icon_markunread) {
                toggleReadState();
            } else if (resourceId == R.drawable.trash) {
                confirmDelete();
            } else if (resourceId == R.drawable.email_mute_small) {
                confirmMute();
            }

            fabCoordinator.collapseMenu();
        });
    }

    /**
     * Flips the read state in MessageCache first, updates the badge, then sends the list
     * MessageCache returns to the server. changed ends up true only when the message is marked
     * unread: a read message (isRead true) gives state false and changed true.
     */
    private void toggleReadState() {
        boolean state = !emailMessage.isRead();
        List<EmailMessage> emailMessages = MessageCache.setRead(Collections.singletonList(emailMessage), state);
        badgeView.setVisibility(state ? View.INVISIBLE : View.VISIBLE);

        setLoadingText(getString(R.string.updating));
        setHeaderMode(true);

        final Future<HttpResponse> responseFuture = EmailAuthHelper.setReadState(ApiKeyCache.getApiKey(), emailMessages);
        // The wait ignores the outcome. Errors are only printed, and the detail view closes either
        // way on the main thread.
        AppExecutors.getExecutor().execute(() -> {
            if (responseFuture != null) {
                try {
                    responseFuture.get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                changed = state ? false : true;
                setHeaderMode(false);
                onEmailActivityBackPressed(new BackPressedEvent());
            });
        });
    }

    /**
     * On OK it marks the message seen, sends the delete, waits only on the first future (there is
     * one message), then sets changed and leaves the detail view. Cancel only dismisses the
     * dialog.
     */
    private void confirmDelete() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        DialogFactory.confirm(context, getString(R.string.email_confirm_delete), context.getString(R.string.ok), context.getString(R.string.cancel), (dialogInterface, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setLoadingText(getString(R.string.deleting));
                setHeaderMode(true);

                List<EmailMessage> emailMessages = Collections.singletonList(emailMessage);
                MessageCache.markSeen(emailMessages);

                final List<Future<HttpResponse>> responseFutureList = EmailAuthHelper.deleteMessages(ApiKeyCache.getApiKey(), emailMessages);
                AppExecutors.getExecutor().execute(() -> {
                    if (responseFutureList != null && responseFutureList.size() > 0) {
                        try {
                            responseFutureList.get(0).get();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }

                    new Handler(Looper.getMainLooper()).post(() -> {
                        changed = true;
                        setHeaderMode(false);
                        onEmailActivityBackPressed(new BackPressedEvent());
                    });
                });
            }

            dialogInterface.dismiss();
        }).show();
    }

    /**
     * Muting updates MuteCache and leaves at once, with no request to wait on; changed is set so
     * the host refreshes.
     */
    private void confirmMute() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        DialogFactory.confirm(context, getString(R.string.email_confirm_mute, emailMessage.getSender().getName()), context.getString(R.string.ok), context.getString(R.string.cancel), (dialogInterface, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                MuteCache.mute(emailMessage.getSender());

                changed = true;
                onEmailActivityBackPressed(new BackPressedEvent());
            }

            dialogInterface.dismiss();
        }).show();
    }

    /**
     * Permission results arrive as an event. The handler rebinds IntentLauncher to the current
     * activity and forwards the grant results to onRequestPermissionsResult with an empty
     * permissions array.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(PermissionResultEvent resultEvent) {
        IntentLauncher.bindActivity(getActivity());
        onRequestPermissionsResult(resultEvent.requestCode, new String[]{}, resultEvent.grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and code 203 resumes the attachment open. A
        // denial or an empty result shows the no-permission toast for any request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 203:
                    captureViews();
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skips events that are already handled. WebView history is consumed first. Otherwise it hands
     * changed to the host, hides the FAB, restores the list header and tabs, and tracks the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailActivityBackPressed(BackPressedEvent to) {
        if (to.handled) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            emailStore.setChanged(changed);
            fabCoordinator.setVisibility(View.GONE);
            setDetailMode(false);
            setTabsVisible(true);
            EventTracker.getInstance().trackEventName(EventTracker.emailDetailEvent);
        }

        // Marks the event handled only when there is no detail container, so in a two-pane layout
        // it stays unhandled. This also applies when the WebView only went back a page.
        to.handled = getDetailContainer() == null ? true : false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // After the viewer returns, the temporary file named by the url extra is deleted; a
        // missing path or a failed delete is only logged.
        if (requestCode == 22009 && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String url = extras.getString("url");
                if (url != null) {
                    String path = Uri.parse(url).getPath();
                    File file = path == null ? null : new File(path);
                    if (file == null || !file.delete()) {
                        Log.i("Brightwell", "EmailDetailFragment, cached file not deleted, path:" + path);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_detail, container, false);
    }

    /**
     * Reads the message and the tablet flag, then starts the content and attachment-list requests
     * at once so they run while the view inflates. The attachment-list future is stored in
     * AttachmentCache, not in this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null && args.containsKey("EmailMessage")) {
            byte[] data = args.getByteArray("EmailMessage");
            emailMessage = (EmailMessage) AppUtils.deserialize(data);
            tablet = args.getBoolean("EmailMessage.tablet", false);

            contentFuture = EmailAuthHelper.fetchContent(ApiKeyCache.getApiKey(), emailMessage);

            AttachmentCache.setFuture(EmailAuthHelper.fetchAttachments(ApiKeyCache.getApiKey(), emailMessage));
        }

        // Phone only: the navigation button is used when there is a drawer, and the header icon
        // otherwise.
        boolean phone = !CommonUtil.isTablet(Main.getAppContext());
        showNavigation = phone && CommonUtil.hasNavigationDrawer(Main.getAppContext());
        showHeaderButton = phone && !showNavigation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host from findEmailController is preferred, with getController as the fallback.
        emailStore = findEmailController();
        if (emailStore == null) {
            emailStore = getController();
        }

        fromView = view.findViewById(R.id.email_detail_from);
        subjectView = view.findViewById(R.id.email_detail_subject);
        ageView = view.findViewById(R.id.email_detail_age);
        badgeView = view.findViewById(R.id.email_detail_badge);
        attachmentIcon = view.findViewById(R.id.email_detail_attachment);
        progressContainer = view.findViewById(R.id.progress_bar_container);
        webView = view.findViewById(R.id.email_detail_webview);
        recyclerView = view.findViewById(R.id.recyclerView);
        TextView replyView = view.findViewById(R.id.email_detail_reply);
        replyView.setOnClickListener(this);

        Context context = getContext();
        if (context != null) {
            recyclerView.addItemDecoration(new ItemDividerDecoration.Builder(context).setDrawable(R.drawable.module_management_divider).build());
        }

        ThemeTintUtils.tintImageWithTheme(attachmentIcon);
        ThemeTintUtils.setCountBackground(badgeView);
        ThemeTintUtils.tintTextWithTheme(replyView);

        // The three menu items are added in the order the handler in setupFabMenu checks them. The
        // FAB is hidden entirely when email is disabled.
        fabCoordinator = view.findViewById(R.id.email_detail_fab_coordinator);
        fabCoordinator.addMenuItem(R.drawable.icon_markunread);
        fabCoordinator.addMenuItem(R.drawable.trash);
        fabCoordinator.addMenuItem(R.drawable.email_mute_small);
        if (!EmailEnabledCache.isEnabled()) {
            fabCoordinator.setVisibility(View.GONE);
        }

        // The cid: interceptor must be installed before the content load starts.
        promptLogin();
        loadEmailContent();
    }

    @Override
    public void onClick(View view) {
        // Debounce: a click at 5000 ms then one at 5800 ms drops the second; one at 6000 ms is
        // accepted because the gap is not under 1000.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.email_attachment_card_view:
                Context context = getContext();
                if (context == null) {
                    break;
                }

                // The position was stored by AdapterBinder.onBindItemView.
                int index = (int) view.getTag();
                selectedAttachment = attachmentAdapter.getItem(index);
                // The download starts at once, even when permission must be asked first, and
                // captureViews uses it after the grant.
                attachmentFuture = EmailAuthHelper.fetchAttachment(ApiKeyCache.getApiKey(), selectedAttachment);
                mimeType = AttachmentCache.getMimeType(selectedAttachment);
                // Viewable types skip the storage permission, since AttachmentOpenTask gives them
                // a file URI. Others need write permission, requested under code 203 and resumed
                // in onRequestPermissionsResult.
                if (AttachmentCache.isViewable(mimeType) || AppUtils.hasStoragePermission(context)) {
                    captureViews();
                } else {
                    IntentLauncher.requestPermissionFor(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE", 203, EmailDetailFragment.this);
                }

                break;
            case R.id.email_detail_reply:
                openCompose(emailMessage);
                break;
            default:
                break;
        }
    }
}
