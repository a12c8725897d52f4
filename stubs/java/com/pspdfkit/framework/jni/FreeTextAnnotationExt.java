/*
 * Stands in for the native PDF engine: the free-text part of an annotation. Written from its callers,
 * which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks a free-text annotation; Annotation.extFreeText() returns one for such an annotation only.
 */
public final class FreeTextAnnotationExt {
    FreeTextAnnotationExt() {
    }
}
