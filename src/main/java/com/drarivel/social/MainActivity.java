/*
 * Hosts the Capacitor web view, registers the native sign-in plugin, and covers the screen with a
 * custom splash overlay. The overlay is removed by whichever comes first, a finished page load or
 * an eight-second timer. If the app starts without internet, a default-network callback waits for
 * a connection, unregisters itself and reloads the web view. Each time the activity starts it
 * installs a web view client that routes links by host. onDestroy cancels the timer and any
 * pending network callback, so pendingReload and splashOverlay are each cleared from two places.
 */
package com.drarivel.social;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Ana Activity — Capacitor'ın BridgeActivity'sinden türer.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Non-null only while waiting for the first connection after an offline start.
     */
    private ConnectivityManager.NetworkCallback pendingReload;
    private View splashOverlay;
    /**
     * Bound to the main looper so the timed dismissal runs on the UI thread, where views may be
     * changed.
     */
    private final android.os.Handler splashHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    // JS yükü takılırsa splash sonsuza dek kalmasın — güvenlik ağı
    private static final long SPLASH_FAILSAFE_MS = 8000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // register before super
        registerPlugin(LegacyGoogleAuthPlugin.class);
        // The bridge is built inside super.onCreate, so the plugin has to be registered before
        // this call to be available to JS.
        super.onCreate(savedInstanceState);

        // Kendi splash overlay'ımızı ekliyoruz: arka plan görseli + "yükleniyor" metni.
        android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
        android.widget.ImageView splashBg = new android.widget.ImageView(this);
        splashBg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        splashBg.setImageResource(R.drawable.splash);
        overlay.addView(splashBg, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // "<app adı> yükleniyor…" metni — beyaz, alttan 64dp içeride
        android.widget.TextView tv = new android.widget.TextView(this);
        String lang = java.util.Locale.getDefault().getLanguage();
        // Any language other than Turkish, including an unknown one, gets the English text.
        boolean tr = lang != null && lang.equals("tr");
        tv.setText(getString(R.string.app_name) + (tr ? " yükleniyor…" : " loading…"));
        tv.setTextColor(android.graphics.Color.WHITE);
        tv.setAlpha(0.92f);
        tv.setTextSize(14);
        tv.setGravity(android.view.Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams tvLp = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM;
        // 64dp alttan
        tvLp.bottomMargin = (int) (64 * getResources().getDisplayMetrics().density);
        overlay.addView(tv, tvLp);
        // Added after super.onCreate has set up the bridge layout, so as the last child of the
        // content view it draws above the web view.
        splashOverlay = overlay;
        ((ViewGroup) findViewById(android.R.id.content)).addView(splashOverlay, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // 8 saniye sonra overlay'ı anlık kaldır; zamanlayıcı onDestroy'da iptal edilir.
        splashHandler.postDelayed(this::dismissSplashOverlay, SPLASH_FAILSAFE_MS);

        // İnternet yoksa connectivity gelince reload
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service the offline reload is skipped, but the splash and its
        // timer are already in place.
        if (cm == null) return;
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        // With no active network the capabilities are null, so the app is treated as offline.
        boolean netUp = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!netUp) {
            pendingReload = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // The field is copied and cleared before unregistering, so onDestroy later
                    // sees null and does not unregister the callback again.
                    final ConnectivityManager.NetworkCallback cb = pendingReload;
                    pendingReload = null;
                    if (cb != null) {
                        // A failed unregister is ignored, so the reload below still runs.
                        try { cm.unregisterNetworkCallback(cb); } catch (Exception ignored) {}
                    }
                    // Network callbacks do not arrive on the main thread, and WebView calls must
                    // run there.
                    runOnUiThread(() -> {
                        Bridge bridge = MainActivity.this.getBridge();
                        // The bridge or its web view may already be gone if the activity is being
                        // torn down.
                        if (bridge != null && bridge.getWebView() != null) bridge.getWebView().reload();
                    });
                }
            };
            cm.registerDefaultNetworkCallback(pendingReload);
        }
    }

    /** Splash overlay'ı anında kaldırır. */
    private void dismissSplashOverlay() {
        // The null guard makes a second call harmless, since both the timer and each page finish
        // call this method.
        if (splashOverlay == null) return;
        android.view.ViewParent parent = splashOverlay.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(splashOverlay);
        splashOverlay = null;
    }

    @Override
    public void onDestroy() {
        // Bekleyen splash zamanlayıcısını ve ağ geri çağrısını iptal et.
        super.onDestroy();
        // The null token removes every pending post, including the failsafe, so no dismissal runs
        // after destruction.
        splashHandler.removeCallbacksAndMessages(null);
        if (pendingReload != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                try { cm.unregisterNetworkCallback(pendingReload); } catch (Exception ignored) {}
            }
            pendingReload = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Yalnızca kendi alanımız WebView'de açılır; diğer http(s) bağlantılar Custom Tabs ile,
        // stripe.com bağlantıları dış tarayıcıda açılır.
        Bridge bridge = getBridge();
        // Extends BridgeWebViewClient so Capacitor's own handling still runs through the super
        // calls; the client is installed again on every start.
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page actually removes the overlay; later loads hit the
                // null guard.
                dismissSplashOverlay();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Null parts become empty strings so the comparisons cannot throw; a link with no
                // host, for example, fails the own-domain test, and a non-http scheme falls
                // through to super.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme();
                String host = uri.getHost() == null ? "" : uri.getHost();
                boolean isHttp = scheme.equals("https") || scheme.equals("http");
                // The leading dot means only true subdomains match, not a host that merely ends
                // with the same text.
                boolean isOwnDomain = host.equals("ownsite.example") || host.endsWith(".ownsite.example");
                // Own-domain http(s) pages and every non-http scheme stay with the bridge's
                // default handling.
                if (isHttp && !isOwnDomain) {
                    // Ödeme akışı dış tarayıcıda açılır.
                    if (host.equals("stripe.com") || host.endsWith(".stripe.com")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        MainActivity.this.startActivity(viewIntent);
                        // Returning true cancels the load in the web view after the view intent is
                        // handed to whichever app handles the URL.
                        return true;
                    }
                    CustomTabsIntent intent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build();
                    // Other outside http(s) links open in a Custom Tab that shows the page title,
                    // and the web view does not navigate.
                    intent.launchUrl(MainActivity.this, uri);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }
}
