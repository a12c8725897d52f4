/*
 * Exposes an action held by native code to Java. Action declares the type query and the extension
 * getters, and its nested CppProxy implements each one by passing its native handle to a matching
 * private native method. The proxy owns that handle and frees it at most once, through destroy or
 * finalization. Before each call it asserts that the handle has not been freed. Each ext method
 * returns a nullable result straight from native code.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Action {
  @NonNull public abstract ActionType getType();
  @Nullable public abstract GoToActionExt extGoTo();
  @Nullable public abstract URIActionExt extURI();
  @Nullable public abstract GoToRemoteActionExt extGoToRemote();
  @Nullable public abstract NamedActionExt extNamed();

  /**
   * Wraps one nonzero native handle; its only state is that handle and the destroyed flag.
   */
  public static final class CppProxy extends Action
  {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    public final void destroy()
    {
      // getAndSet lets exactly one caller see false, so nativeDestroy runs at most once, even when
      // destroy is called twice or races with finalize.
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    @Override
    protected final void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }

    @Override
    public final ActionType getType()
    {
      // The guard is a Java assert, so it runs only when the JVM has assertions enabled.
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getType(this.nativeRef);
    }
    private native ActionType native_getType(long _nativeRef);

    @Override
    public final GoToActionExt extGoTo()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extGoTo(this.nativeRef);
    }
    private native GoToActionExt native_extGoTo(long _nativeRef);

    @Override
    public final URIActionExt extURI()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extURI(this.nativeRef);
    }
    private native URIActionExt native_extURI(long _nativeRef);

    @Override
    public final GoToRemoteActionExt extGoToRemote()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extGoToRemote(this.nativeRef);
    }
    private native GoToRemoteActionExt native_extGoToRemote(long _nativeRef);

    @Override
    public final NamedActionExt extNamed()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_extNamed(this.nativeRef);
    }
    private native NamedActionExt native_extNamed(long _nativeRef);

    private native void nativeDestroy(long nativeRef);
  }
}
