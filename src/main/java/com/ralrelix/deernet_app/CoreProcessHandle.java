/*
 * Opens, checks and ends a core process through a native file-descriptor handle. Every call first
 * checks a lazily loaded JNI library gate, so without the library the checks and termination
 * return false and opening returns null instead of throwing.
 */
package com.ralrelix.deernet_app;

import android.os.ParcelFileDescriptor;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class CoreProcessHandle {
  public static final CoreProcessHandle INSTANCE = new CoreProcessHandle();

  // Lazily evaluated gate checked before every native call: true only when the JNI library that
  // holds the native methods loads.
  public static final Lazy<Boolean> libraryLoaded;

  static {
    libraryLoaded = LazyKt.lazy(() -> {
      try {
        System.loadLibrary("hev-socks5-tunnel-jni");
        return true;
      } catch (Throwable e) {
        // Any Throwable, including UnsatisfiedLinkError, closes the gate and keeps returning
        // false.
        return false;
      }
    });
  }

  public final boolean isProcessExited(ParcelFileDescriptor handle) {
    Intrinsics.checkNotNullParameter(handle, "handle");
    return libraryLoaded.getValue() && nativeHasExited(handle.getFd());
  }

  public final ParcelFileDescriptor openHandle() {
    if (!libraryLoaded.getValue()) {
      return null;
    }
    int fd = nativeOpen();
    // A negative descriptor means the open failed; a valid one is adopted, so the
    // ParcelFileDescriptor owns it and closing that object closes the descriptor.
    return fd >= 0 ? ParcelFileDescriptor.adoptFd(fd) : null;
  }

  public final boolean terminateProcess(ParcelFileDescriptor handle) {
    Intrinsics.checkNotNullParameter(handle, "handle");
    return libraryLoaded.getValue() && nativeTerminate(handle.getFd());
  }

  private native int nativeOpen();

  private native boolean nativeHasExited(int fd);

  private native boolean nativeTerminate(int fd);
}
