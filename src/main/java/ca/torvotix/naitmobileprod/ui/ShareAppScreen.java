/*
 * An Android activity that takes a phone number or email address typed by the user and hands it,
 * with a share message, to IntentLauncher, then closes. onCreate picks the layout from the intent
 * extras. For four known layouts it sets up the header and wires that layout's share button to
 * onClick, which routes to the app or image handler for phone or email. Messages use the config's
 * "organization" value, cut before any '~'. The app message is cached in AppState.appShareMessage,
 * while the image message is rebuilt into AppState.campusImageMessage on each call. Static helpers
 * let other activities share without opening this screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.services.IntentLauncher;

import com.platform.core.util.StringUtils;
import com.c.a.model.ConfigNode;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareAppScreen extends AbstractScreen implements View.OnClickListener {
  private EditText  shareInput;
  private Pattern   emailPattern;

  /**
   * Static helper for any activity: it passes an empty recipient, so only the message built by
   * buildImageMessage is filled in.
   */
  public static void shareCampusImages(Activity activity, String url) {
    IntentLauncher.composeSms(activity, "", activity.getString(R.string.send_text),
        buildImageMessage(url));
  }

  public static void shareText(Activity activity, String subject, String text) {
    IntentLauncher.composeEmailWithBody(activity, null, subject, text);
  }

  /**
   * finish runs right after the launcher call returns, so this screen closes once the email is
   * handed off.
   */
  private void shareAndFinish(String to, String subject, String text) {
    IntentLauncher.composeEmailWithBody(this, to, subject, text);
    finish();
  }

  /**
   * Example: organization "NAIT~x" and url "u" give "Click below to see the NAIT Campus images."
   * followed by a blank line and "u". Without a config root the organization word is left out.
   */
  public static String buildImageMessage(final String url) {
    if (AppState2.config.getRoot() != null) {
      String organization = AppState2.config.getRoot().getValue("organization");
      // Keep only the part before '~'
      if (StringUtils.isEmpty(organization)) {
        organization = "";
      } else if (organization.indexOf('~') > -1) {
        organization = organization.substring(0, organization.indexOf('~'));
      }
      return "Click below to see the " + organization + " Campus images. \n\n" + url;
    }

    return "Click below to see the Campus images. \n\n" + url;
  }

  private void shareAppByTel(String telNumber) {
    // Only length is checked, and more than nine characters counts as a number: "780555123" (nine)
    // shows the toast, while "7805551234" (ten) is sent.
    if (telNumber.length() > 9) {
      IntentLauncher.composeSms(this, telNumber, this.getString(R.string.send_text),
          getAppShareMessage());
      finish();
    }
    else
      Toast.makeText(getApplicationContext(), this.getString(R.string.telephone_number_msg),
          Toast.LENGTH_LONG).show();
  }

  private void shareImageByTel(String telNumber) {
    if (telNumber.length() > 9) {
      IntentLauncher.composeSms(this, telNumber, this.getString(R.string.send_text),
          getImageShareMessage());
      finish();
    }
    else
      Toast.makeText(getApplicationContext(), this.getString(R.string.telephone_number_msg),
          Toast.LENGTH_LONG).show();
  }

  private void shareAppByEmail(String email) {
    if (email != null && emailPattern.matcher(email).matches())
      shareAndFinish(email, this.getString(R.string.checkout_this_app), getAppShareMessage());
    else
      Toast.makeText(getApplicationContext(), this.getString(R.string.valid_email_msg),
          Toast.LENGTH_LONG).show();
  }

  private void shareImageByEmail(String email) {
    if (email != null && emailPattern.matcher(email).matches())
      shareAndFinish(email, this.getString(R.string.checkout_this_image), getImageShareMessage());
    else
      Toast.makeText(getApplicationContext(), this.getString(R.string.valid_email_msg),
          Toast.LENGTH_LONG).show();
  }

  public static String getAppShareMessage() {
    // Built once and cached in AppState.appShareMessage, so later calls return the cached text
    // even if the config changes. With no cache and no config root, the cached null is returned.
    if (AppState.appShareMessage == null && AppState2.config.getRoot() != null) {
      String organization = AppState2.config.getRoot().getValue("organization");
      if (StringUtils.isEmpty(organization)) {
        organization = "";
      } else if (organization.indexOf('~') > -1) {
        organization = organization.substring(0, organization.indexOf('~'));
      }
      final String appUrl = getAppShareUrl();

      // A configured shareThisAppContent replaces the default wording, but the download link is
      // still appended to it.
      AppState.appShareMessage = AppState2.config.getRoot().getValue("shareThisAppContent");
      if (AppState.appShareMessage == null) {
        // The default text names the organization twice. The link part is added only when
        // getAppShareUrl returns non-blank text; its single-space fallback trims to empty and adds
        // nothing.
        AppState.appShareMessage =
            "Download the " + organization
                + " App today to keep in touch with the latest news, sports, events, and more at "
                + organization + "!" + (StringUtils.isEmpty(appUrl.trim()) ? "" : " Click below to download the app: " + appUrl);
      }
      else {
        AppState.appShareMessage += (StringUtils.isEmpty(appUrl.trim()) ? "" : " Click below to download the app: " + appUrl);
      }
    }
    return AppState.appShareMessage;
  }

  /**
   * Example: a child node with valueAndroid "A" and no valueiPhone gives "\n\nAndroid A\n". With
   * no config root, the initial "\n\n" is returned.
   */
  public static String getAppShareUrl() {
    String url = "\n\n";
    String android;
    String iPhone;

    final ConfigNode root = AppState2.config.getRoot();
    if (root != null) {
      final ConfigNode appUrl = root.getChild("appShareUrl");
      if (appUrl == null) {
        // When appShareUrl is a plain value rather than a node, it replaces the leading newlines
        // entirely.
        url = root.getValue("appShareUrl");
      }
      else {
        android = appUrl.getValue("valueAndroid");
        url += android == null ? "" : "Android " + android + "\n";
        iPhone = appUrl.getValue("valueiPhone");
        url += iPhone == null ? "" : "iPhone " + iPhone + "\n";
        // If neither platform value was set, only the two newlines remain, so the child's plain
        // "value" is used instead.
        if (StringUtils.isEmpty(url.trim())) {
          url = appUrl.getValue("value");
        }
      }
    }

    // An empty result comes back as a single space, which getAppShareMessage trims to empty and
    // treats as having no link.
    return (StringUtils.isEmpty(url)) ? " " : url;
  }

  private String getImageShareMessage() {
    // Rebuilt on each call while config is present, so the current web_url is used.
    if (AppState2.config.getRoot() != null) {
      String organization = AppState2.config.getRoot().getValue("organization");
      if (StringUtils.isEmpty(organization)) {
        organization = "";
      } else if (organization.indexOf('~') > -1) {
        organization = organization.substring(0, organization.indexOf('~'));
      }
      // The url comes from the com.dub.app.web_url extra of the intent that started this screen.
      // Without a config root, whatever campusImageMessage already holds is returned unchanged.
      AppState.campusImageMessage =
          "Click below to see the " + organization + " Campus images. \n\n"
              + this.getIntent().getExtras().getString("com.dub.app.web_url");
    }
    return AppState.campusImageMessage;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 closes the screen whatever the result code, and the result is still passed on
    // to the superclass.
    if (requestCode == 1)
      finish();

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    // Both header navigation ids close the screen. All four share cases read the same input field.
    switch (v.getId()) {
      case R.id.header_button_left_id:
      case R.id.action_header_navigation_id:
        finish();
        break;
      case R.id.share_app_share_tel_button_id:
        shareAppByTel(shareInput.getText().toString());
        break;
      case R.id.share_app_share_email_button_id:
        shareAppByEmail(shareInput.getText().toString());
        break;
      case R.id.share_image_share_tel_button_id:
        shareImageByTel(shareInput.getText().toString());
        break;
      case R.id.share_image_share_email_button_id:
        shareImageByEmail(shareInput.getText().toString());
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.source = "HomeShareApp";
    
    // Missing "container" makes getInt return 0, which lets the backButton extra supply the layout
    // below.
    final Bundle extras = this.getIntent().getExtras();
    int view = extras.getInt("container");
    final Object header_button_left_text = extras.get("backButton");
    String title = null;
    String backButton = null;
    if (header_button_left_text != null) {
      if (header_button_left_text instanceof String) {
        backButton = String.valueOf(header_button_left_text);
      }
      // A non-string back button value carries the layout id when no container is given
      else if (view == 0) {
        // A non-string backButton extra is read as the layout id only when container was 0;
        // otherwise it is ignored and the default back label is used.
        view = AppUtils.toInt(String.valueOf(header_button_left_text), 0);
      }
    }
    final Object strBannerTitle = extras.get("com.dub.app.banner_title");
    if (strBannerTitle != null) {
      // A String title is used as given, while an Integer is treated as a string resource id and
      // looked up.
      if (strBannerTitle instanceof String)
        title = String.valueOf(strBannerTitle);
      else if (strBannerTitle instanceof Integer)
        title = this.getString(AppUtils.toInt(String.valueOf(strBannerTitle), 0));
    }
    if (title == null) {
      title = this.getString(R.string.empty_msg);
    }
    if (backButton == null) {
      backButton = this.getString(R.string.home);
    }
    setContentView(view);
    // For layouts other than the four below, no header is set up and buttonId keeps the layout id.
    int buttonId = view;
    if (view == R.layout.screen_share_app_email) {
      setupHeader(title, backButton, this);
      buttonId = R.id.share_app_share_email_button_id;
    } else if (view == R.layout.screen_share_app_tel) {
      setupHeader(title, backButton, this);
      buttonId = R.id.share_app_share_tel_button_id;
    } else if (view == R.layout.screen_share_image_email) {
      setupHeader(title, backButton, this);
      buttonId = R.id.share_image_share_email_button_id;
    } else if (view == R.layout.screen_share_image_tel) {
      setupHeader(title, backButton, this);
      buttonId = R.id.share_image_share_tel_button_id;
    }

    shareInput = (EditText) findViewById(R.id.share_app_text_id);
    // Compiled once per creation and shared by both email handlers.
    emailPattern = Pattern.compile("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    findViewById(buttonId).setOnClickListener(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPermissionResultEvent(PermissionResultEvent event) {
    // The launcher is rebound to this activity before the posted result is handed to
    // onRequestPermissionsResult with an empty permissions array. The subscription runs this on
    // the main thread.
    IntentLauncher.bindActivity(this);
    onRequestPermissionsResult(event.requestCode, new String[]{}, event.grantResults);
  }
}
