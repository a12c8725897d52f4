/*
 * Stands in for the native PDF engine: the squiggly part of an annotation. Written from its callers,
 * which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks a squiggly annotation; Annotation.extSquiggly() returns one for such an annotation only.
 */
public final class SquigglyAnnotationExt {
    SquigglyAnnotationExt() {
    }
}
