/*
 * Adds no behavior: the base class reads its bounds, draws nothing over the page and ignores
 * touches.
 */
package com.pspdfkit.annotations;

import android.support.annotation.NonNull;

/**
 * <p>A note, shown as an icon on the page.</p>
 */
public class NoteAnnotation extends Annotation {

    public NoteAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
    }
}
