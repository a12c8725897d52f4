/*
 * Stands in for the native PDF engine: the part of an action that goes to another file. Written
 * from its callers, which use it only as a type.
 */
package com.pspdfkit.framework.jni;

/**
 * Marks an action that goes to a page of another file. The library does not follow such actions.
 */
public final class GoToRemoteActionExt {
    GoToRemoteActionExt() {
    }
}
