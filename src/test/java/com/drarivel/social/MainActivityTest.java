/*
 * Launches MainActivity under Robolectric and checks what it sets up: the plugin registration and
 * the loaded site, and a splash overlay removed when a page finishes or by an eight-second
 * failsafe. It also checks that a network callback is registered only when starting offline, and
 * how the installed WebViewClient routes links by host. start builds the activity and returns the
 * topmost content child, which the tests treat as the splash. idle advances the main looper's
 * clock so delayed tasks fire.
 */
package com.drarivel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        WebViewHost.install();
    }

    private ViewGroup start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child added to the content frame; its child 0 is the image and
        // child 1 the text.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running each task that falls due within that many
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Set<ConnectivityManager.NetworkCallback> networkCallbacks() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    @Test
    public void launchRegistersThePluginAndLoadsTheSite() {
        start();
        assertTrue(activity.getBridge().getPlugin("LegacyGoogleAuth").getInstance() instanceof LegacyGoogleAuthPlugin);
        assertEquals("https://ownsite.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void splashShowsUntilAPageFinishes() {
        ViewGroup overlay = start();
        assertEquals(R.drawable.splash, shadowOf(((ImageView) overlay.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Wocial loading…", ((TextView) overlay.getChildAt(1)).getText().toString());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ownsite.example/");
        assertNull(overlay.getParent());
    }

    @Test
    public void splashSpeaksTurkishAndFailsafeRemovesItAfterEightSeconds() {
        Locale before = Locale.getDefault();
        // The locale is changed only around start(), since the overlay text is chosen during
        // creation. It is restored in finally so later tests see the original.
        Locale.setDefault(new Locale("tr", "TR"));
        ViewGroup overlay;
        try {
            overlay = start();
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("Wocial yükleniyor…", ((TextView) overlay.getChildAt(1)).getText().toString());
        // After 7900 ms the overlay is still attached and 100 ms more removes it, which pins the
        // failsafe delay between 7900 and 8000 ms.
        idle(7900);
        assertNotNull(overlay.getParent());
        idle(100);
        assertNull(overlay.getParent());
    }

    @Test
    public void destroyCancelsTheFailsafeAndThePendingReload() {
        ViewGroup overlay = start();
        // The shadow network starts without the internet capability, so launch registers one
        // callback.
        assertEquals(1, networkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(networkCallbacks().isEmpty());
        // 9000 ms is past the failsafe delay, so the overlay staying attached shows that destroy
        // removed the pending task.
        idle(9000);
        assertNotNull(overlay.getParent());
    }

    @Test
    public void offlineStartReloadsWhenTheNetworkComes() {
        start();
        networkCallbacks().iterator().next().onAvailable(null);
        // idle(0) runs whatever the callback posted to the main looper before reloads are counted.
        // The callback is also unregistered after this one use.
        idle(0);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(networkCallbacks().isEmpty());
    }

    @Test
    public void onlineStartRegistersNoCallback() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = new NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // Marking the active network as having internet makes launch treat the device as online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        start();
        assertTrue(networkCallbacks().isEmpty());
    }

    /** Asks the installed WebViewClient about a link; returns the intent started for it, or null. */
    private Intent open(String url, boolean expectOverride) {
        // The proxy answers every call with the parsed Uri, which serves a client that reads only
        // the request URL.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        assertEquals(expectOverride, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) assertEquals(url, started.getDataString());
        return started;
    }

    @Test
    public void linksRouteByHost() {
        start();
        // The first two hosts and the mailto link go to a plain ACTION_VIEW intent, without a
        // Custom Tabs session extra.
        for (String url : new String[] {"https://stripe.com/pay", "https://checkout.stripe.com/pay", "mailto:help@ownsite.example"}) {
            Intent external = open(url, true);
            assertEquals(Intent.ACTION_VIEW, external.getAction());
            assertFalse(external.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        // Foreign hosts open in a Custom Tab. The second one only ends with the site's name, so
        // matching must respect the dot before a subdomain.
        for (String url : new String[] {"https://other.example/", "https://xownsite.example/"}) {
            assertTrue(open(url, true).hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        // The site itself and its subdomains, over http too, stay in the WebView: nothing is
        // overridden and nothing is started.
        for (String url : new String[] {"https://ownsite.example/feed", "http://m.ownsite.example/"}) {
            assertNull(open(url, false));
        }
    }
}
