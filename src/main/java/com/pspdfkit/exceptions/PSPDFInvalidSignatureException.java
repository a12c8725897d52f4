/*
 * A checked IOException carrying only a message, so it is handled wherever document I/O failures
 * are.
 */
package com.pspdfkit.exceptions;

import java.io.IOException;

/**
 * Thrown when a document's content signature is wrong, missing or not allowed by the license.
 */
public class PSPDFInvalidSignatureException extends IOException {
    public PSPDFInvalidSignatureException(String message) {
        super(message);
    }
}
