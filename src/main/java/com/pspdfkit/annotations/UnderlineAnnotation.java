/*
 * Adds no behavior: the base class keeps its bounds, draws nothing over the page and ignores
 * touches.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>Text underlined on the page.</p>
 */
public class UnderlineAnnotation extends Annotation {

    public UnderlineAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
