/*
 * Adds no behavior: the base class reads its bounds, draws nothing extra and handles no touch at
 * all.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>An annotation of a type the library has no own class for.</p>
 */
public class UnknownAnnotation extends Annotation {

    public UnknownAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
