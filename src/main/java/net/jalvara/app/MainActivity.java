package net.jalvara.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that exposes
        // them.
        registerPlugin(ExternalPlayerPlugin.class);
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
        // Allow autoplay sound inside the WebView (no tap gesture required).
        bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
