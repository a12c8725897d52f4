/*
 * Adds no behavior: the base class keeps its bounds, draws nothing extra and handles no touch.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>Text highlighted on the page.</p>
 */
public class HighlightAnnotation extends Annotation {

    public HighlightAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
