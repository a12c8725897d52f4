package com.pspdfkit.framework.utilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Static logging front end; every call goes through one shared Logger.
 */
public final class PdfLog {

    /**
     * Starts as a DefaultLogger, which only lets calls with filter level Log.ERROR through.
     */
    @NonNull
    private static Logger logger = new DefaultLogger();

    /**
     * Whether logging is enabled. Logging is enabled by default at log level error, it can be
     * disabled or enabled by calling this method.
     * @see DefaultLogger
     */
    public static void setEnabled(boolean enabled) {
        // This only flags the current logger instance; it is not stored elsewhere.
        logger.enabled = enabled;
    }

    /**
     * @param message    Log message.
     * @param args Formatting arguments.
     */
    public static void logInfo(String tag, String message, Object... args) {
        // The filter level is Log.ERROR, so this info message passes the default error-only
        // logger.
        logger.log(Log.INFO, Log.ERROR, tag, null, message, args);
    }

    /**
     * @param message Log message.
     */
    public static void logInfoAll(@NonNull String tag, @Nullable String message, Object... args) {
        // Filter level -1 never equals Log.ERROR, so the default logger drops this call.
        logger.log(Log.INFO, -1, tag, null, message, args);
    }

    /**
     * @param throwable  The throwable to log.
     * @param message    Log message.
     */
    public static void logInfoThrowable(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message, Object... args) {
        logger.log(Log.INFO, -1, tag, throwable, message, args);
    }


    /**
     * @param message Log message.
     */
    public static void logWithLevel(int level, @NonNull String tag, @Nullable String message, Object... args) {
        // Prints at warn level but is filtered by the given level.
        logger.log(Log.WARN, level, tag, null, message, args);
    }

    /**
     * @param message    Log message.
     * @param args Formatting arguments.
     */
    public static void logWarn(@NonNull String tag, @Nullable String message, Object... args) {
        logger.log(Log.WARN, -1, tag, null, message, args);
    }

    /**
     * @param throwable  The throwable to log.
     * @param message    Log message.
     */
    public static void logWarnThrowable(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message, Object... args) {
        logger.log(Log.WARN, -1, tag, throwable, message, args);
    }


    /**
     * @param message Log message.
     */
    public static void logErrorLevel(int level, @NonNull String tag, @Nullable String message, Object... args) {
        logger.log(Log.ERROR, level, tag, null, message, args);
    }

    /**
     * @param throwable  The throwable to log.
     * @param message    Log message.
     * @param args Formatting arguments.
     */
    public static void logErrorThrowable(String tag, Throwable throwable, String message, Object... args) {
        // Uses Log.ERROR for both levels, so it passes the default logger.
        logger.log(Log.ERROR, Log.ERROR, tag, throwable, message, args);
    }

    /**
     * @param message    Log message.
     * @param args Formatting arguments.
     */
    public static void logError(@NonNull String tag, @Nullable String message, Object... args) {
        // Filter level -1, so the default logger drops this call, unlike logErrorThrowable.
        logger.log(Log.ERROR, -1, tag, null, message, args);
    }

    /**
     * @param throwable  The throwable to log.
     * @param message    Log message.
     * @param args Formatting arguments.
     */
    public static void logErrorWithThrowable(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message, Object... args) {
        logger.log(Log.ERROR, -1, tag, throwable, message, args);
    }

    /** Logger that only processes log calls at error level. */
    public static class ErrorOnlyLogger extends AndroidLogger {
        @Override protected final boolean isLoggable(int shortLevel) {
            // Compares the filter level passed to log, not the printed level.
            return shortLevel == Log.ERROR;
        }
    }

    /**
     * Abstract base class loggers use to do the actual logging.
     */
    public static abstract class Logger {

        /**
         * Do the actual logging.
         *
         * Subclasses need to override this method according to their desired logging behavior.
         */
        public abstract void println(int shortLevel, String tag, String msg);

        /**
         * Checks whether a log call for the given level should be processed.
         * Subclasses can override this method to perform custom filtering.
         */
        protected boolean isLoggable(int shortLevel) {
            return true;
        }

        boolean enabled = true;

        @SuppressWarnings({"RedundantStringToString", "StringEquality"})
        final void log(int shortLevel, int level, String tag, @Nullable Throwable throwable, @Nullable String msg, Object... args) {
            // Disabled loggers return before the tag check, so a null tag only throws for calls
            // that would be printed.
            if (!enabled) return;
            // The filter level decides whether the call is processed, the short level is what gets printed.
            if (!isLoggable(level)) return;
            if (tag == null) {
                throw new NullPointerException("PDFLog needs valid log tag");
            }
            // An empty message counts as no message, so only the stack trace is printed when a
            // throwable is given.
            if (msg != null && msg.equals("")) {
                msg = null;
            }
            // With neither message nor throwable nothing is printed.
            if (msg != null || throwable != null) {
                if (msg != null) {
                    // Formatting only runs when args are given, so a message containing '%' and no
                    // args prints as is.
                    if (args.length > 0) {
                        msg = String.format(msg, args);
                    }
                    if (throwable != null) {
                        // The stack trace follows the message on a new line.
                        msg = msg + '\n' + Log.getStackTraceString(throwable);
                    }
                } else {
                    msg = Log.getStackTraceString(throwable);
                }
                println(shortLevel, tag, msg);
            }
        }
    }

    /**
     * Abstract base class for loggers that use the standard logging
     * ({@code Log.println(shortLevel, tag, msg)}) method.
     */
    public static abstract class AndroidLogger extends Logger {
        /** {@inheritDoc} */
        @Override public final void println(int shortLevel, String tag, String msg) {
            Log.println(shortLevel, tag, msg);
        }
    }


}
