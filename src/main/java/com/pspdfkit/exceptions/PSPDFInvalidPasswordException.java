/*
 * A checked IOException, so code that opens documents handles it along with other I/O failures.
 */
package com.pspdfkit.exceptions;

import java.io.IOException;

/**
 * Thrown when a document is opened without its password or with a wrong one.
 */
public class PSPDFInvalidPasswordException extends IOException {
    public PSPDFInvalidPasswordException(String message) {
        super(message);
    }
}
