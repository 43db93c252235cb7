/* Stand-in for libVLC's Media (a renderer stand-in, test class path only): see LibVLC. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
  public final Uri uri;
  public final List<String> options = new ArrayList<>();

  public Media(ILibVLC vlc, Uri uri) { this.uri = uri; }

  public void addOption(String option) { options.add(option); }

  public void release() {}
}
