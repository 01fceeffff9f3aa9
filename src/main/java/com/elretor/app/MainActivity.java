/*
 * Shows the site in a full-screen WebView with JavaScript and DOM storage turned on. It gives the
 * page a WebAppInterface named Android, which works on a StickerPackManager built from this
 * activity. The start URL comes from getServerBaseUrl, so a stored preference replaces the string
 * resource. Back first walks the WebView history and only asks before leaving once there is none.
 */
package com.elretor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    public static final String PREFS_NAME = "elretor";
    public static final String PREF_SERVER_BASE_URL = "server_base_url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StickerPackManager packManager = new StickerPackManager(this);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this, packManager), "Android");
        setContentView(webView);
        webView.loadUrl(getServerBaseUrl());
    }

    /**
     * The site's base URL without a trailing slash; the preference overrides the default resource.
     */
    public String getServerBaseUrl() {
        String url = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_SERVER_BASE_URL, getString(R.string.server_base_url));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Do you want to leave ElreTor?")
                .setPositiveButton("Leave", new MainActivityClickListener(this))
                .setNegativeButton("Stay", null)
                .show();
    }

    /**
     * Ignores dialog and which and just finishes the given activity.
     */
    public static void onLeaveClicked(MainActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }
}
