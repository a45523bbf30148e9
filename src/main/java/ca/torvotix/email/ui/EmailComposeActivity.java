/*
 * Reply screen. onCreate reads the serialized message, sets up the header with Cancel and Send
 * disabled, and calls loadReply, which starts fetching the full message and its attachments. When
 * the content arrives, a quote header and the original HTML fill the editor, inline images load
 * through the image getter, and both buttons are enabled. Send converts the editor text back to
 * HTML and posts it as a JSON body. ResultDeliveryTask waits for the response off the main thread;
 * only status 202 closes the screen.
 */
package ca.torvotix.email.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.interfaces.Updatable;
import ca.torvotix.email.AsyncImageSource;
import ca.torvotix.email.EmailAuthHelper;
import ca.torvotix.email.model.Attachment;
import ca.torvotix.email.model.EmailContent;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailSource;
import ca.torvotix.email.model.HtmlBody;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.AttachmentCache;
import ca.torvotix.email.cache.HtmlUtils;
import ca.torvotix.email.cache.ResponseUtils;
import ca.torvotix.email.view.EmailContentTask;
import ca.torvotix.email.view.InlineImageGetter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.HttpResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailComposeActivity extends FragmentActivity implements View.OnClickListener {
    private static String separatorPattern;
    private static String dateTimePattern;
    private TextView subjectView;
    private TextView sendView;
    private TextView cancelView;
    private EditText bodyEdit;
    private View progressContainer;
    /**
     * Time of the last accepted tap, taken from elapsedRealtime, so taps within one second of it
     * can be ignored.
     */
    private long lastClickTime;
    private EmailMessage message;
    private Drawable overlayDrawable;
    /**
     * Loaded lazily from AttachmentCache by the image getter and kept once it is non-null.
     */
    private List<Attachment> attachments;
    private AsyncImageSource<Drawable> createImageGetter(EditText bodyEdit) {
        return new AsyncImageSource<Drawable>() {
            @Override
            public Future<HttpResponse> getImage(int position){
                if(attachments == null) attachments = AttachmentCache.getAttachments();
                if(attachments != null && position < attachments.size()){
                    int index = 0;
                    for(Attachment att: attachments) {
                        if(att.isInline()){
                            if(att.getContentType().contains("image")) {
                                if(index == position)
                                    return EmailAuthHelper.downloadAttachment(ApiKeyCache.getApiKey(), att);
                                index++;
                            }
                        }
                    }
                }
                return null;
            }
            @Override
            public void reset() {}
            @Override
            public void update(Drawable result) {
                if(result == null) return;
                // Setting the text to itself makes the editor render again, so the newly loaded
                // image appears.
                bodyEdit.setText(bodyEdit.getText());
            }
        };
    }
    private void showError(String text) {
        DialogFactory.createDialog(this, text,
                getString(R.string.ok), null, (dialog, which) -> {
                    // The positive button only dismisses the dialog; the screen stays open so the
                    // user can try again.
                    if(which == DialogInterface.BUTTON_POSITIVE) dialog.dismiss();
                }, getString(R.string.email_reply)).show();
    }
    /**
     * Waits on a future on a background thread and passes the response to a callback on the main
     * thread.
     */
    private static class ResultDeliveryTask extends AsyncTask {
        private Updatable<HttpResponse> callback;
        private Future<HttpResponse> future;

        ResultDeliveryTask(Future<HttpResponse> future, Updatable<HttpResponse> callback) {
            this.future = future;
            this.callback = callback;
        }
        protected HttpResponse getResult(Void... voids) {
            // Any failure of the future, including interruption or cancellation, is logged and
            // becomes null, which the send callback reports as an empty response.
            try{return future.get();
            }catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return null;
            }
        }
        protected void deliverResult(HttpResponse result) {
            if(callback != null) callback.update(result);
        }
        @Override
        protected Object doInBackground(Object[] voids) {
            return getResult((Void[]) voids);
        }
        @Override
        protected void onPostExecute(Object args) {
            deliverResult((HttpResponse) args);
        }
    }
    private HtmlBody buildMessageJson(String textOut) {
        // Produces {"content": textOut, "contentType": "html"} for the reply body.
        JSONObject json = new JSONObject();
        try {
            json.put("content", textOut);
            json.put("contentType", "html");
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return new HtmlBody(json);
    }
    private static String buildQuoteHeader(EmailMessage message) {
        String dateTimeString = HtmlUtils.formatHeaderDate(message, dateTimePattern);
        EmailSource sender = message.getSender();
        return String.format("<br><br><small>%s</small><br><br>",
                String.format(separatorPattern, dateTimeString,
                        sender.getName(), "&lt;" + sender.getAddress() + "&gt;"));
    }
    public void setProgressVisible(boolean visible) {
        if(progressContainer == null) return;
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    private void loadReply() {
        // The message and attachment requests start here, before the views are filled; the
        // attachment future is stored in AttachmentCache for the image getter.
        Future<HttpResponse> future = EmailAuthHelper.fetchMessage(ApiKeyCache.getApiKey(), message);
        AttachmentCache.setFuture(EmailAuthHelper.fetchAttachments(ApiKeyCache.getApiKey(), message));
        TextView toView = findViewById(R.id.email_compose_to_value);
        TextView ccView = findViewById(R.id.email_compose_cc_value);
        subjectView = findViewById(R.id.email_compose_subject_value);
        // With no message, the fields are blanked and bodyEdit stays unset, so the buttons remain
        // disabled and sendMessage does nothing.
        if(message == null){
            toView.setText("");
            ccView.setText("");
            subjectView.setText("");
            return;
        }
        toView.setText(message.getSender().getAddress());
        ccView.setText("");
        // The subject is the email_reply_subject resource formatted with the original subject.
        subjectView.setText(getString(R.string.email_reply_subject, message.getSubject()));
        bodyEdit = findViewById(R.id.email_compose_edit);
        new EmailContentTask(future, new Updatable<EmailContent>() {
            @Override
            public void reset() {}
            @Override
            public void update(EmailContent result) {
                if(result == null) {
                    // Without the quoted body Send stays off, but Cancel still closes the screen.
                    cancelView.setTextColor(Style.getActionbarOverflowColor(EmailComposeActivity.this));
                    cancelView.setOnClickListener(EmailComposeActivity.this);
                    cancelView.setEnabled(true);
                    return;
                }
                // The quote header comes before the original HTML, and the cursor is then moved to
                // the end of the inserted content.
                String contentIn = EmailComposeActivity.buildQuoteHeader(message) + result.getBody().getHtml();
                Spanned contentOut;
                // The condition holds from API 24, where fromHtml takes a mode flag; compact mode
                // separates block elements with single line breaks.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    contentOut = Html.fromHtml(contentIn, Html.FROM_HTML_MODE_COMPACT,
                            new InlineImageGetter(overlayDrawable,
                                    createImageGetter(bodyEdit)), null);
                } else {
                    contentOut = Html.fromHtml(contentIn,
                            new InlineImageGetter(overlayDrawable,
                                    createImageGetter(bodyEdit)), null);
                }
                bodyEdit.setHint("");
                bodyEdit.setText(contentOut);
                moveCursorToEnd(bodyEdit);
                // The buttons become usable only after the quoted content is in place.
                enableHeaderButtons();
            }
        }).executeOnExecutor(AppExecutors.getExecutor(), new Void[0]);
    }
    private void sendMessage() {
        if(bodyEdit == null) return;
        // Send is disabled before the request starts, so repeated taps cannot post twice. It is
        // re-enabled when the send does not succeed.
        disableSendControls();
        setProgressVisible(true);
        String bodyIn;
        // From API 24, each line becomes its own paragraph in the HTML; older versions use the
        // single-argument conversion.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            bodyIn = Html.toHtml(bodyEdit.getEditableText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
        else
            bodyIn = Html.toHtml(bodyEdit.getEditableText());
        // The subject falls back to the original message's subject if the subject field was never
        // found.
        CharSequence subjectText = subjectView == null ? message.getSubject(): subjectView.getText();
        HtmlBody bodyOut = buildMessageJson(bodyIn);
        Future<HttpResponse> future = EmailAuthHelper.sendReply(ApiKeyCache.getApiKey(), message, subjectText, bodyOut);
        if(future != null){
            new ResultDeliveryTask(future, new Updatable<HttpResponse>() {
                @Override
                public void reset() {}
                @Override
                public void update(HttpResponse result) {
                    setProgressVisible(false);
                    if(result != null){
                        // Any status other than 202, including other 2xx codes, shows the
                        // service's error message and re-enables the buttons.
                        if(result.getStatusCode() == 202) {
                            ResponseUtils.showToast(getString(R.string.message_sent));
                            finish();
                        }else{
                            enableHeaderButtons();
                            showError(getString(R.string.email_send_error) + " " + ResponseUtils.getErrorMessage(result));
                        }
                    } else{
                        enableHeaderButtons();
                        showError(getString(R.string.email_send_error) + ", empty response from email service.");
                    }
                }
            }).executeOnExecutor(AppExecutors.getExecutor(), new Void[0]);
        } else {
            setProgressVisible(false);
            enableHeaderButtons();
            showError(getString(R.string.email_send_error) + ", no response from email service.");
        }
    }
    private void disableSendControls() {
        // Only Send is disabled; Cancel stays usable while a send is in progress.
        sendView.setOnClickListener(null);
        sendView.setTypeface(null, Typeface.NORMAL);
        sendView.setTextColor(Style.getDisabledColor(this));
        sendView.setEnabled(false);
    }
    /**
     * Restores both buttons to their active look and listeners, with Send in bold.
     */
    private void enableHeaderButtons() {
        sendView.setTextColor(Style.getActionbarOverflowColor(this));
        sendView.setTypeface(null, Typeface.BOLD);
        sendView.setOnClickListener(this);
        sendView.setEnabled(true);
        cancelView.setTextColor(Style.getActionbarOverflowColor(this));
        cancelView.setOnClickListener(this);
        cancelView.setEnabled(true);
    }
    /**
     * Both header buttons start disabled and without listeners. loadReply's callback enables both
     * once the reply content loads, or only Cancel when the load fails.
     */
    private void setupHeader() {
        findViewById(R.id.email_header_text_center).setVisibility(View.GONE);
        findViewById(R.id.email_header_back_icon).setVisibility(View.GONE);
        cancelView = findViewById(R.id.email_header_text_left);
        cancelView.setEnabled(false);
        cancelView.setTypeface(null, Typeface.NORMAL);
        cancelView.setTextColor(Style.getDisabledColor(this));
        cancelView.setText(getString(R.string.cancel));
        sendView = findViewById(R.id.email_header_text_right);
        sendView.setEnabled(false);
        sendView.setTypeface(null, Typeface.NORMAL);
        sendView.setTextColor(Style.getDisabledColor(this));
        sendView.setText(getString(R.string.send));
    }
    @Override
    public void onClick(View view) {
        // Taps within 1000 ms of the last accepted tap are ignored; for example, with taps at 5000
        // ms and 5600 ms, only the first is handled. lastClickTime starts at 0, so the first tap
        // passes once uptime exceeds one second.
        long elapsedTime = SystemClock.elapsedRealtime() - lastClickTime;
        if(elapsedTime < 1000) return;
        lastClickTime = SystemClock.elapsedRealtime();
        int id = view.getId();
        if(id == R.id.email_header_text_left){
            CommonUtil.hideKeyboard(this);
            finish();
        }else if(id == R.id.email_header_text_right){
            CommonUtil.hideKeyboard(this);
            sendMessage();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_compose);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transparent));
        // The extra written by AbstractEmailFragment.openCompose is turned back into the message
        // being replied to.
        message = (EmailMessage) AppUtils.deserialize(getIntent().getByteArrayExtra("EmailMessage"));
        overlayDrawable = ContextCompat.getDrawable(this, R.drawable.bg_overlay);
        progressContainer = findViewById(R.id.progress_bar_container);
        findViewById(R.id.email_compose_cc_container).setVisibility(View.GONE);
        findViewById(R.id.email_compose_cc_line).setVisibility(View.GONE);
        TextView text = progressContainer.findViewById(R.id.text);
        if(text != null) text.setText(getString(R.string.message_sending));
        // The patterns are static, so they load once, on the first onCreate, and later instances
        // and buildQuoteHeader share them.
        if(dateTimePattern == null) {
            dateTimePattern = getString(R.string.email_reply_separator_datetime_pattern);
            separatorPattern = getString(R.string.email_reply_separator_pattern);
        }
        // setupHeader must run before loadReply, whose callback uses cancelView and sendView.
        setupHeader();
        loadReply();
    }
}
