/*
 * The default full-screen player screen, on libVLC: it reads url, title, startMs and a JSON subtitle
 * list from the launching intent and plays url in a VLCVideoLayout from startMs, with each subtitle
 * added as a track. Every exit path (back, end of media, a playback error) goes through finishWith,
 * which hands position, duration and a reason string back to the caller.
 */
package net.jalvara.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class JalvaraVlcActivity extends Activity {
  private LibVLC vlc;
  private MediaPlayer player;

  @Override protected void onCreate(Bundle st) {
    super.onCreate(st);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Intent in = getIntent();
    String url = in.getStringExtra("url");
    String title = in.getStringExtra("title");
    long startMs = in.getLongExtra("startMs", 0);
    if (title != null) setTitle(title);

    VLCVideoLayout layout = new VLCVideoLayout(this);
    setContentView(layout);
    vlc = new LibVLC(this, new ArrayList<>());
    player = new MediaPlayer(vlc);
    Media media = new Media(vlc, Uri.parse(url));
    // libVLC takes the start position in seconds.
    if (startMs > 0) media.addOption(":start-time=" + startMs / 1000.0);
    player.setMedia(media);
    media.release();
    try {
      // A missing extra means no subtitles; the first one is selected.
      JSONArray arr = new JSONArray(in.getStringExtra("subs") == null ? "[]" : in.getStringExtra("subs"));
      for (int i = 0; i < arr.length(); i++)
        player.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(arr.getJSONObject(i).getString("url")), i == 0);
    } catch (Exception ignored) {}
    player.setEventListener(e -> {
      if (e.type == MediaPlayer.Event.EndReached) finishWith("ended");
      else if (e.type == MediaPlayer.Event.EncounteredError) finishWith("error:playback");
    });
    player.attachViews(layout, null, true, false);
    player.play();
  }

  /**
   * Always returns RESULT_OK with position and duration in ms; an unknown time is sent as 0.
   */
  private void finishWith(String reason) {
    Intent out = new Intent();
    if (player != null) { out.putExtra("position", Math.max(0, player.getTime()));
      out.putExtra("duration", Math.max(0, player.getLength())); }
    out.putExtra("reason", reason);
    setResult(Activity.RESULT_OK, out);
    finish();
  }
  @Override public void onBackPressed() { finishWith("back"); }
  @Override protected void onPause() { super.onPause(); if (player != null && player.isPlaying()) player.pause(); }
  @Override protected void onDestroy() {
    if (player != null) { player.stop(); player.detachViews(); player.release(); player = null; }
    if (vlc != null) { vlc.release(); vlc = null; }
    super.onDestroy();
  }
}
