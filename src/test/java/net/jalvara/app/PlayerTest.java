/*
 * Runs JalvaraPlayerActivity on a real ExoPlayer against a local HTTP server. The tests cover the
 * result sent on close, the top-bar chips, touch and D-pad gestures, error handling, and how the
 * media item is built. Each test opens the screen through open(). That method builds the launch
 * intent, reads the private player and view by reflection, and for paused starts waits until the
 * player is READY. ExoPlayer loads on its own threads, so until() alternates real sleeps with
 * advancing the main looper. closed() waits for the screen to finish and checks the reason carried
 * in its result.
 */
package net.jalvara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** JalvaraPlayerActivity on the real ExoPlayer, started as NativePlayerPlugin starts it, with media from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String SUBS = "[{\"url\":\"/a.srt\",\"label\":\"A\"},{\"url\":\"/b.vtt\",\"label\":\"B\"}]";
    /**
     * Counts every onPlayerError across a test; the error test uses it to see that a failing load
     * is tried twice.
     */
    private final AtomicInteger errors = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ActivityController<JalvaraPlayerActivity> screen;
    private ExoPlayer player;
    private PlayerView view;

    /** Serves /wav/N (N seconds of silent stereo PCM), the two subtitles, unseekable.mp3, and 404 for the rest. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // For "/wav/N" the text after the first five characters is parsed as N; unseekable.mp3
            // is read from the test resources.
            byte[] body = path.startsWith("/wav/") ? wav(Integer.parseInt(path.substring(5)))
                : path.equals("/a.srt") ? "1\n00:00:00,000 --> 00:01:00,000\nA\n".getBytes()
                : path.equals("/b.vtt") ? "WEBVTT\n\n00:00.000 --> 01:00.000\nB\n".getBytes()
                : path.equals("/unseekable.mp3") ? getClass().getResourceAsStream(path).readAllBytes() : null;
            // With HttpServer, a length of -1 sends no body, which suits the 404 case where body
            // is null.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static byte[] wav(int seconds) {
        // 8000 samples a second, 2 channels and 2 bytes per sample make 32000 bytes a second, so
        // /wav/60 has 1,920,000 data bytes after the 44-byte header.
        int size = 32000 * seconds;
        // The RIFF size is 36 plus the data size, and the format fields are PCM, stereo, 8000 Hz,
        // byte rate 32000, block align 4 and 16 bits. The allocated bytes are all zero, which
        // plays as silence.
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + size)
            .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000)
            .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(size).array();
    }

    /** Opens the screen; a paused player stays READY where the test wants it (this host renders audio at once). */
    private void open(String path, long startMs, String subs, boolean play) throws Exception {
        Intent i = new Intent().putExtra("url", base + path).putExtra("title", "Title").putExtra("startMs", startMs)
            .putExtra("subs", subs == null ? null : subs.replace("\"/", "\"" + base + "/"));
        // Only create() runs at first, so the error listener is attached and pause() applied
        // before start and resume. A paused start then stays at its start position instead of
        // playing on.
        screen = Robolectric.buildActivity(JalvaraPlayerActivity.class, i).create();
        player = ReflectionHelpers.getField(screen.get(), "player");
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) { errors.incrementAndGet(); }
        });
        view = ReflectionHelpers.getField(screen.get(), "view");
        if (!play) player.pause();
        screen.start().postCreate(null).resume().visible();
        if (!play) until(() -> player.getPlaybackState() == Player.STATE_READY);
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds, each sleeping 2 ms of real time and advancing the main looper 10 ms;
        // the assert afterwards turns a timeout into a failure.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent closed(String reason) throws Exception {
        until(() -> screen.get().isFinishing());
        Intent out = shadowOf(screen.get()).getResultIntent();
        assertEquals(reason, out.getStringExtra("reason"));
        return out;
    }

    private TextView find(View v, String text) {
        // contentEquals compares any CharSequence, including styled text; the search goes
        // depth-first through the view tree and returns the first exact match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private void click(String chip) {
        find(screen.get().getWindow().getDecorView(), chip).performClick();
    }

    private String hud() {
        TextView hud = ReflectionHelpers.getField(screen.get(), "hud");
        // Returns null when the HUD is hidden, so one assert checks both its visibility and its
        // text.
        return hud.getVisibility() == View.VISIBLE ? hud.getText().toString() : null;
    }

    /** Clicks a top-bar chip, checks the dialog's rows and chooses one. */
    private void choose(String chip, int row, String... rows) {
        click(chip);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(rows, Arrays.stream(dialog.getItems()).map(Object::toString).toArray());
        dialog.clickOnItem(row);
    }

    private void touch(int action, float x, float y, long at) {
        // x and y are fractions of the view's size; at shifts the event time in ms, so a series of
        // events gets realistic gaps.
        long t = SystemClock.uptimeMillis() + at;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    private void drag(float x, float y, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        // The finger stays down after the move, so a test can check the state mid-gesture and then
        // release with its own ACTION_UP.
        touch(MotionEvent.ACTION_MOVE, toX, toY, 50);
    }

    private void doubleTap(float x) {
        // Two 30 ms taps starting 100 ms apart, at 30% of the height.
        for (long at : new long[] {0, 100}) {
            touch(MotionEvent.ACTION_DOWN, x, 0.3f, at);
            touch(MotionEvent.ACTION_UP, x, 0.3f, at + 30);
        }
    }

    @Test
    public void playsFromStartAndClosesWithPositionDurationAndReason() throws Exception {
        open("/wav/60", 5000, null, false);
        assertEquals(60000, player.getDuration());
        assertEquals(5000, player.getCurrentPosition());
        assertNotNull(find(screen.get().getWindow().getDecorView(), "Title"));
        // The back chip closes like the back key and still reports the full 60000 ms duration.
        click("←");
        assertEquals(60000, closed("back").getLongExtra("duration", 0));
        open("/wav/60", 5000, null, false);
        AppHost.press(screen.get(), KeyEvent.KEYCODE_BACK);
        assertEquals(5000, closed("back").getLongExtra("position", 0));
        // A one-second file played to the end closes with "ended", a position of at least 1000 and
        // a duration of 1000.
        open("/wav/1", 0, null, true);
        Intent ended = closed("ended");
        assertTrue(ended.getLongExtra("position", 0) >= 1000);
        assertEquals(1000, ended.getLongExtra("duration", 0));
        open("/wav/60", 0, null, false);
        player.play();
        // Pausing the activity must turn playWhenReady off even though the player was playing.
        screen.pause();
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void subtitleChipListsSideLoadedTracksUnderOff() throws Exception {
        open("/wav/60", 0, SUBS, false);
        // Side-loaded subtitles are ready only after they load, so the chip is opened once a text
        // track is supported.
        until(() -> player.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_TEXT));
        // The off row comes first, then the tracks in order; the first one is marked as chosen.
        // Row 2 picks B through a track override.
        choose("💬 সাবটাইটেল", 2, "     বন্ধ", "✓  A", "     B");
        assertEquals("B", player.getTrackSelectionParameters().overrides.values().iterator().next()
            .mediaTrackGroup.getFormat(0).label);
        choose("💬 সাবটাইটেল", 0, "     বন্ধ", "✓  A", "     B");
        // Choosing row 0 turns subtitles off by disabling the text track type, not by adding an
        // override.
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        open("/wav/60", 0, null, false);
        click("💬 সাবটাইটেল");
        // With no subtitles, the chip shows a message in the HUD instead of opening a dialog.
        assertEquals("এই ভিডিওতে সাবটাইটেল নেই", hud());
    }

    @Test
    public void audioChipListsSupportedTracksAndSelectsOne() throws Exception {
        open("/wav/60", 0, null, false);
        // The silent WAV has one stereo track, so the dialog has one row; choosing it sets an
        // override on a 2-channel format.
        choose("🔊 অডিও", 0, "✓  অডিও 1  · Stereo");
        assertEquals(2, player.getTrackSelectionParameters().overrides.values().iterator().next()
            .mediaTrackGroup.getFormat(0).channelCount);
    }

    @Test
    public void speedChipMarksCurrentSpeedAndAppliesChoice() throws Exception {
        open("/wav/60", 0, null, false);
        // Speeds run from 0.5× to 2× in steps of 0.25, with the current 1× marked. Row 4 is 1.5×,
        // and the chip's label follows the choice.
        choose("⏩ 1×", 4, "     0.5×", "     0.75×", "✓  1×", "     1.25×", "     1.5×", "     1.75×", "     2×");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0);
        assertNotNull(find(screen.get().getWindow().getDecorView(), "⏩ 1.5×"));
    }

    @Test
    public void resizeChipCyclesZoomFillFit() throws Exception {
        open("/wav/60", 0, null, false);
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_FIT};
        String[] names = {"স্ক্রিন জুড়ে (জুম)", "টেনে ভরানো", "পুরো ছবি"};
        // Three clicks step through zoom, fill and fit in that order, each naming the new mode in
        // the HUD.
        for (int i = 0; i < 3; i++) {
            click("⛶ স্ক্রিন");
            assertEquals(modes[i], view.getResizeMode());
            assertEquals(names[i], hud());
        }
    }

    @Test
    public void touchGesturesSeekSetVolumeAndBrightnessSkipAndToggle() throws Exception {
        open("/wav/60", 5000, null, false);
        drag(0.2f, 0.5f, 0.3f, 0.5f);
        assertEquals(5000, player.getCurrentPosition());
        // Seeking waits for the finger to lift. During the drag, the HUD shows the target and the
        // offset: a tenth of the width is worth 18 s here, so 0:05 becomes 0:23.
        assertEquals("0:23\n+0:18", hud());
        touch(MotionEvent.ACTION_UP, 0.3f, 0.5f, 60);
        assertEquals(23000, player.getCurrentPosition());

        AudioManager audio = (AudioManager) screen.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // On the right side, a drag up by a quarter of the height raises the music volume from 5
        // to 10.
        drag(0.8f, 0.5f, 0.8f, 0.25f);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(MotionEvent.ACTION_UP, 0.8f, 0.25f, 60);
        // On the left side, the same upward drag changes the window brightness instead, ending at
        // 0.85.
        drag(0.2f, 0.5f, 0.2f, 0.25f);
        assertEquals(0.85f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
        touch(MotionEvent.ACTION_UP, 0.2f, 0.25f, 60);
        // Lets delayed main-thread work from the gestures run before the single-tap check.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        boolean shown = view.isControllerFullyVisible();
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.3f, 0);
        touch(MotionEvent.ACTION_UP, 0.5f, 0.3f, 30);
        // A single tap is acted on only after a delay, so the looper is advanced before the
        // controller is checked.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(!shown, view.isControllerFullyVisible());

        doubleTap(0.9f);
        // A double tap on the right seeks forward 10 s, from 23000 to 33000, and shows the skip in
        // the HUD.
        assertEquals(33000, player.getCurrentPosition());
        assertEquals("⏩ 10 সে", hud());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        doubleTap(0.5f);
        // A double tap in the middle toggles play instead of seeking, so the paused player starts.
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void dpadTogglesAndSeeksWhileControllerHidden() throws Exception {
        open("/wav/60", 5000, null, false);
        view.hideController();
        AppHost.press(screen.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        // With the controller hidden, D-pad right seeks 10 s (5000 to 15000) and brings the
        // controller back.
        assertEquals(15000, player.getCurrentPosition());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(view.isControllerFullyVisible());
        view.hideController();
        AppHost.press(screen.get(), KeyEvent.KEYCODE_DPAD_CENTER);
        // D-pad center toggles play once the controller is hidden again.
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void errorsRetryOnceAndUnseekableFilesAreHandedBack() throws Exception {
        open("/missing", 0, null, true);
        // /missing answers 404; the reason carries the error code name, and two errors mean the
        // load was retried once before giving up.
        Intent error = closed("error:ERROR_CODE_IO_BAD_HTTP_STATUS");
        assertEquals(2, errors.get());
        // The default of -1 shows that a duration of 0 was written, even though the length was
        // never known.
        assertEquals(0, error.getLongExtra("duration", -1));
        open("/unseekable.mp3", 0, null, false);
        // A file with one audio track makes the audio chip show a HUD message instead of a dialog.
        click("🔊 অডিও");
        assertEquals("এই ভিডিওতে একটাই অডিও", hud());
        player.play();
        // Once played, this file is handed back with reason "unseekable" and its known duration of
        // more than 10 s.
        assertTrue(closed("unseekable").getLongExtra("duration", 0) > 10000);
    }

    @Test
    public void mediaItemTakesHlsHintAndSubtitleTypesByExtension() throws Exception {
        Intent i = new Intent().putExtra("url", base + "/live.m3u8").putExtra("subs",
            "[{\"url\":\"x.srt\",\"label\":\"X\"},{\"url\":\"y.VTT\"},{\"url\":\"z.ass\"},{\"url\":\"w.ssa\"},{\"url\":\"v.txt\"}]");
        // Only create() runs, so the test inspects the media item as built, with nothing fetched
        // from the server.
        player = ReflectionHelpers.getField(Robolectric.buildActivity(JalvaraPlayerActivity.class, i).create().get(), "player");
        MediaItem.LocalConfiguration item = player.getCurrentMediaItem().localConfiguration;
        // A .m3u8 URL gets the HLS MIME type set explicitly.
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType);
        // The type comes from the extension, ignoring case: .srt gives SubRip, .VTT gives WebVTT,
        // .ass and .ssa both give SSA, and an unknown .txt falls back to SubRip.
        String[] mimes = {MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_VTT, MimeTypes.TEXT_SSA, MimeTypes.TEXT_SSA,
            MimeTypes.APPLICATION_SUBRIP};
        for (int s = 0; s < mimes.length; s++) {
            MediaItem.SubtitleConfiguration sub = item.subtitleConfigurations.get(s);
            assertEquals(mimes[s], sub.mimeType);
            // Only the first entry has a label in the JSON and keeps it, and only the first gets
            // the default flag; the others are labelled "Subtitle".
            assertEquals(s == 0 ? "X" : "Subtitle", sub.label);
            assertEquals(s == 0 ? C.SELECTION_FLAG_DEFAULT : 0, sub.selectionFlags);
        }
    }
}
