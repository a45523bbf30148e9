/*
 * Shows the contact held in AppState.selectedContact as a detail page with its name, subtitle,
 * image, optional Phone and Email rows and an About section, then turns row taps into actions.
 * Email opens a chooser for a mailto intent; Phone dials at once when call permission is held,
 * otherwise it parks the number in the static pendingPhoneNumber and requests CALL_PHONE with
 * request code 201. The permission answer comes either through onRequestPermissionsResult or
 * through a PermissionResultEvent on the event bus, which forwards to the same handler. On tablets
 * opened as a modal, onCreate and onDestroy use the same test to pair the onModalOpened and
 * onModalClosed calls.
 */
package ca.torvotix.naitmobileprod.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.services.IntentLauncher;

import com.app.config.tracking.EventTracker;
import com.c.a.model.FeedResult;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdmissionsTeamDetailScreen extends AbstractScreen implements View.OnClickListener{

    private FeedResult.Item contact;
    /**
     * Static, so it stays set across instances until a permission result for code 201 with at
     * least one entry consumes it.
     */
    private static String pendingPhoneNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = EventTracker.ADMISSIONS_TEAM_DETAIL;
        setContentView(R.layout.screen_admissions_team_detail);
        String prev = getIntent().getStringExtra("com.dub.app.banner_button_label");

        // The caller must set AppState.selectedContact before starting this screen; nothing in the
        // intent carries the contact.
        contact = (FeedResult.Item) AppState.selectedContact;
        // In a tablet modal the header offers a close button instead of a back label
        if(DeviceUtil.isTablet(this) && DeviceUtil.isTabletModal(getIntent())){
            DeviceUtil.getInstance().onModalOpened();
        }

        // The modal was already reported as opened above, so finishing here still reaches
        // onDestroy, which reports it closed and keeps the two calls paired.
        if(contact==null){
            finish();
            return;
        }

        if(DeviceUtil.isTablet(this) && DeviceUtil.isTabletModal(getIntent())){
            setupHeader(contact.getValue((Object) "name"), getString(R.string.close), this);
        } else {
            // The back label falls back to the Admissions string when the launching screen passed
            // no banner label.
            setupHeader(contact.getValue((Object) "name"), prev==null?getString(R.string.admissions):prev, this);
        }

        ((TextView) findViewById(R.id.admissions_detail_name_id)).setText(contact.getValue((Object) "name"));
        ((TextView) findViewById(R.id.admissions_detail_company_id)).setText(contact.getSubtitle());
        View contactInfo = (View)findViewById(R.id.admissions_detail_contact_info_id);
        ((TextView) contactInfo.findViewById(R.id.detail_header_text_id)).setTextColor(Style.getHeaderTextColor(this));
        ((TextView) contactInfo.findViewById(R.id.detail_header_text_id)).setText(getString(R.string.contact_info));
        contactInfo.setVisibility(View.VISIBLE);

        loadImage((ImageView) findViewById(R.id.admissions_detail_image_id));

        // The label text also becomes the row's tag, and onClick matches the tag against "phone"
        // and "email" ignoring case, so renaming these labels breaks the tap handling.
        addDataRow("Phone",contact.getValue((Object) "phone_number"));
        addDataRow("Email",contact.getValue((Object) "email"));
        showAbout(contact.getValue((Object) "name"), contact.getDescription());

        View darkenEdge = (View)findViewById(R.id.tablet_modal_frame);
        View modalLeft = (View)findViewById(R.id.tablet_modal_content);
        if(darkenEdge!=null && modalLeft !=null){
            darkenEdge.setOnClickListener(this);
            modalLeft.setOnClickListener(this);
        }
    }


    @Override
    protected void onDestroy() {
        if(DeviceUtil.isTablet(this) && DeviceUtil.isTabletModal(getIntent())){
            DeviceUtil.getInstance().onModalClosed();
        }
        super.onDestroy();
    }

    private void loadImage(ImageView map){
        ImageViewLoadTask imageLoadTask = null;
        // The contact's "image" value wins; its URL is used only when the content type is empty or
        // contains "image", so "image/png" loads and "text/html" leaves the view unset.
        if(!StringUtils.isEmpty(contact.getValue((Object)"image"))){
            imageLoadTask = new ImageViewLoadTask(this, contact.getValue((Object)"image"), map, false, false);
        } else {
            // Fall back to the entry's URL when its content type is unknown or an image
            if(!StringUtils.isEmpty(contact.getUrl()) && (StringUtils.isEmpty(contact.getContentType()) || contact.getContentType().contains("image"))){
                imageLoadTask = new ImageViewLoadTask(this, contact.getUrl(), map, false, false);
            }
        }

        if(imageLoadTask!=null)
            imageLoadTask.start();
    }


    private void addDataRow(String label, String value){
        // Rows with an empty value are skipped, and the container becomes visible only once a row
        // has been added, so a contact with neither phone nor email shows no data block.
        if(!StringUtils.isEmpty(value)){
            LinearLayout dataContainer = (LinearLayout)findViewById(R.id.admissions_detail_data_container_id);
            View row = getLayoutInflater().inflate(R.layout.widget_list_item_horizontal, null);
            ((TextView)row.findViewById(R.id.list_item_horizontal_text1_id)).setText(label);
            ((TextView)row.findViewById(R.id.list_item_horizontal_text2_id)).setText(value);
            row.findViewById(R.id.list_item_horizontal_id).setOnClickListener(this);
            row.findViewById(R.id.list_item_horizontal_id).setTag(label);
            dataContainer.addView(row);
            dataContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showAbout(String name, String about){
        // With an empty description both the "About <name>" header and the text stay in their
        // layout default state.
        if(!StringUtils.isEmpty(about)){
            View aboutContainer = (View)findViewById(R.id.admissions_detail_about_id);
            ((TextView)aboutContainer.findViewById(R.id.detail_header_text_id)).setTextColor(Style.getHeaderTextColor(this));
            ((TextView)aboutContainer.findViewById(R.id.detail_header_text_id)).setText("About "+name);
            aboutContainer.setVisibility(View.VISIBLE);
            TextView aboutText = (TextView)findViewById(R.id.admissions_detail_description_id);
            aboutText.setVisibility(View.VISIBLE);
            aboutText.setText(about);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            case R.id.list_item_horizontal_id:
                Object tag = v.getTag();
                // The tag is the row label set in addDataRow, so a tap on the Phone row takes the
                // second branch.
                if("email".equalsIgnoreCase(tag.toString())){
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+contact.getValue((Object) "email")));
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                } else if("phone".equalsIgnoreCase(tag.toString())){
                    if(AppUtils.hasCallPermission(this)){
                        IntentLauncher.dialPhone((Context) this, contact.getValue((Object) "phone_number"));
                    } else {
                        // The number is saved before the request so the result handler, which
                        // receives no contact, can dial it later.
                        pendingPhoneNumber = contact.getValue((Object) "phone_number");
                        IntentLauncher.requestPermission(this, Manifest.permission.CALL_PHONE, 201);
                    }
                }
                break;
            // The darkened frame closes the modal; the content view also has this listener but
            // matches no case, so taps on it do nothing.
            case R.id.tablet_modal_frame:
                super.finish();
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(PermissionResultEvent event){
        // Rebinds the launcher to this activity before handling; an empty permissions array is
        // passed because the handler reads only the request code and grant results.
        IntentLauncher.bindActivity(this);
        onRequestPermissionsResult(event.requestCode, new String[]{}, event.grantResults);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            // An empty result array leaves the pending number in place; a missing number means no
            // phone request is outstanding.
            if(grantResults.length>0 && pendingPhoneNumber!=null){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    IntentLauncher.dialPhone((Context) this, pendingPhoneNumber);
                } else {
                    Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
                }
                // Cleared after a grant or a denial so a later result cannot dial a stale number.
                pendingPhoneNumber = null;
            }
        }
    }
}
