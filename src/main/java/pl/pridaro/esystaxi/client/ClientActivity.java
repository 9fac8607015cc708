/*
 * Shows the client web ordering page in a full-screen WebView and links it to Android. onCreate
 * turns on JavaScript, DOM storage, database and geolocation, installs the two inner clients, tags
 * the user agent with build data and loads BuildConfig.URL. WAWebViewClient checks the host of
 * each link to decide whether it loads in the view or opens in another app. WAWebChromeClient
 * saves the page's geolocation callback and origin in fields and may ask for fine location;
 * onRequestPermissionsResult later reads those fields to answer. The back key moves through page
 * history before it closes the screen.
 */
package pl.pridaro.esystaxi.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ClientActivity extends BaseActivity {

    /*
    **************************************************************************************************
    *                                          VARIABLES                                             *
    **************************************************************************************************
    */

    WebView webView;

    /**
     * Kept in a field as well as set on the view; this inner instance holds the geolocation
     * handling.
     */
    WebChromeClient webViewChromClient;

    /**
     * Request code sent with the location request and matched in onRequestPermissionsResult.
     */
    final static int GPS_PERMISSION = 1;

    /**
     * The pending geolocation answer for the page, with its origin in the next field. Only the
     * latest prompt is kept, so a newer prompt replaces an earlier unanswered one.
     */
    GeolocationPermissions.Callback callback = null;

    String origin;

    /**
     * Uptime in ms of the previous back press that had history. It starts at 0, so the first press
     * always gives a large diff.
     */
    long lastBack = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.web);
        webView = findViewById (R.id.webview);
        webView.getSettings ().setJavaScriptEnabled (true);
        webView.getSettings ().setDomStorageEnabled (true);
        webView.getSettings ().setGeolocationEnabled (true);
        webView.getSettings ().setDatabaseEnabled (true);

        webView.setWebViewClient (new WAWebViewClient ());

        webViewChromClient = new WAWebChromeClient ();

        webView.setWebChromeClient (webViewChromClient);

        // With version 22.45.01, code 450102 and flavor gto, the agent ends in
        // (cabapp-client-www-and22.45.01/450102/gto), so each request carries the app build.
        webView.getSettings().setUserAgentString ("Chrome/40.0.0.0 Mobile (cabapp-client-www-and" + BuildConfig.VERSION_NAME + "/" + BuildConfig.VERSION_CODE + "/" + BuildConfig.FLAVOR + ")");

        webView.loadUrl (BuildConfig.URL);

        // Keeps the display awake while this activity's window is showing.
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CookieSyncManager.createInstance (context);

    }

    /*
    **************************************************************************************************
    *                                              METHODS                                           *
    **************************************************************************************************
    */

    /*
    ***********************************************
    * ACTIVITY *
    ***********************************************
    */

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {

        // Only BACK is handled here; every other key goes to the default handling at the end.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            logd ("BACK");

            if (webView.canGoBack ())
            {
                logd ("HAS HISTORY");
                long now = SystemClock.elapsedRealtime ();

                // Presses at 10000 ms and 10300 ms give a diff of 300, below 500, so the second
                // press finishes the activity. A press at 10800 ms would give 800 and only step
                // back.
                long diff = now - lastBack;
                logd (diff);

                if (diff < 500)
                {
                    logd ("FAST EXIT");
                    finish ();
                }

                // Recorded after the check, so each press is compared with the one before it.
                // finish only schedules the close, so the view still steps back once on a fast
                // exit.
                lastBack = now;

                webView.goBack ();

                return true;
            }
            else
            {
                // With no page history left, back closes the activity.
                logd ("EXIT");
                finish ();

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GPS_PERMISSION: {
                // Empty results (an interrupted request) count as denial. Uses the callback and
                // origin saved by the latest prompt. The last argument false means the choice is
                // not retained. An activity recreated while the request was shown saw no prompt and
                // has nothing to answer.
                if (callback == null) {
                    break;
                }
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    callback.invoke(origin, false, false);
                }
            }

        }
    }

    /*
    **************************************************************************************************
    *                                               CLASSES                                          *
    **************************************************************************************************
    */

    class WAWebChromeClient extends WebChromeClient {

        /**
         * Only logs the request. The default handling returns false, so no new window is created
         * for the page.
         */
        @Override
        public boolean onCreateWindow (WebView view, boolean dialog, boolean userGesture, Message resultMsg)
        {
            logd ("WINDOW");

            return super.onCreateWindow (view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            logd ("GRANTING GEOLOCATION");

            // Both fields are stored before the check because, when the permission is missing, the
            // answer comes later from onRequestPermissionsResult, which reads them.
            ClientActivity.this.callback = callback;

            ClientActivity.this.origin = origin;

            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        GPS_PERMISSION);
            } else {
                // The permission is already granted, so the page is allowed at once and the choice
                // is not retained.
                callback.invoke (origin, true, false);

            }
        }

    }

    class WAWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(Uri.parse(url));
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        /**
         * Returning true stops the web view from loading the url; returning false lets it load in
         * place.
         */
        private boolean handleUri(Uri uri) {
            logi ("Uri =" + uri);
            // Decide by host whether the url stays in the web view or opens in another app.
            String host = uri.getHost();

            if (host != null && host.matches("^(www\\.)*(ridehub\\.example|devcode\\.example|acmetech\\.example)"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
            else
            if (host != null && host.matches("^(.*\\.ridehub\\.example|zride\\.example|track\\.example|rate\\.example)"))
            {
                return false;
            }
            else
            if (host != null && host.matches("^(.*\\.cabone\\.example|.*\\.cabtwo\\.example|.*\\.cabthree\\.example)"))
            {
                return false;
            }
            else
            if (host != null && host.matches("^(.*\\.google\\.(com?\\.)?[a-z]+|.*\\.facebook\\.com)"))
            {
                // In this pattern com? allows both .com. and .co. before the country part, so a
                // subdomain under google.co.uk stays in the view as well as one under google.com.
                return false;
            }

            // Any other host is handed to another app. A uri with no host, such as a tel: or
            // mailto: link, is handed on the same way.
            if (host != null) {
                openInAnotherApp(uri);

                return true;
            }
            openInAnotherApp(uri);

            return true;

        }

        private void openInAnotherApp(Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            try {
                // If no app handles the uri, ActivityNotFoundException is caught here, so the
                // activity does not crash.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens this uri: the page stays as it is.
            }
        }


    }

}
