package com.pspdfkit.framework.utilities;

/**
 * Default logger we use internally. It only logs errors and can be turned off using
 * {@link PdfLog#setEnabled(boolean)}.
 *
 * @see PdfLog#setEnabled(boolean)
 */
public final class DefaultLogger extends PdfLog.ErrorOnlyLogger {
}
