/*
 * Runs an OAuth sign-in in a WebView and reports the outcome through setResult. onCreate reads the
 * launch extras and calls loadPage, which opens a given url or builds an authorize URL from
 * client_id, scope and version. OAuthWebViewClient checks each navigation for the blank.html
 * redirect. It finishes with the token, secret and user id, or with RESULT_CANCELED when the token
 * or user id is empty. The page stays hidden behind a progress view until it finishes loading
 * without error; an error shows a dialog whose retry button calls loadPage again.
 */
package dev.garsator.music.API;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.garsator.music.Helper;
import dev.garsator.music.R;

import java.util.Locale;

public class VKLoginActivity extends AppCompatActivity {

    private WebView mWebView;
    private View mProgress;
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vklogin);
        setLoading(false);

        mProgress = findViewById(R.id.progress);
        mWebView = (WebView) findViewById(R.id.copyUrl);

        // With no extras an empty Bundle is used, so loadPage builds a URL with client_id 0.
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = new Bundle();
        }

        loadPage();
    }

    /**
     * true gives the fixed colour once a page has finished and false gives black; below Lollipop
     * nothing changes.
     */
    private void setLoading(boolean out){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(out ? Color.parseColor("#4D6984") : Color.BLACK);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage()  {
        try {
            String url = bundle.getString("url", null);

            if(url == null) {
                int app_id = bundle.getInt("client_id", 0);
                String scope = bundle.getString("scope");
                String apiVersion = bundle.getString("version");
                boolean isRevoke = false;

                // The redirect_uri must match the prefix processUrl checks, or the token is never
                // caught; revoke is always 0.
                url = String.format(Locale.US, "https://oauth.vk.com/authorize?client_id=%s&scope=%s&redirect_uri=%s&display=android&v=%s&response_type=token&revoke=%d", app_id, scope, "https://oauth.vk.com/blank.html", apiVersion, (isRevoke ? 1 : 0));
            }

            // A new client on each call also resets canShowPage to true, so a retry after an error
            // can reveal the page again.
            mWebView.setWebViewClient(new OAuthWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(url);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mProgress.setVisibility(View.VISIBLE);
        } catch (Exception e)  {
            // Any exception while building the URL or setting up the view cancels the sign-in.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private class OAuthWebViewClient extends WebViewClient {

        boolean canShowPage = true;


        /**
         * Acts only on the blank.html redirect, finishing the activity and returning true. Token
         * and secret run up to the next &, and user_id=42 gives 42.
         */
        boolean processUrl(String url) {
            if (url.startsWith("https://oauth.vk.com/blank.html")) {
                String accessToken = Helper.extractPattern(url, "access_token=(.*?)&");
                String secret = Helper.extractPattern(url, "secret=(.*?)&");
                String userId = Helper.extractPattern(url, "user_id=(\\d*)");
                // An empty or absent token or user id leaves no usable sign-in, so the caller gets
                // RESULT_CANCELED.
                if (userId == null || userId.length() == 0 || accessToken == null || accessToken.length() == 0) {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("secret", secret);
                    intent.putExtra("access_token", accessToken);
                    intent.putExtra("user_id", Integer.valueOf(userId));
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Returning true keeps the WebView from loading the redirect page itself.
            if (processUrl(url)) {
                return true;
            }
            canShowPage = true;
            return false;
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Also checked here, so a redirect that reaches page start without passing
            // shouldOverrideUrlLoading is still caught.
            processUrl(url);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            setLoading(true);
            if (canShowPage) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Keeps onPageFinished from showing the failed page behind the dialog.
            canShowPage = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setMessage(description).setPositiveButton(R.string.vk_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    loadPage();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    finish();
                }
            });
            try {
                builder.show();
            } catch (Exception ignored) {
            }
        }
    }
}
