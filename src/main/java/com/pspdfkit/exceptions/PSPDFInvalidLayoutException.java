/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.pspdfkit.exceptions;

/**
 * Thrown when an activity layout lacks a view that the library needs.
 */
public class PSPDFInvalidLayoutException extends RuntimeException {
    public PSPDFInvalidLayoutException(String message) {
        super(message);
    }
}
