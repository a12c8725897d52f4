/*
 * Stands in for the native PDF engine: the ink part of an annotation. Written from its callers,
 * which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks a ink annotation; Annotation.extInk() returns one for such an annotation only.
 */
public final class InkAnnotationExt {
    InkAnnotationExt() {
    }
}
