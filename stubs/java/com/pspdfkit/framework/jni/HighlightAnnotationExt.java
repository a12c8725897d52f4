/*
 * Stands in for the native PDF engine: the highlight part of an annotation. Written from its callers,
 * which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks a highlight annotation; Annotation.extHighlight() returns one for such an annotation only.
 */
public final class HighlightAnnotationExt {
    HighlightAnnotationExt() {
    }
}
