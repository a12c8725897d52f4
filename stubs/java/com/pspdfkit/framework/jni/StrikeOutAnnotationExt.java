/*
 * Stands in for the native PDF engine: the strike-out part of an annotation. Written from its callers,
 * which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks a strike-out annotation; Annotation.extStrikeOut() returns one for such an annotation only.
 */
public final class StrikeOutAnnotationExt {
    StrikeOutAnnotationExt() {
    }
}
