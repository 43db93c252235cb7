package net.jalvara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its launcher does and makes web-layer calls as Capacitor's JavaScript makes
 * them. Robolectric has no WebView provider: this shadow hands the bridge a service worker
 * controller, and start() names an installed WebView package.
 */
@Implements(ServiceWorkerController.class)
public class AppHost {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts a plugin call to the bridge's message handler, as the web layer's androidBridge does,
     * and returns the JavaScript that answered it.
     */
    static String call(MainActivity app, String plugin, String method, String options) {
        WebView webView = app.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return answer(app);
    }

    /** Presses and releases a key on a screen, as a remote or the back button does. */
    static void press(Activity screen, int key) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Runs the bridge's pending work and returns the last JavaScript sent to the WebView. */
    static String answer(MainActivity app) {
        for (int i = 0; i < 2; i++) for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        return shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}
