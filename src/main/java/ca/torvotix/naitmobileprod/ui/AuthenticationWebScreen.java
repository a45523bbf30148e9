/*
 * Hosts a WebView that loads the URL passed in the intent and watches its navigations for the
 * Twitter OAuth callback. When a URL containing that callback appears, the oauth_verifier query
 * value is exchanged on a background thread through the shared AbstractScreen.twitter client for
 * an access token. The consumer key and secret, the token pair, a login flag and the user's
 * display name are then written to AppState, after which the screen returns RESULT_OK and closes.
 * Back steps through the WebView's history before leaving the screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class AuthenticationWebScreen extends AbstractScreen implements View.OnClickListener{

    private String url;
    private Intent resultIntent;


    @Override
    public void onBackPressed() {
        WebView web = (WebView) findViewById(R.id.web_id);
        // Pages visited inside the login flow are undone one at a time before the activity itself
        // is closed.
        if(web.canGoBack()){
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = EventTracker.AUTHENTICATION_WEB;
        setContentView(R.layout.screen_web);
        String prev = getIntent().getStringExtra("com.dub.app.banner_button_label");
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        url = getIntent().getStringExtra("com.dub.app.web_url");

        // Opened from the side bar: header shows only the title
        if(hasSideBar() && getIntent().getBooleanExtra("routeViaSideBar",false)){
            setupTitleHeader(StringUtils.isEmpty(title)?"":title, this);
        } else {
            setupHeader(StringUtils.isEmpty(title)?"":title,StringUtils.isEmpty(prev)?getString(R.string.home):prev, this);
        }

        WebView wv = (WebView) findViewById(R.id.web_id);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches any URL containing the callback string, including one that only carries
                // it inside a query value.
                if (url.contains("oauth://com.dub.app.Twitter_oAuth")) {
                    Uri uri = Uri.parse(url);
                    final String verifier = uri.getQueryParameter("oauth_verifier");
                    // The token exchange and user lookup are network calls, so they run off the UI
                    // thread; the screen closes when they end.
                    new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                    AccessToken accessToken = null;
                    try {
                        // The shared twitter client must still hold the request token this login
                        // page was opened for, since only the verifier is passed here; a null
                        // token skips every store.
                        accessToken = AbstractScreen.twitter.getOAuthAccessToken(verifier);
                        if (accessToken != null) {
                            AppState.setProperty("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
                            AppState.setProperty("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));
                            AppState.setProperty("oauth_token", accessToken.getToken());
                            AppState.setProperty("oauth_token_secret", accessToken.getTokenSecret());
                            AppState.setProperty("isTwitterLogedIn", "true");

                            long userID = accessToken.getUserId();
                            // A second network call; if it fails, the tokens and the login flag
                            // are already stored but twitter_username is not.
                            twitter4j.User user = AbstractScreen.twitter.showUser(userID);
                            String username = user.getName();
                            AppState.setProperty("twitter_username",username);

                            Log.e("Twitter  OAuth Token ", " received");
                            Log.e("Twitter User Name ", " " + username);
                        }
                    } catch (Exception e) {
                        Log.e("Twitter  ", " Error :: " + e.getMessage());
                    }
                    return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                    }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Returning true keeps the WebView from trying to load the callback URL
                    // itself.
                    return true;
                }

                // Any other URL is loaded normally inside the WebView.
                return false;
            }
        });

        wv.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
