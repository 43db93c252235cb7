/*
 * A full-screen video player screen: it reads url, title, startMs and a JSON subtitle list from
 * the launching intent, builds an ExoPlayer bound to a PlayerView, and lays a centred HUD text and
 * a top bar of chips over the video. Touch gestures and D-pad keys drive the player. The gesture
 * detector and the touch listener share the mode, seekStart, seekTo and startLevel fields, so a
 * seek chosen during a drag is applied only when the finger lifts. Every exit path (back, end of
 * media, a second error, an unseekable file) goes through finishWith, which hands position,
 * duration and a reason string back to the caller.
 */
package net.jalvara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class JalvaraPlayerActivity extends Activity {
  private ExoPlayer player;
  private PlayerView view;
  private TextView hud, speedBtn;
  private AudioManager audio;
  /**
   * triedOnce allows exactly one automatic retry after a playback error; handedOver stops
   * checkSeekable from scheduling a second unseekable finish when READY fires again.
   */
  private boolean triedOnce = false, handedOver = false;
  // gesture state
  private int mode = 0; private long seekStart, seekTo; private float startLevel;
  /**
   * skipSecs adds up the seconds across rapid double-taps for the HUD label; resetSkip zeroes it
   * 800 ms after the last tap.
   */
  private int skipSecs = 0;
  /**
   * All delayed work (HUD hiding, skip reset, seekable check, delayed finish) is posted on this
   * main-thread handler.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable resetSkip = () -> skipSecs = 0;

  @Override protected void onCreate(Bundle st) {
    super.onCreate(st);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    Intent in = getIntent();
    String url = in.getStringExtra("url");
    String title = in.getStringExtra("title");
    long startMs = in.getLongExtra("startMs", 0);

    // player — with decoder fallback, extension renderers preferred
    DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
      .setEnableDecoderFallback(true)
      .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
    // 10s skip buttons.
    player = new ExoPlayer.Builder(this, rf).setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).build();
    // Track selection tries these language codes in order, so a Bengali audio track wins over
    // Hindi or English when the stream offers several.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
      .setPreferredAudioLanguages("bn","ben","hi","en")
      .setPreferredTextLanguages("en","bn")
      .build());

    // view
    view = new PlayerView(this);
    view.setBackgroundColor(Color.BLACK);
    view.setPlayer(player);
    view.setShowSubtitleButton(true);
    view.setShowNextButton(false); view.setShowPreviousButton(false);
    view.setShowFastForwardButton(true); view.setShowRewindButton(true); // ±10s
    view.setControllerShowTimeoutMs(3500);
    view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    view.setKeepScreenOn(true);

    FrameLayout root = new FrameLayout(this);
    root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

    hud = new TextView(this); hud.setTextColor(Color.WHITE); hud.setTextSize(22); hud.setGravity(Gravity.CENTER);
    hud.setPadding(48,28,48,28);
    GradientDrawable bg = new GradientDrawable(); bg.setColor(0x99000000); bg.setCornerRadius(36);
    hud.setBackground(bg); hud.setVisibility(View.GONE);
    root.addView(hud, new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.CENTER));

    // top bar
    View topBar = buildTopBar(title);
    root.addView(topBar, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT, Gravity.TOP));
    // the top bar follows the controller; subtitles are chosen from the top bar instead of the bottom row
    view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) vis -> topBar.setVisibility(vis));
    // This overrides the earlier setShowSubtitleButton(true), leaving subtitle choice to the top
    // bar chip only.
    view.setShowSubtitleButton(false);
    setContentView(root);
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    setupGestures();

    // media item with side-loaded subtitle tracks
    MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
    // HLS hint so the stream is parsed as an HLS playlist
    if (url != null && url.contains(".m3u8")) {
      mb.setMimeType(MimeTypes.APPLICATION_M3U8);
    }
    List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
    try {
      // A missing extra is treated as an empty array; any error inside the loop, such as an entry
      // without "url", is swallowed and keeps only the entries added before it.
      JSONArray arr = new JSONArray(in.getStringExtra("subs") == null ? "[]" : in.getStringExtra("subs"));
      for (int i = 0; i < arr.length(); i++) {
        JSONObject s = arr.getJSONObject(i);
        String u = s.getString("url"); String lu = u.toLowerCase();
        // The MIME type comes from the lowercased extension, so "x.VTT" maps to WebVTT, and
        // anything not .vtt, .ass or .ssa is parsed as SubRip.
        String mime = MimeTypes.APPLICATION_SUBRIP;      // .srt default
        if (lu.endsWith(".vtt")) mime = MimeTypes.TEXT_VTT;
        else if (lu.endsWith(".ass") || lu.endsWith(".ssa")) mime = MimeTypes.TEXT_SSA;
        // Only the first side-loaded subtitle carries the default flag, so it is the one picked
        // automatically when text tracks are enabled.
        subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(u))
          .setMimeType(mime).setLabel(s.optString("label","Subtitle"))
          .setSelectionFlags(i==0 ? C.SELECTION_FLAG_DEFAULT : 0).build());
      }
    } catch (Exception ignored) {}
    mb.setSubtitleConfigurations(subs);
    if (title != null) mb.setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());

    player.addListener(new Player.Listener() {
      // triedOnce is never reset, so any later second error ends the screen with "error:" plus the
      // error code name.
      @Override public void onPlayerError(PlaybackException e) {
        // retry once; if it still fails, report the error back to the caller
        if (!triedOnce) { triedOnce = true; player.prepare(); player.play(); }
        else finishWith("error:" + e.getErrorCodeName());
      }
      @Override public void onPlaybackStateChanged(int s) {
        if (s == Player.STATE_ENDED) finishWith("ended");
        // A check is posted on every transition to READY; handedOver and the finishing check keep
        // repeated posts harmless.
        if (s == Player.STATE_READY) ui.postDelayed(checkSeekable, 2500);
      }
    });
    // startMs is the initial position in milliseconds; the default of 0 starts from the beginning.
    player.setMediaItem(mb.build(), startMs);
    player.prepare(); player.play();
  }

  // ---- time helper ----
  private static String fmt(long ms){ long s=Math.max(0,ms/1000), h=s/3600, m=(s%3600)/60, ss=s%60;
    // Negative input clamps to 0, and hours appear only when non-zero: 3725000 ms gives s=3725,
    // h=1, m=2, ss=5, so "1:02:05", while 65000 ms gives "1:05".
    return h>0? String.format(Locale.US,"%d:%02d:%02d",h,m,ss) : String.format(Locale.US,"%d:%02d",m,ss); }
  /**
   * A keep of 0 leaves the HUD up until a later hideHud runs; any pending hide is cancelled first,
   * so a new message is not cut short by an older timer.
   */
  private void showHud(String text,long keep){ hud.setText(text); hud.setVisibility(View.VISIBLE);
    ui.removeCallbacks(hideHud); if(keep>0) ui.postDelayed(hideHud,keep); }
  private final Runnable hideHud = () -> { if (hud!=null) hud.setVisibility(View.GONE); };

  // ---- gestures ----
  private void setupGestures() {
    final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      // Returning true from onDown is what makes the detector deliver later scroll and tap
      // callbacks; mode 0 means the drag kind is not yet decided.
      @Override public boolean onDown(MotionEvent e){ mode=0; return true; }
      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy){
        if(e1==null||player==null) return false;
        float fx=e2.getX()-e1.getX(), fy=e2.getY()-e1.getY();
        int W=view.getWidth(), H=view.getHeight();
        // The drag kind is locked once movement passes 30 px: mostly horizontal is seek (1),
        // vertical on the right half is volume (2), vertical on the left is brightness (3). A
        // negative window brightness means "system default" and is treated as 0.5.
        if(mode==0){ if(Math.abs(fx)<30 && Math.abs(fy)<30) return false;
          if(Math.abs(fx)>Math.abs(fy)) { mode=1; seekStart=player.getCurrentPosition(); }
          else if(e1.getX()>W/2f){ mode=2; startLevel=audio.getStreamVolume(AudioManager.STREAM_MUSIC); }
          else { mode=3; float b=getWindow().getAttributes().screenBrightness; startLevel=b<0?0.5f:b; }
          view.hideController(); }
        // Up to half the view width, the seek grows linearly to 90 s; beyond that it adds 900 s
        // per full width. For example, ratio 0.75 gives 90000 + 0.25*900000 = 315000 ms forward.
        if(mode==1){ float ratio=fx/W; double amt = Math.abs(ratio)<0.5 ? Math.abs(ratio)*180000 : 90000+(Math.abs(ratio)-0.5)*900000;
          // An unknown duration is not positive, so Long.MAX_VALUE is used and effectively only
          // the lower clamp at 0 applies.
          long dur=player.getDuration()>0?player.getDuration():Long.MAX_VALUE;
          // The target stays within 0 and one second before the end; it is only previewed here and
          // applied on ACTION_UP.
          seekTo=Math.max(0,Math.min(dur-1000,seekStart+(long)(Math.signum(ratio)*amt)));
          long d=seekTo-seekStart; showHud(fmt(seekTo)+"\n"+(d>=0?"+":"−")+fmt(Math.abs(d)), 0);
        } else if(mode==2){ int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          // Dragging up (negative fy) raises the volume, and a full-height drag moves 1.4 times
          // the range. With max 15, start 5 and fy = -H/2, the value is 5 + 0.5*15*1.4 = 15.5,
          // which is clamped to 15.
          int v=Math.round(Math.max(0,Math.min(max, startLevel-(fy/H)*max*1.4f)));
          audio.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0); showHud("🔊 "+Math.round(v*100f/max)+"%", 0);
        } else { float b=Math.max(0.02f,Math.min(1f, startLevel-(fy/H)*1.4f));
          WindowManager.LayoutParams lp=getWindow().getAttributes(); lp.screenBrightness=b;
          getWindow().setAttributes(lp); showHud("☀ "+Math.round(b*100)+"%", 0); }
        return true;
      }
      @Override public boolean onDoubleTap(MotionEvent e){
        if(player==null) return false; float x=e.getX(); int W=view.getWidth();
        // Taps in the outer 35% on either side skip by the builder's 10 s increments; the middle
        // 30% toggles play and pause.
        if(x<W*0.35f || x>W*0.65f){ boolean fwd=x>W*0.65f; skipSecs+=10; if(fwd)player.seekForward(); else player.seekBack();
          // The HUD shows the running total, so three quick taps read 30.
          showHud((fwd?"⏩ ":"⏪ ")+skipSecs+" সে", 700); ui.removeCallbacks(resetSkip); ui.postDelayed(resetSkip, 800); }
        else { if(player.isPlaying())player.pause(); else player.play(); }
        return true;
      }
      @Override public boolean onSingleTapConfirmed(MotionEvent e){
        // A single tap only toggles the controller; play and pause are left to double-tap in the
        // centre.
        if(view.isControllerFullyVisible()) view.hideController(); else view.showController(); return true; }
    });
    // Every event goes to the detector first. On finger up or cancel, a decided drag is finished:
    // a seek is committed, and the HUD hides after 500 ms.
    view.setOnTouchListener((v, ev) -> { boolean r=gd.onTouchEvent(ev);
      int a=ev.getActionMasked(); if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){
        if(mode!=0){
          if(mode==1&&player!=null) player.seekTo(seekTo);
          ui.removeCallbacks(hideHud); ui.postDelayed(hideHud,500); mode=0; } } return r; });
  }

  // ---- top bar ----
  private TextView chip(String label, View.OnClickListener c){
    // Builds the rounded, focusable, translucent buttons used in the top bar; focusable lets a
    // D-pad reach them.
    TextView t=new TextView(this); t.setText(label); t.setTextColor(Color.WHITE); t.setTextSize(15);
    t.setPadding(34,18,34,18);
    GradientDrawable g=new GradientDrawable(); g.setColor(0x33FFFFFF); g.setCornerRadius(60); t.setBackground(g);
    t.setFocusable(true); t.setOnClickListener(c);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.setMargins(14,0,0,0); t.setLayoutParams(lp);
    return t; }
  // D-pad/OK (TV remote) plays-pauses or seeks and shows the controller while it is hidden,
  // before the controller view gets the event. Otherwise the event goes to the view as usual.
  @Override public boolean dispatchKeyEvent(KeyEvent e){
    if(e.getAction()==KeyEvent.ACTION_DOWN && !view.isControllerFullyVisible()){
      int k=e.getKeyCode();
      if(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
        if(player.isPlaying())player.pause(); else player.play(); view.showController(); return true; }
      if(k==KeyEvent.KEYCODE_DPAD_LEFT){ player.seekBack(); view.showController(); return true; }
      if(k==KeyEvent.KEYCODE_DPAD_RIGHT){ player.seekForward(); view.showController(); return true; }
    }
    // If the view does not consume the key, the Activity's default handling runs, which for the
    // back key leads to onBackPressed.
    return view.dispatchKeyEvent(e) || super.dispatchKeyEvent(e);
  }

  /**
   * Lays out a back arrow, a title that takes the remaining width through weight 1 and is
   * ellipsised, then chips for audio, subtitles, speed and resize, over a gradient that fades from
   * dark to transparent downwards.
   */
  private View buildTopBar(String title){
    LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(36,30,36,60);
    GradientDrawable gradient=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xCC000000,0x00000000});
    bar.setBackground(gradient);
    TextView back=new TextView(this); back.setText("←"); back.setTextColor(Color.WHITE); back.setTextSize(26);
    back.setPadding(10,0,30,0);
    // finish with a result carrying position/duration rather than a bare finish()
    back.setOnClickListener(v->finishWith("back"));
    bar.addView(back);
    TextView t=new TextView(this); t.setText(title==null?"":title); t.setTextColor(Color.WHITE); t.setTextSize(17);
    t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
    bar.addView(t, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f));
    bar.addView(chip("🔊 অডিও", v->chooseTrack(C.TRACK_TYPE_AUDIO,"অডিও / ভাষা")));
    bar.addView(chip("💬 সাবটাইটেল", v->chooseTrack(C.TRACK_TYPE_TEXT,"সাবটাইটেল")));
    // speedBtn is kept so chooseSpeed can rewrite its label after a change.
    speedBtn = chip("⏩ 1×", v->chooseSpeed()); bar.addView(speedBtn);
    bar.addView(chip("⛶ স্ক্রিন", v->cycleResize()));
    return bar;
  }

  // Readable language name for a track's language code; null when unknown.
  private static String langName(String code){
    // "und" is the ISO 639 code for an undetermined language, so it gets no name.
    if (code==null || code.isEmpty() || code.equals("und")) return null;
    switch (code) {
      case "bn": case "ben": return "বাংলা";
      case "hi": case "hin": return "हिन्दी";
      case "en": case "eng": return "English";
    }
    // Other codes are named through Locale in English; if that yields nothing, the raw code is
    // returned.
    String dn = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
    return (dn!=null && !dn.isEmpty()) ? dn : code;
  }
  private void chooseTrack(int type,String title){
    if(player==null) return;
    // labels and acts are parallel lists, so the dialog index w runs the action for the row it
    // shows; n numbers the supported tracks of this type across all groups.
    List<String> labels=new ArrayList<>(); List<Runnable> acts=new ArrayList<>();
    int n=0; boolean any=false;
    for(Tracks.Group g:player.getCurrentTracks().getGroups()){
      if(g.getType()!=type) continue;
      for(int i=0;i<g.length;i++){
        if(!g.isTrackSupported(i)) continue;
        Format f=g.getTrackFormat(i); n++;
        String lang=langName(f.language);
        // label from the stream, else the language, else a numbered generic name
        String name = (f.label!=null && !f.label.isEmpty())
            ? f.label + (lang!=null && !f.label.contains(lang) ? " ("+lang+")" : "")
            : (lang!=null ? lang : ((type==C.TRACK_TYPE_AUDIO?"অডিও ":"সাবটাইটেল ")+n));
        // append the channel config for audio (stereo vs 5.1)
        if(type==C.TRACK_TYPE_AUDIO && f.channelCount>0){
          // Six or more channels are labelled 5.1, two are labelled Stereo, and other counts get
          // no suffix.
          name += (f.channelCount>=6 ? "  · 5.1" : f.channelCount==2 ? "  · Stereo" : "");
        }
        // any records whether some track of this type is selected; the text "off" row uses it for
        // its check mark.
        boolean on=g.isTrackSelected(i); any|=on;
        labels.add((on?"✓  ":"     ")+name);
        final int idx=i;
        // Choosing a track re-enables the type and replaces any earlier override for that type
        // with this single track.
        acts.add(()->{ player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(type,false)
            .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), idx)).build()); });
      }
    }
    // The "off" row is inserted at index 0 in both lists so they stay aligned; it is checked when
    // no text track is selected.
    if(type==C.TRACK_TYPE_TEXT){
      labels.add(0,(any?"     ":"✓  ")+"বন্ধ");
      acts.add(0,()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build()));
    }
    // With no supported tracks, or subtitles with only the "off" row, a HUD message replaces the
    // dialog.
    if(labels.isEmpty() || (type==C.TRACK_TYPE_TEXT && labels.size()==1)){
      // no empty or "off only" dialog — tell what the stream has instead
      showHud(type==C.TRACK_TYPE_AUDIO ? "এই ভিডিওতে একটাই অডিও" : "এই ভিডিওতে সাবটাইটেল নেই", 1500);
      return;
    }
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle(title).setItems(labels.toArray(new String[0]),(d,w)->acts.get(w).run()).show();
  }
  private void chooseSpeed(){
    float[] sp={0.5f,0.75f,1f,1.25f,1.5f,1.75f,2f}; String[] l=new String[sp.length];
    float cur=player==null?1:player.getPlaybackParameters().speed;
    // A tolerance of 0.01 marks the current speed even when float values differ slightly.
    for(int i=0;i<sp.length;i++) l[i]=(Math.abs(sp[i]-cur)<0.01?"✓  ":"     ")+fmtSpeed(sp[i]);
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle("স্পিড").setItems(l,(d,w)->{ player.setPlaybackSpeed(sp[w]); speedBtn.setText("⏩ "+fmtSpeed(sp[w])); })
      .show();
  }
  /**
   * Whole speeds print without a decimal: 2f gives "2×", while 1.5f gives "1.5×".
   */
  private static String fmtSpeed(float s){ return (s==Math.round(s)?String.valueOf((int)s):String.valueOf(s))+"×"; }
  /**
   * Index 0 matches the FIT mode set in onCreate, so the first press moves to ZOOM.
   */
  private int resize=0;
  /**
   * Cycles FIT, ZOOM, FILL and back to FIT, showing the matching name in the HUD for 900 ms.
   */
  private void cycleResize(){ resize=(resize+1)%3; int[] m={AspectRatioFrameLayout.RESIZE_MODE_FIT,
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
    String[] nm={"পুরো ছবি","স্ক্রিন জুড়ে (জুম)","টেনে ভরানো"}; view.setResizeMode(m[resize]); showHud(nm[resize],900); }

  // ---- seekable check ----
  // A non-live item that turns out not to be seekable is announced and handed back to the caller.
  private final Runnable checkSeekable = () -> {
    if (handedOver || player == null || isFinishing()) return;
    // live streams are never seekable; leave them alone
    if (player.isCurrentMediaItemLive()) return;
    // When the item is not seekable, the HUD stays up (keep 0) and the screen closes 1200 ms later
    // with reason "unseekable".
    if (!player.isCurrentMediaItemSeekable()) {
      handedOver = true;
      showHud("এই ফাইলে টানা যায় না\nজানালার প্লেয়ারে খুলছি…", 0);
      ui.postDelayed(() -> finishWith("unseekable"), 1200);
    }
  };

  /**
   * Always returns RESULT_OK; the caller tells outcomes apart by reason ("ended", "back",
   * "unseekable" or "error:..."). An unset duration is sent as 0.
   */
  private void finishWith(String reason){
    Intent out = new Intent();
    if(player!=null){ out.putExtra("position", player.getCurrentPosition());
      out.putExtra("duration", player.getDuration()==C.TIME_UNSET?0:player.getDuration()); }
    out.putExtra("reason", reason);
    setResult(Activity.RESULT_OK, out);
    finish();
  }
  @Override public void onBackPressed(){ finishWith("back"); }
  /**
   * Playback pauses when the screen leaves the foreground and is not resumed automatically.
   */
  @Override protected void onPause(){ super.onPause(); if(player!=null) player.pause(); }
  /**
   * Setting player to null after release is what the null checks in gestures, finishWith and
   * checkSeekable rely on.
   */
  @Override protected void onDestroy(){ if(player!=null){ player.release(); player=null; } super.onDestroy(); }
}
