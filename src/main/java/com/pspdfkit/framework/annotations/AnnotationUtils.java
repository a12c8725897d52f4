/*
 * Declares a final class with no fields or methods.
 */
package com.pspdfkit.framework.annotations;

public final class AnnotationUtils {
}
