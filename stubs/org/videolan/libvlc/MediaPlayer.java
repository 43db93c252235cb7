/* Stand-in for libVLC's MediaPlayer (a renderer stand-in, test class path only): see LibVLC. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
  public Media media;
  public final List<Uri> subtitles = new ArrayList<>();
  public VLCVideoLayout layout;
  public boolean playing, released;
  /** Where the engine would be, and how long the media is, in ms. */
  public long time, length;
  private EventListener listener;

  public MediaPlayer(ILibVLC vlc) {}

  public void setMedia(IMedia media) { this.media = (Media) media; }
  public boolean addSlave(int type, Uri uri, boolean select) { return subtitles.add(uri); }
  public void setEventListener(EventListener listener) { this.listener = listener; }
  public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean texture) { this.layout = layout; }
  public void detachViews() { layout = null; }
  public void play() { playing = true; }
  public void pause() { playing = false; }
  public void stop() { playing = false; }
  public boolean isPlaying() { return playing; }
  public long getTime() { return time; }
  public long getLength() { return length; }
  public void release() { released = true; }

  /** Sends the listener an event, as the engine does. */
  public void send(int type) { listener.onEvent(new Event(type)); }

  public static class Event extends AbstractVLCEvent {
    public static final int EndReached = 265;
    public static final int EncounteredError = 266;

    Event(int type) { super(type); }
  }

  public interface EventListener extends AbstractVLCEvent.Listener<Event> {}
}
