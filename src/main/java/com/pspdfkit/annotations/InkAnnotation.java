/*
 * Adds no behavior: the base class reads its bounds, adds no drawing and leaves touches unhandled.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>Freehand lines drawn on the page.</p>
 */
public class InkAnnotation extends Annotation {

    public InkAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
