/*
 * Adds no behavior: the base class keeps its bounds, draws nothing extra and handles no touch at
 * all.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>Text underlined with a squiggly line on the page.</p>
 */
public class SquigglyAnnotation extends Annotation {

    public SquigglyAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
