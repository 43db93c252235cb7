package net.jalvara.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS bridge for the in-app native player. The web layer calls:
 *   NativePlayer.play({ url, title, startSec, engine, subs })
 * Launches JalvaraVlcActivity (or JalvaraPlayerActivity for engine "exo") and
 * resolves with the final playhead position and duration in seconds, plus the
 * reason the player closed. Resolves { position: 0, reason: "back" } if the
 * player returns no data.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // Only http and https URLs launch a player; null or any other scheme rejects the call.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            call.reject("Invalid url");
            return;
        }
        String engine = call.getString("engine", "vlc");
        // Any engine other than exactly "exo", including none, selects the VLC activity.
        boolean useExo = "exo".equals(engine);
        Intent i = new Intent(getContext(),
                useExo ? JalvaraPlayerActivity.class : JalvaraVlcActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", call.getString("title", ""));
        double startSec = call.getDouble("startSec", 0.0);
        // Seconds to whole milliseconds, truncated: 12.3456 becomes 12345.
        i.putExtra("startMs", (long) (startSec * 1000.0));
        // Subtitles cross the intent as JSON text; missing subs become "[]".
        i.putExtra("subs", call.getArray("subs", new JSArray()).toString());
        startActivityForResult(call, i, "onDone");
    }

    @ActivityCallback
    private void onDone(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent d = result.getData();
        // Milliseconds back to seconds: 90500 becomes 90.5.
        ret.put("position", d == null ? 0.0 : d.getLongExtra("position", 0) / 1000.0);
        ret.put("duration", d == null ? 0.0 : d.getLongExtra("duration", 0) / 1000.0);
        // With data but no reason extra, reason is null.
        ret.put("reason", d == null ? "back" : d.getStringExtra("reason"));
        call.resolve(ret);
    }
}
