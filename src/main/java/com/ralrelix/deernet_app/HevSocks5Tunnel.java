/*
 * JNI entry points of the native tunnel: run from a config and a TUN descriptor, read traffic
 * stats, and quit.
 */
package com.ralrelix.deernet_app;

public final class HevSocks5Tunnel {
  public static final HevSocks5Tunnel INSTANCE = new HevSocks5Tunnel();

  static {
    // Loaded in the static initializer, so a missing library throws on first use of this class,
    // unlike the lazy gate in CoreProcessHandle.
    System.loadLibrary("hev-socks5-tunnel-jni");
  }

  public final native void quit();

  public final native void stats(long[] stats);

  public final native int mainFromStr(byte[] config, int configLength, int tunFd);
}
