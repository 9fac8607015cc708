/*
 * Checks ClientActivity, which hosts the ordering site in a WebView, under Robolectric. The tests
 * cover its start-up settings, which links stay in the page and which are handed to other apps,
 * back-key handling, and how WebView geolocation prompts are answered through Android's runtime
 * permission flow. Each test gets a freshly set-up activity and its WebView. Geolocation answers
 * are collected as "origin allow retain" strings, so that both their order and their count can be
 * asserted.
 */
package pl.pridaro.esystaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    ActivityController<ClientActivity> controller;
    ClientActivity activity;
    WebView webView;
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time and only
     * collects answers within one test.
     */
    final List<String> answers = new ArrayList<>();
    final GeolocationPermissions.Callback recorder =
            (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the WebView is already
        // configured and has loaded its first URL.
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    @Test
    public void startLoadsOrderingSiteWithSettings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ClientApplication);
        assertEquals(BuildConfig.URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        // The user agent is compared as one fixed string, so any change to how the activity builds
        // it must update this literal too.
        assertEquals("Chrome/40.0.0.0 Mobile (cabapp-client-www-and22.45.01/450102/gto)",
                settings.getUserAgentString());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // onCreateWindow returning false means requests from the page to open new windows or
        // pop-ups are refused.
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
    }

    @Test
    public void linksStayOrGoToAnotherAppByHost() {
        String[] stay = {"https://order.ridehub.example/gto/", "https://track.example/x",
                "https://pay.cabtwo.example/", "https://www.google.co.uk/maps", "https://m.facebook.com/"};
        String[] leave = {"https://www.ridehub.example/", "https://acmetech.example/", "https://example.org/",
                "tel:123456789"};
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both the String overload and the WebResourceRequest overload are checked, because the
        // WebView calls one or the other depending on the platform level. For hosts that stay,
        // both return false, which leaves the load to the WebView, and nothing is launched.
        for (String url : stay) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        for (String url : leave) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
            // Each of the two calls launches its own ACTION_VIEW intent for the same URI, so two
            // started activities are drained per URL. A tel: link is handed off just like a
            // foreign host.
            for (int i = 0; i < 2; i++) {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(Uri.parse(url), intent.getData());
            }
        }
    }

    @Test
    public void linkThatNoAppOpensLeavesThePageAsItIs() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. The handler must still report the link as handled and leave the
        // activity running.
        shadowOf(activity.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : new String[] {"tel:123456789", "whatsapp://send?phone=48123456789"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryAndTwiceQuicklyFinishes() {
        shadowOf(webView).setCanGoBack(true);
        // Moving the clock forward five minutes puts this press far outside the double-press
        // window, so it counts as a single press and goes back in history.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A press 499 ms after the first still counts as a quick second press, so it finishes the
        // activity instead of going back again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryFinishesAndOtherKeysAreNotConsumed() {
        // Keys other than back are not consumed, which leaves them to the framework.
        assertFalse(press(KeyEvent.KEYCODE_A));
        assertFalse(activity.isFinishing());
        // With no history, the first back press finishes at once and goBack is never called.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationIsAnsweredAtOnceWhenPermissionIsHeld() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // When the permission is already held, the callback is answered synchronously. The origin
        // is allowed, the callback is not asked to retain the decision, and no runtime request is
        // made.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example",
                recorder);
        assertEquals(List.of("https://a.example true false"), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationIsRequestedThenGrantedOrDenied() {
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        for (int i = 0; i < results.length; i++) {
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b.example",
                    recorder);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(ClientActivity.GPS_PERMISSION, asked.requestCode);
            assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
            // No answer arrives while the request is pending, so the list grows by exactly one
            // only after each result.
            assertEquals(i, answers.size());
            // Robolectric delivers permission results as an activity result carrying these two
            // extras and routes them to onRequestPermissionsResult. A grant answers true and a
            // denial answers false, with retain false both times.
            Intent reply = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {results[i]});
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, reply);
        }
        assertEquals(List.of("https://b.example true false", "https://b.example false false"), answers);
    }

    @Test
    public void locationResultReachingARecreatedActivityIsDropped() {
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://c.example", recorder);
        // The pending callback belongs to the old instance, so a result delivered to the recreated
        // activity must not reach it, and nothing is answered.
        controller.recreate().get().onRequestPermissionsResult(ClientActivity.GPS_PERMISSION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(), answers);
    }

    /**
     * Sends only the ACTION_DOWN event straight to onKeyDown and returns whether the activity
     * consumed it.
     */
    boolean press(int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Builds a minimal main-frame GET request with a user gesture and no headers, used to drive
     * the WebResourceRequest overload of shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
