/*
 * Runs an OAuth sign-in for one email provider inside a WebView and turns the returned
 * authorization code into a cached account. onViewCreated deserializes the provider from the
 * "EmailModuleItem" argument bytes and builds its settings. It then either loads the authorize
 * page or shows an error dialog. The WebViewClient checks finished pages and redirects against the
 * callback URI. On a match it takes the "code" parameter, requests an API key, parses it on a
 * background executor, caches the key and the account, and then posts back to the UI thread to
 * hide the WebView and close the flow through the host. Back presses step back through WebView
 * history before closing the flow.
 */
package ca.torvotix.email.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppUtils;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.email.EmailAuthHelper;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.model.EmailAccount;
import ca.torvotix.email.model.EmailProvider;
import ca.torvotix.email.model.ProviderSettings;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.DialogFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.model.HttpResponse;

import java.util.concurrent.Future;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EmailOauthFragment extends AbstractEmailFragment
{
    /**
     * Receives onFlowClosed. onViewCreated resolves it from findEmailController and falls back to
     * getController when that is null.
     */
    private EmailHost host;
    /**
     * Set in onViewCreated from the arguments and read later on the executor thread to give the
     * new account its provider type.
     */
    private EmailProvider provider;

    private WebView webView;
    private View progressContainer;

    /**
     * Builds an authorize request URI, return null if provider not supported.
     */
    private static String buildAuthUrl(ProviderSettings settings)
    {
        // Only the Microsoft type yields a URL, for example the auth endpoint followed by
        // ?response_type=code&client_id=...&redirect_uri=...&scope=..., with each value encoded by
        // Uri.Builder.
        if (settings.getProviderType() == EmailProvider.ProviderType.MICROSOFT)
        {
            Uri.Builder builder = settings.getAuthEndpoint().buildUpon();
            builder.appendQueryParameter("response_type", "code");
            builder.appendQueryParameter("client_id", EmailAuthHelper.getClientId(settings));
            builder.appendQueryParameter("redirect_uri", settings.getRedirectUri().toString());
            builder.appendQueryParameter("scope", settings.getScope());

            return builder.build().toString();
        }

        // scenario: unsupported provider
        return null;
    }

    /**
     * Called on the executor thread because future.get() blocks until the response arrives. It
     * returns a key only for a 200 response whose JSON body has a non-empty "ApiKey", and it
     * caches that key as a side effect. A null future, any other status, a missing key, or an
     * exception from get or JSON parsing all give null.
     */
    private String parseApiKey(Future<HttpResponse> future)
    {
        try
        {
            if (future != null)
            {
                HttpResponse apiResponse = future.get();
                if (apiResponse.getCode() == 200)
                {
                    String msg = apiResponse.getBody().toString();
                    JSONObject jo = new JSONObject(msg);

                    // optString returns an empty string when the field is absent, so the isEmpty
                    // check covers both a missing key and an empty one.
                    String apiKey = jo.optString("ApiKey");
                    if (!apiKey.isEmpty())
                    {
                        ApiKeyCache.saveApiKey(apiKey);
                        return apiKey;
                    }
                    else
                    {
                        Log.w("CampusApp", "EmailOauthFragment register, ApiKey not found.");
                    }
                }
                else
                {
                    // Uses the response body as the error text when there is one, and falls back
                    // to the status message when the body is null.
                    String errorMsg = apiResponse.getBody() != null ? apiResponse.getBody().toString() : apiResponse.getMessage();
                    Log.w("CampusApp", "EmailOauthFragment register, web service error, code:" + apiResponse.getCode() + ", msg:" + errorMsg);
                }
            }

            // scenario: error
            return null;
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    private void loadAuthPage(View root, ProviderSettings settings)
    {
        // This is the redirect URI that marks the end of authorization. Any URL that starts with
        // it, for example the redirect URI plus "?code=abc", is treated as the result.
        final String callback = settings.getRedirectUri().toString();

        webView = (WebView) root.findViewById(R.id.oauth_webview_id);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // check for auth code in page
                if (url.startsWith(callback))
                {
                    // The code is read on the UI thread before the background work starts, and it
                    // is null when the URL has no "code" parameter.
                    String code = extractAuthCode(url);
                    // The request is started here, but its result is only read inside the executor
                    // task, since get() blocks.
                    final Future<HttpResponse> future = EmailAuthHelper.requestApiKey();
                    AppExecutors.getExecutor().execute(() -> {
                        final String apiKey = parseApiKey(future);
                        if (apiKey != null)
                        {
                            // An account is built only when a key came back. It carries the
                            // authorization code and the provider type.
                            EmailAccount account = EmailAuthHelper.createAccount(apiKey, code, provider.getType());
                            EmailAccountCache.saveAccount(account);
                        }
                        // view.post returns to the UI thread. The host is told the flow closed,
                        // with false, whether or not an account was saved.
                        view.post(() -> {
                            webView.setVisibility(View.INVISIBLE);
                            host.onFlowClosed(false);
                        });
                    });
                }
                // Hides the progress header after every finished page, including the callback URL.
                setHeaderMode(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Shows the progress header at the start of each page load.
                setHeaderMode(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // API 24+ path. Returning true stops the WebView from loading the redirect, so
                // onPageFinished is called directly, as in the older overload.
                String url = request.getUrl().toString();
                boolean shouldOverride = url.startsWith(callback);
                if (shouldOverride)
                {
                    onPageFinished(view, url);
                }
                return shouldOverride;
            }

            // Overload used before API 24, with the same rule: callback URLs are never loaded and
            // are handed straight to onPageFinished.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean shouldOverride = url.startsWith(callback);
                if (shouldOverride)
                {
                    onPageFinished(view, url);
                }
                return shouldOverride;
            }
        });

        // These settings are applied before loadUrl, so they are already in effect for the first
        // page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // load URL
        String url = buildAuthUrl(settings);
        webView.loadUrl(url);
    }

    private void showError(String message)
    {
        // The OK button and a cancel both send a fresh, unhandled BackPressedEvent through
        // onEmailActivityBackPressed. That either steps back in WebView history or closes the
        // flow.
        Log.i("CampusApp", "EmailOauthFragment: " + message);
        Dialog dialog = DialogFactory.createDialog(getContext(),
                message,
                getString(R.string.ok), null,
                (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    onEmailActivityBackPressed(new BackPressedEvent());
                });

        dialog.setOnCancelListener((dialogInterface) -> {
            dialogInterface.dismiss();
            onEmailActivityBackPressed(new BackPressedEvent());
        });
        // A touch outside the dialog cancels it, which runs the cancel listener above.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void setHeaderMode(boolean isProgress)
    {
        // Uses GONE rather than INVISIBLE, so the container takes no layout space while idle.
        progressContainer.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    private String extractAuthCode(String url)
    {
        Uri uri = Uri.parse(url);
        // Returns null when the URL has no "code" parameter.
        String code = uri.getQueryParameter("code");
        return code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_email_oauth, container, false);
    }

    /**
     * EventBus delivers this on the main thread. Events that are already handled, or that arrive
     * while the fragment is not added, are ignored. The event is marked handled only when there is
     * no detail container.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailActivityBackPressed(BackPressedEvent event)
    {
        if (event.handled)
        {
            return;
        }

        if (isAdded())
        {
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
            }
            else
            {
                host.onFlowClosed(false);
            }
            event.handled = getDetailContainer() == null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Prefers the email controller as host and uses the generic controller only when none is
        // found.
        host = findEmailController();
        if (host == null)
        {
            host = getController();
        }

        progressContainer = view.findViewById(R.id.progress_bar_container);

        // This default message is used when the arguments are null or lack the "EmailModuleItem"
        // key.
        String errorMsg = "Email provider initialization failed.  No providers.";

        // create the provider
        Bundle args = getArguments();
        if (args != null && args.containsKey("EmailModuleItem"))
        {
            byte[] providerData = args.getByteArray("EmailModuleItem");
            // A null result from deserialize selects the "not configured" message below.
            provider = (EmailProvider) AppUtils.deserialize(providerData);
            if (provider != null)
            {
                ProviderSettings settings = new ProviderSettings(provider.getType());
                if (settings.isSupported())
                {
                    loadAuthPage(view, settings);
                    // Returning here skips showError. Every other path reaches showError with the
                    // message chosen along the way.
                    return;
                }
                errorMsg = "Selected email provider \"" + provider.getType() + "\" not supported.";
            }
            else
            {
                errorMsg = "Email provider initialization failed.  Email Module not configured.";
            }
        }

        showError(errorMsg);
    }
}
