/*
 * Stands in for the native PDF engine: the note part of an annotation. Written from its callers,
 * which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks a note annotation; Annotation.extNote() returns one for such an annotation only.
 */
public final class NoteAnnotationExt {
    NoteAnnotationExt() {
    }
}
