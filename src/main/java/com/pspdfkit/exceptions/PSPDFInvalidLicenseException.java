/*
 * Unchecked like the layout exception, and it carries only a message, with no cause.
 */
package com.pspdfkit.exceptions;

/**
 * Thrown when the license key is not valid for this app.
 */
public class PSPDFInvalidLicenseException extends RuntimeException {
    public PSPDFInvalidLicenseException(String message) {
        super(message);
    }
}
