/*
 * Shows one class's details and can drop it. onCreate picks the record, reads the extras that set
 * the message and the drop button, then draws the record. When no cached detail matches it, a
 * DetailTask is started whose result redraws the screen. A drop goes from a confirm dialog, to
 * DropClassTask, to onDropped, which checks the service status and either finishes or reports the
 * error. The shared AppState fields are the record sources and the detail cache; this screen fills
 * the cache and clears it after a drop.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.EnrollmentList;
import com.c.a.model.JsonDocument;
import com.core.config.model.ClassInfo;
import com.core.config.model.ServiceResponse;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The detail of one class: AppState.enrollRequest (set by the class lists) or else
 * AppState.selectedEnrollment, laid out by res/raw/enrollment_details, refreshed from the service
 * (kept in AppState.selectedEnrollmentDetail). The "com.dub.app.class.enroll" extra tells why it
 * opened: "SA", "SD", "SASC", "SDSC" after an add, drop, cart add or cart removal (shown as a
 * message; "com.dub.app.html_text" adds that the request waits for approval), "D" to offer a drop.
 * "com.dub.app.class.object" may carry the related class (JSON), shown below and dropped with it.
 */
public class EnrollmentDetailScreen extends AbstractScreen implements View.OnClickListener {

    /**
     * The class being shown. Both tasks read its institution, term and class number.
     */
    private EnrollmentList.Enrollment record;
    /**
     * An optional second class from the extra. It is shown below the record and passed to the
     * drop, and stays null when the extra is missing or unreadable.
     */
    private ClassInfo.Entry relatedClass;
    /**
     * The service URL from the app config. Both task constructors read it, so it must be set
     * before either task is built.
     */
    private String url;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_enrollment_detail);
        setupHeader(getString(R.string.enrollment_detail_title), getString(R.string.back), this);
        setHeaderButtonsVisible(false, false, false);

        // enrollRequest wins over selectedEnrollment. onDestroy clears it when finishing, so a
        // later opening falls back to the selected enrollment.
        record = (AppState.enrollRequest != null) ? AppState.enrollRequest : AppState.selectedEnrollment;
        if (record == null) {
            super.finish();
            // With neither record there is nothing to show. The return stops onCreate from using a
            // null record.
            return;
        }
        String related = getIntent().getStringExtra("com.dub.app.class.object");
        if (!StringUtils.isEmpty(related)) {
            try {
                relatedClass = new ClassInfo.Entry(new JsonDocument(related).getRoot());
            } catch (IllegalArgumentException e) {
                // Unreadable JSON leaves no related class, so the screen shows and drops only the
                // main record.
                relatedClass = null;
            }
        }
        url = ConfigManager.getConfig().get("url");

        // The mode is compared ignoring case; any other value, or none, gives no message.
        String mode = getIntent().getStringExtra("com.dub.app.class.enroll");
        String message = null;
        if ("SA".equalsIgnoreCase(mode)) {
            message = getString(R.string.enrollment_detail_added_msg);
        } else if ("SD".equalsIgnoreCase(mode)) {
            message = getString(R.string.enrollment_detail_dropped_msg);
        } else if ("SASC".equalsIgnoreCase(mode)) {
            message = getString(R.string.enrollment_detail_cart_added_msg);
        } else if ("SDSC".equalsIgnoreCase(mode)) {
            message = getString(R.string.enrollment_detail_cart_removed_msg);
        }
        // The pending flag overrides the mode's message: mode "SA" with the flag true shows the
        // pending text, not the added text.
        if (getIntent().getBooleanExtra("com.dub.app.html_text", false)) {
            message = getString(R.string.enrollment_detail_pending_msg);
        }
        TextView messageView = (TextView) findViewById(R.id.enrollment_detail_message_id);
        messageView.setText(message);
        // The message line is hidden when no message applies.
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);

        View dropButton = findViewById(R.id.enrollment_detail_drop_button_id);
        // The drop button shows only for mode "D". A drop after an add, for example, offers no
        // button.
        dropButton.setVisibility("D".equalsIgnoreCase(mode) ? View.VISIBLE : View.GONE);
        dropButton.setOnClickListener(this);

        Object detail = AppState.selectedEnrollmentDetail;
        // The cached detail is reused only when it is a class entry with the same class number.
        // Otherwise the record is drawn at once and refreshed by a DetailTask.
        if (detail instanceof ClassInfo.Entry && record.getClassNo() != null
                && record.getClassNo().equals(((ClassInfo.Entry) detail).getClassNo())) {
            showDetails(new EnrollmentList.Enrollment(((ClassInfo.Entry) detail).getData()));
        } else {
            showDetails(record);
            String career = record.getField("acadCareer");
            // The career comes from the record, or else from the selected term, and stays empty
            // when neither has one.
            if (StringUtils.isEmpty(career) && AppState.selectedTerm != null) {
                career = AppState.selectedTerm.getCareer();
            }
            new DetailTask(this, record, career).execute();
        }
    }

    private void showDetails(EnrollmentList.Enrollment shown) {
        LinearLayout container = (LinearLayout) findViewById(R.id.enrollment_detail_container_id);
        // Clearing first lets the DetailTask's result replace the rows instead of adding to them.
        container.removeAllViews();
        addRows(container, shown);
        if (relatedClass != null) {
            addRows(container, new EnrollmentList.Enrollment(relatedClass.getData()));
        }
    }

    private void addRows(LinearLayout container, EnrollmentList.Enrollment shown) {
        // The column map is loaded from the raw resource on every call. If it is null, only the
        // description is shown, as a title.
        Map<Integer, ArrayList<ClassDataHelper.Entry>> rows = ClassDataHelper.loadColumnMap(this, R.raw.enrollment_details);
        if (rows == null) {
            addText(container, shown.getDescription(), true);
            return;
        }
        for (ArrayList<ClassDataHelper.Entry> row : rows.values()) {
            for (ClassDataHelper.Entry entry : row) {
                // Entries of kind 1 are titles, drawn bold with extra top padding. Only they pass
                // false as the last flag. Entries whose label comes out empty are skipped.
                String text = ClassDataHelper.buildLabel(this, shown, entry, entry.kind != 1);
                if (!StringUtils.isEmpty(text)) {
                    addText(container, text, entry.kind == 1);
                }
            }
        }
    }

    private void addText(LinearLayout container, String text, boolean title) {
        TextView view = new TextView(this);
        view.setText(text);
        // The padding unit is 6 dp in pixels: at density 2.0 it is 12 px, giving 24 px at the
        // sides and bottom 12 px, with a top of 24 px for titles and 12 px otherwise.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        view.setPadding(pad * 2, title ? pad * 2 : pad, pad * 2, pad);
        if (title) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        container.addView(view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            case R.id.enrollment_detail_drop_button_id:
                dialog = DialogFactory.createDialog(this, getString(R.string.enrollment_detail_drop_confirm) + " " + record.getDescription() + "?",
                        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                // Only "yes" starts the drop. Either button closes the dialog
                                // first.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    new DropClassTask(EnrollmentDetailScreen.this).execute();
                                }
                            }
                        });
                dialog.show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // enrollRequest is cleared only on a real finish, not when the activity is destroyed to be
        // recreated, so a recreated screen still finds its record.
        if (isFinishing()) {
            AppState.enrollRequest = null;
        }
        super.onDestroy();
    }

    private void onDropped(ServiceResponse response) {
        // A result that arrives after the screen has started finishing is ignored.
        if (isFinishing()) {
            return;
        }
        Object status = (response == null) ? null : response.getValue("status");
        // A null response, or a status that is not a Hashtable, is reported as a network error.
        if (!(status instanceof Hashtable)) {
            DialogFactory.createDialog(this, getString(R.string.msg_network), getString(R.string.ok), null, null).show();
            return;
        }
        // String.valueOf turns a missing code into "null", which matches neither success code and
        // so counts as a failure.
        String code = String.valueOf(((Hashtable) status).get("responseCode"));
        Object message = ((Hashtable) status).get("responseMessage");
        // When the message is a non-empty list, only its first element is shown.
        if (message instanceof java.util.List && !((java.util.List) message).isEmpty()) {
            message = ((java.util.List) message).get(0);
        }
        // Codes "0" and "201" mean success. The enrollment list is flagged for a refresh and the
        // cached detail is cleared, so stale data is not reused, and the screen closes when the
        // dialog is dismissed.
        if ("0".equals(code) || "201".equals(code)) {
            EnrollmentScreen.forceRefresh = true;
            AppState.selectedEnrollmentDetail = null;
            Dialog done = DialogFactory.createDialog(this, getString(R.string.enrollment_detail_dropped_msg), getString(R.string.ok), null, null);
            done.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    finish();
                }
            });
            done.show();
        } else {
            // On failure the screen stays open, and the class description and the service message
            // are shown.
            DialogFactory.createDialog(this, getString(R.string.drop_error_msg) + " " + record.getDescription() + " : " + message,
                    getString(R.string.ok), null, null).show();
        }
    }

    /** Fetches the current detail of the shown class. */
    private static class DetailTask extends EnrollmentTasks.ClassActionTask {
        /**
         * A static nested class that holds the screen explicitly, so it can check isFinishing
         * before touching the screen.
         */
        private final EnrollmentDetailScreen screen;

        DetailTask(EnrollmentDetailScreen screen, EnrollmentList.Enrollment record, String career) {
            // The class is looked up by institution, term, class number and career, against the
            // screen's service URL.
            super(screen, screen.url, record.getInstitution(), record.getTermNo(), record.getClassNo(), career, false);
            this.screen = screen;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result keeps the record that is already shown. Otherwise the result is cached
            // for later openings and drawn.
            if (result != null && !screen.isFinishing()) {
                AppState.selectedEnrollmentDetail = result;
                screen.showDetails(new EnrollmentList.Enrollment(((ClassInfo.Entry) result).getData()));
            }
        }
    }

    /** Drops the shown class, with its related class when one came along. */
    private static class DropClassTask extends EnrollmentTasks.DropTask {
        private final EnrollmentDetailScreen screen;
        private Dialog progress;

        DropClassTask(EnrollmentDetailScreen screen) {
            super(screen, screen.url, screen.record.getInstitution(), screen.record.getTermNo(), screen.record.getClassNo(),
                    screen.relatedClass == null ? null : screen.relatedClass.getClassNo());
            this.screen = screen;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog names the class being dropped and stays up until onPostExecute.
            progress = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                    screen.getString(R.string.enrollment_dropping_msg) + " " + screen.record.getDescription());
            progress.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed before the response is handled, and onDropped itself ignores
            // the result if the screen is finishing.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            screen.onDropped((ServiceResponse) result);
        }
    }
}
