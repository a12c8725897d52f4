/*
 * Adds no behavior: the base class reads its bounds, adds no drawing and leaves touches unhandled.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>Text struck out on the page.</p>
 */
public class StrikeOutAnnotation extends Annotation {

    public StrikeOutAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
