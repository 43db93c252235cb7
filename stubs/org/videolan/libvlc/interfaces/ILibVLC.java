/* Stand-in for libVLC's ILibVLC (a renderer stand-in, test class path only): see LibVLC. */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {}
