package com.ralrelix.deernet_app;

import R0.d_2;

import U0.e_2;

import android.os.ParcelFileDescriptor;

import e1.h_2;

public final class CoreProcessHandle {
  public static final CoreProcessHandle INSTANCE = new CoreProcessHandle();

  // Lazily evaluated gate checked before every native call.
  public static final e_2 featureFlag;

  static {
    featureFlag = new e_2(new d_2(2));
  }

  /**
   * Answers false without touching native code when the gate is off, so a closed gate never
   * reports an exit.
   */
  public final boolean isProcessExited(ParcelFileDescriptor handle) {
    h_2.e(handle, "handle");
    return (Boolean) featureFlag.a() && nativeHasExited(handle.getFd());
  }

  /**
   * Returns null when the gate is off or the native open gives a negative descriptor. A
   * non-negative one is adopted, so the returned object owns it.
   */
  public final ParcelFileDescriptor openHandle() {
    if (!(Boolean) featureFlag.a()) {
      return null;
    }
    int fd = nativeOpen();
    return fd >= 0 ? ParcelFileDescriptor.adoptFd(fd) : null;
  }

  /**
   * Returns false without any native call while the gate is off.
   */
  public final boolean terminateProcess(ParcelFileDescriptor handle) {
    h_2.e(handle, "handle");
    return (Boolean) featureFlag.a() && nativeTerminate(handle.getFd());
  }

  private native int nativeOpen();

  private native boolean nativeHasExited(int fd);

  private native boolean nativeTerminate(int fd);
}
