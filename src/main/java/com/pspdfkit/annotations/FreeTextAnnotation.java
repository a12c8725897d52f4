/*
 * Adds no behavior: the base class reads its bounds, draws nothing over the page and ignores
 * touches.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>Text written directly on the page.</p>
 */
public class FreeTextAnnotation extends Annotation {

    public FreeTextAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
