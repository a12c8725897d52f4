/*
 * An immutable value holding one boolean rendering flag, readable through the getter or directly
 * within the package.
 */
package com.pspdfkit.framework.jni;

public final class AnnotationRenderingConfig {
  /*package*/ final boolean mUseClearTypeAa;
  public AnnotationRenderingConfig(boolean mUseClearTypeAa) {
    this.mUseClearTypeAa = mUseClearTypeAa;
  }
  public final boolean getUseClearTypeAa() {
    return mUseClearTypeAa;
  }
}
