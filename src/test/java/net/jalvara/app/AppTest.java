/*
 * Drives the app end to end through AppHost. Each test starts MainActivity, posts plugin calls the
 * way the web layer does, and checks two things: the intents the plugins start, and the JavaScript
 * answer sent back to the WebView. Player screens are not launched for real. A test takes the
 * started intent, builds the screen or makes up its result, and passes that result back with
 * receiveResult before reading the answer. The VLC test runs JalvaraVlcActivity on the libVLC
 * classes from the test class path; these record what the screen hands them and let the test fire
 * player events.
 */
package net.jalvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.getcapacitor.Bridge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/**
 * Installs AppHost as the ServiceWorkerController shadow, so the Capacitor bridge gets a
 * controller even though Robolectric has no WebView provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class AppTest {
    /**
     * Two entries with absolute URLs, so each screen receives them unchanged; the order matters
     * because the VLC screen selects the first one.
     */
    private static final String SUBS = "[{\"url\":\"http://h/a.srt\",\"label\":\"A\"},{\"url\":\"http://h/b.vtt\",\"label\":\"B\"}]";

    @Test
    public void startRegistersBothPluginsAndAllowsAutoplay() {
        Bridge bridge = AppHost.start().getBridge();
        assertTrue(bridge.getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
        assertTrue(bridge.getPlugin("ExternalPlayer").getInstance() instanceof ExternalPlayerPlugin);
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void nativePlayerOpensExoScreenAndResolvesItsResult() {
        MainActivity app = AppHost.start();
        AppHost.call(app, "NativePlayer", "play",
            "{\"url\":\"https://h/v.m3u8\",\"title\":\"T\",\"startSec\":12.3456,\"engine\":\"exo\",\"subs\":" + SUBS + "}");
        Intent i = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(JalvaraPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://h/v.m3u8", i.getStringExtra("url"));
        assertEquals("T", i.getStringExtra("title"));
        // startSec 12.3456 must arrive as startMs 12345: seconds times 1000 with the fraction cut
        // off, not rounded up to 12346.
        assertEquals(12345, i.getLongExtra("startMs", 0));
        // The JSON written into the extra may escape slashes as \/, so they are unescaped before
        // the strings are compared.
        assertEquals(SUBS, i.getStringExtra("subs").replace("\\/", "/"));
        Intent out = new Intent().putExtra("position", 90500L).putExtra("duration", 600000L).putExtra("reason", "back");
        shadowOf(app).receiveResult(i, Activity.RESULT_OK, out);
        String js = AppHost.answer(app);
        // The screen reports milliseconds, but the answer is in seconds: 90500 becomes 90.5 and
        // 600000 becomes 600.
        assertTrue(js, js.contains("{\"position\":90.5,\"duration\":600,\"reason\":\"back\"}"));
    }

    @Test
    public void defaultEngineRunsVlcScreenAndReportsEachClose() {
        MainActivity app = AppHost.start();
        // Each reason gets a fresh play call and a fresh screen, because one call is answered only
        // once.
        for (String reason : new String[] {"back", "ended", "error:playback"}) {
            AppHost.call(app, "NativePlayer", "play", "{\"url\":\"http://h/v.mkv\",\"title\":\"T\",\"startSec\":5,\"subs\":" + SUBS + "}");
            Intent i = shadowOf(app).getNextStartedActivityForResult().intent;
            assertEquals(JalvaraVlcActivity.class.getName(), i.getComponent().getClassName());
            // setup() runs the screen through create and resume, so onCreate reads the intent and
            // calls play on the player.
            ActivityController<JalvaraVlcActivity> screen = Robolectric.buildActivity(JalvaraVlcActivity.class, i).setup();
            assertEquals("T", screen.get().getTitle());
            MediaPlayer player = ReflectionHelpers.getField(screen.get(), "player");
            assertEquals(Uri.parse("http://h/v.mkv"), player.media.uri);
            // startSec 5 becomes startMs 5000, and the screen turns that into the option
            // ":start-time=" + 5000 / 1000.0, which is "5.0".
            assertEquals(List.of(":start-time=5.0"), player.media.options);
            assertEquals(List.of(Uri.parse("http://h/a.srt"), Uri.parse("http://h/b.vtt")), player.subtitles);
            assertTrue(player.playing);
            // These are the values finishWith reads through getTime and getLength; they come back
            // as 7 and 60 seconds.
            player.time = 7000;
            player.length = 60000;
            if (reason.equals("back")) AppHost.press(screen.get(), KeyEvent.KEYCODE_BACK);
            else player.send(reason.equals("ended") ? MediaPlayer.Event.EndReached : MediaPlayer.Event.EncounteredError);
            assertTrue(screen.get().isFinishing());
            // The screen's own result code and intent are passed back, so the answer depends only
            // on what finishWith set.
            shadowOf(app).receiveResult(i, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            String js = AppHost.answer(app);
            assertTrue(js, js.contains("{\"position\":7,\"duration\":60,\"reason\":\"" + reason + "\"}"));
            screen.pause().stop().destroy();
            // Destroying the screen has to release the player on every exit path, not only on
            // back.
            assertTrue(player.released);
        }
    }

    @Test
    public void externalPlayerHandsUrlToAnotherApp() {
        MainActivity app = AppHost.start();
        String js = AppHost.call(app, "ExternalPlayer", "play", "{\"url\":\"https://h/v.mp4\",\"title\":\"T\"}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://h/v.mp4"), i.getData());
        assertEquals("video/*", i.getType());
        assertEquals("T", i.getStringExtra("title"));
        assertTrue(js, js.contains("\"success\":true"));
    }

    @Test
    public void badUrlsAndMissingPlayersAreRejectedAndNoDataResolvesBack() {
        MainActivity app = AppHost.start();
        // "{}" has no url and ftp fails the http/https check; both plugins are expected to reject
        // with the same message.
        for (String bad : new String[] {"{}", "{\"url\":\"ftp://h/v.mp4\"}"}) {
            assertTrue(AppHost.call(app, "NativePlayer", "play", bad).contains("\"message\":\"Invalid url\""));
            assertTrue(AppHost.call(app, "ExternalPlayer", "play", bad).contains("\"message\":\"Invalid url\""));
        }
        // While this is on, Robolectric throws ActivityNotFoundException when no app resolves the
        // intent, so ExternalPlayer takes its reject path. It is switched off again so the
        // NativePlayer launch below is recorded.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(AppHost.call(app, "ExternalPlayer", "play", "{\"url\":\"http://h/v.mp4\"}").contains("\"success\":false"));
        shadowOf(app.getApplication()).checkActivities(false);
        AppHost.call(app, "NativePlayer", "play", "{\"url\":\"http://h/v.mp4\"}");
        Intent i = shadowOf(app).getNextStartedActivityForResult().intent;
        // A cancelled screen with no data still resolves the call, falling back to 0, 0 and reason
        // "back".
        shadowOf(app).receiveResult(i, Activity.RESULT_CANCELED, null);
        String js = AppHost.answer(app);
        assertTrue(js, js.contains("{\"position\":0,\"duration\":0,\"reason\":\"back\"}"));
    }
}
