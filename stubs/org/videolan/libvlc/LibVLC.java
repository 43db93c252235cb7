/*
 * Stand-in for libVLC (a renderer stand-in): libVLC's native engine cannot load on the JVM, so the
 * tests run JalvaraVlcActivity on these few classes, which come first on the test class path. They
 * hold what the screen hands them and play nothing; a test sends the player's events.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
  public LibVLC(Context context, List<String> options) {}

  public void release() {}
}
