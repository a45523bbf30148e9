/*
 * Shows a dialog for replying to a discussion notification and hands all posting logic to a
 * ReplyPresenter, acting as its ReplyView. Instances come from newInstance, which checks the
 * notification type and builds the presenter; after the system recreates the dialog, onCreate
 * rebuilds the presenter from the notification stored in the arguments. onViewCreated looks up the
 * views, forwards each text change to the presenter, wires post and cancel, and attaches itself
 * last; onDestroyView detaches it. After a successful post the dialog swaps in the sent image and
 * text, shrinks its width, and dismisses itself one second after the animation ends.
 */
package ca.torvotix.courses.discussion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.common.text.TextWatcher2;
import ca.torvotix.common.text.TextWatcherUtils;
import ca.torvotix.common.helpers.KeyboardHelper;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class DiscussionReplyDialog extends DialogFragment implements ReplyView {

    /**
     * Pause of 1000 ms between the end of the shrink animation and dismissal.
     */
    private static final long DISMISS_DELAY_MS = TimeUnit.SECONDS.toMillis(1);
    private static final String ARG_NOTIFICATION = "notification";
    private ReplyPresenter presenter;
    private EditText inputField;
    private ImageView sentImage;
    private TextView sentTextView;
    private TextView postNameView;
    private TextView postButton;
    private TextView cancelButton;
    private KeyboardHelper keyboardHelper;
    private ProgressBar progressBar;
    /**
     * Bound to the main looper so the delayed dismiss runs on the UI thread; its queued callbacks
     * are dropped in onStop and dismiss.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Use this instead of the constructor. The arguments carry the notification, so onCreate
     * builds the presenter and keyboard helper again when the system recreates the dialog.
     */
    public static DiscussionReplyDialog newInstance(
            final ActionEvent event,
            final Activity activity) {
        // Throws IllegalArgumentException for a non-discussion notification before any dialog is
        // created.
        validateItem(event);

        Bundle args = new Bundle();
        // Stores the notification's root Hashtable, which onCreate wraps again in a CalendarEvent
        // whenever the presenter field is null.
        args.putSerializable(ARG_NOTIFICATION, event.notification.getRoot());
        final DiscussionReplyDialog dialog = new DiscussionReplyDialog();
        dialog.setArguments(args);
        // Presenter and keyboard helper set here are plain fields, not arguments, so they live
        // only on this instance; a recreated dialog gets new ones in onCreate.
        dialog.presenter = new ReplyPresenterImpl(event, Main.getAppContext());
        dialog.keyboardHelper = KeyboardHelper.forActivity(activity);
        return dialog;
    }

    /**
     * Accepts only two type codes, compared ignoring case; any other type, including null, throws.
     */
    private static void validateItem(ActionEvent event) {
        final String type = event.notification.getType();
        if (!"dr".equalsIgnoreCase(type) && !"di".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Could not initiate flow for non discussion item");
        }
    }


    /**
     * Passing false also makes the dialog non-cancelable and shows the progress bar; true restores
     * input and hides the bar as INVISIBLE, so it keeps its layout space.
     */
    private void setInputEnabled(boolean enabled) {
        setCancelable(enabled);
        inputField.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        postButton.setEnabled(enabled);
        int progressVisibility = enabled ? View.INVISIBLE : View.VISIBLE;
        progressBar.setVisibility(progressVisibility);
    }

    /**
     * Replaces the form with the sent confirmation, then animates the root width from its measured
     * width down to the default_150_dp dimension over 300 ms.
     */
    private void animateDismiss() {
        for (View v : Arrays.asList(sentImage, sentTextView)) {
            v.setVisibility(View.VISIBLE);
        }
        for (View v : Arrays.asList(postNameView, inputField, postButton, cancelButton)) {
            v.setVisibility(View.GONE);
        }

        ValueAnimator valueAnimator = ValueAnimator.ofInt(
                getView().getMeasuredWidth(),
                getView().getContext().getResources().getDimensionPixelSize(R.dimen.default_150_dp));
        // Each frame writes the animated width back into the root's layout params; calling
        // setLayoutParams is what makes the view lay out again at the new width.
        valueAnimator.addUpdateListener(updatedAnimation -> {
            int animatedValue = (int) updatedAnimation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();
            layoutParams.width = animatedValue;
            getView().setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // The dismiss runs one second after the shrink ends, leaving the confirmation
                // visible meanwhile; stopping or dismissing earlier removes it from the handler.
                handler.postDelayed(DiscussionReplyDialog.this::dismiss, DISMISS_DELAY_MS);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    @Override
    public void onPostSucceeded() {
        // A result can arrive after the view is destroyed; with no view there is nothing to
        // animate, so the dialog is left as it is.
        if (getView() == null) {
            return;
        }

        animateDismiss();
    }

    @Override
    public void showError(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables input and shows the progress bar; the presenter calls this before posting and the
     * post task calls it again as it starts.
     */
    @Override
    public void hideProgress() {
        setInputEnabled(false);
    }

    @Override
    public void setPostName(final String name) {
        postNameView.setText(name);
    }

    /**
     * Re-enables input and hides the progress bar; the post task calls this once a result arrives,
     * before reporting success or an error.
     */
    @Override
    public void showProgress() {
        setInputEnabled(true);
    }

    /**
     * Clearing the handler here keeps a pending delayed dismiss from firing on an already
     * dismissed dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is null only when the framework built the dialog without newInstance, such as
        // after recreation; the ActionEvent is then rebuilt from the stored Hashtable with null
        // and 0 as its other two arguments.
        if (presenter == null) {
            ActionEvent event = new ActionEvent(new NotificationStore.CalendarEvent(
                    (Hashtable) getArguments().getSerializable(ARG_NOTIFICATION)), null, 0);
            presenter = new ReplyPresenterImpl(event, Main.getAppContext());
            keyboardHelper = KeyboardHelper.forActivity(getActivity());
        }
        // Runs on every create, so fresh and recreated dialogs both get the untitled transparent
        // style before the view is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reply_discussion_enter_message, container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching clears the presenter's view, cancels any running post task and shuts down the
        // presenter's executor.
        keyboardHelper.hideKeyboard();
        presenter.detach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a pending delayed dismiss when the dialog leaves the screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputField = view.findViewById(R.id.textInputLayout);
        ThemeTintUtils.tintEditTextWithTheme(inputField);
        postButton = view.findViewById(R.id.post_button);
        ThemeTintUtils.tintTextWithTheme(postButton);

        if (inputField != null) {
            // Only onTextChanged does work here: every edit pushes the whole current text to the
            // presenter, which checks it for emptiness when posting; the other two callbacks go to
            // shared helpers.
            inputField.addTextChangedListener(new TextWatcher2() {
                @Override
                public void afterTextChanged(final Editable s) {
                    TextWatcherUtils.afterTextChanged(this, s);
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    TextWatcherUtils.beforeTextChanged(this, s, start, count, after);
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    presenter.setMessage(s.toString());
                }
            });
        }
        keyboardHelper.toggleKeyboard();

        postButton.setOnClickListener(v -> presenter.post());

        postNameView = view.findViewById(R.id.post_name);
        postButton = view.findViewById(R.id.post_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dismiss());
        sentImage = view.findViewById(R.id.sent_image);
        sentTextView = view.findViewById(R.id.sent_text);
        progressBar = view.findViewById(R.id.progressBar2);

        // Attached last because attach immediately calls setPostName, which needs postNameView
        // found above.
        presenter.attach(this);
    }
}
