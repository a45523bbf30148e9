/*
 * Shows the details of the contact held in AppState.selectedImportantNo and offers a share action
 * in the header. onCreate closes the screen at once if no contact is selected; otherwise it sets
 * up the header and tints the share icon. A share tap first asks for storage permission. The
 * permission result, arriving either directly or as an event on the main thread, then tells
 * ImportantNumberDetailFragment to load its details or forwards the result to it. On a tablet in
 * embedded mode, the split helper is started in onCreate and stopped in onDestroy.
 */
package ca.torvotix.naitmobileprod.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.DeviceUtil;
import ca.torvotix.AppUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.ImportantNumberDetailFragment;
import ca.torvotix.services.IntentLauncher;
import ca.torvotix.ui.FragmentActivity;
import com.c.a.model.Section;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ImportantNoDetailScreen hosts the ImportantNumberDetailFragment for important contact
 */
public class ImportantNoDetailScreen extends FragmentActivity implements View.OnClickListener {
    private Section.CampusRole importantNo;

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id: {
                finish();
                break;
            }
            case R.id.header_optional_view_id: {
                // Without storage permission the request goes out with code 203, and the details
                // are loaded once onRequestPermissionsResult sees that code granted.
                if (!AppUtils.hasStoragePermission(this)) {
                    IntentLauncher.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 203);
                } else {
                    final Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.importantno_detail);
                    if (frag != null) {
                        ((ImportantNumberDetailFragment) frag).loadDetails();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_importantno_detail);
        importantNo = AppState.selectedImportantNo;
        if (importantNo == null) {
            finish();
            return;
        }

        String banner = getIntent().getStringExtra("com.dub.app.banner_title");
        // Both branches default a missing banner to a single space; only the embedded tablet case
        // also starts the split helper.
        if (DeviceUtil.isTablet(this) && DeviceUtil.isEmbedded(getIntent())) {
            DeviceUtil.getSplitHelper().start();
            if (banner == null) {
                banner = " ";
            }
        } else {
            if (banner == null) {
                banner = " ";
            }
        }
        setupHeader(banner, null, this);
        // Multiplying by the overflow colour with nothing added tints the share icon to match the
        // action bar.
        LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        final ImageView view = (ImageView) findViewById(R.id.header_optional_view_id);
        view.setContentDescription(getString(R.string.talkback_share_button_string));
        Drawable share = getResources().getDrawable(R.drawable.ic_action_share);
        share.setColorFilter(filter);
        view.setImageDrawable(share);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the onCreate condition; a null importantNo means onCreate returned before it
        // could start the helper.
        if (importantNo != null && DeviceUtil.isTablet(this) && DeviceUtil.isEmbedded(getIntent())) {
            DeviceUtil.getSplitHelper().stop();
        }
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(PermissionResultEvent event) {
        // Rebinds the launcher to this activity, then reuses the normal result handler; the event
        // carries no permission names, so an empty array is passed.
        IntentLauncher.bindActivity(this);
        onRequestPermissionsResult(event.requestCode, new String[0], event.grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial or an empty result shows a toast, whatever
        // the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 203) {
                final Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.importantno_detail);
                if (frag != null) {
                    ((ImportantNumberDetailFragment) frag).loadDetails();
                }
            } else if (requestCode == 201) {
                // Code 201 is forwarded for the fragment to handle itself.
                final Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.importantno_detail);
                if (frag != null) {
                    frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        }
    }
}
