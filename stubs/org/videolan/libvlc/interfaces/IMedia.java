/* Stand-in for libVLC's IMedia (a renderer stand-in, test class path only): see LibVLC. */
package org.videolan.libvlc.interfaces;

public interface IMedia {}
