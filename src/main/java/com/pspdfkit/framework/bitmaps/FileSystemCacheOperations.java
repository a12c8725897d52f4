/*
 * Gives the native file cache its file-system access: existence, copy, move, size, delete, read
 * and write, each on plain paths. Failures are reported as a result object with an error flag and
 * message instead of a thrown IOException, so IO problems reach the native side as data.
 */
package com.pspdfkit.framework.bitmaps;

import com.pspdfkit.framework.jni.CacheFileOperationError;
import com.pspdfkit.framework.jni.CacheFileOperations;
import com.pspdfkit.framework.jni.CacheFileSizeResult;
import com.pspdfkit.framework.jni.CacheReadFileResult;
import com.pspdfkit.framework.utilities.PdfLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileSystemCacheOperations extends CacheFileOperations {
    @Override
    public boolean fileExists(final String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    @Override
    public CacheFileOperationError copyFile(final String source, final String destination) {
        // These start as null so the finally block closes only the streams that were actually
        // opened.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // Open streams.
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(destination);
            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();

            // Copy the whole source channel into the destination channel. A transfer may move
            // fewer bytes than asked, so it repeats until all are copied.
            for (long copied = 0, size = inChannel.size(), count; copied < size; copied += count) {
                count = inChannel.transferTo(copied, size - copied, outChannel);
                // A transfer of zero bytes means no progress; throwing here ends the loop instead
                // of spinning and reports how far it got, such as Copied 4096 of 10000 bytes.
                if (count == 0) {
                    throw new IOException("Copied " + copied + " of " + size + " bytes.");
                }
            }
        } catch (IOException e) {
            PdfLog.logErrorThrowable("PSPDFKit.Cache", e, "Failed to copy file from " + source + " to " + destination);
            // The message comes from the exception, and a partly written destination file is left
            // in place.
            return new CacheFileOperationError(true, e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    // Close errors are ignored because the copy result is already decided.
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return new CacheFileOperationError(false, "OK.");
    }

    @Override
    public CacheFileOperationError moveFile(final String source, final String destination) {
        File file = new File(source);
        // renameTo reports failure only as false, so the message stays empty; a rename can fail
        // across file systems.
        boolean error = !file.renameTo(new File(destination));
        return new CacheFileOperationError(error, "");
    }

    @Override
    public CacheFileSizeResult fileSize(final String filePath) {
        File file = new File(filePath);
        long fileSize = file.length();
        // File.length returns 0 for a missing file, so both missing and empty files are flagged as
        // errors with size 0.
        return new CacheFileSizeResult(fileSize, fileSize == 0, "");
    }

    @Override
    public CacheFileOperationError removeFile(final String filePath) {
        File file = new File(filePath);
        // delete also returns false for a file that is already gone, and that case is reported as
        // an error.
        boolean error = !file.delete();
        return new CacheFileOperationError(error, "");
    }

    @Override
    public CacheReadFileResult readFile(String filePath) {
        File file = new File(filePath);
        FileInputStream inputStream = null;
        byte[] bytes;

        // Failures return an empty array with the error flag set rather than a null array.
        try {
            // The buffer is sized from the current length, cast to int; a missing file gives an
            // empty buffer and then fails when the stream is opened.
            bytes = new byte[(int) file.length()];
            inputStream = new FileInputStream(filePath);
            // A file that has shrunk since fails with EOFException.
            new DataInputStream(inputStream).readFully(bytes);
        } catch (IOException e) {
            // Convert exception to error message.
            return new CacheReadFileResult(new byte[0], true, e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return new CacheReadFileResult(bytes, false, "");
    }

    @Override
    public CacheFileOperationError writeFile(String filePath, byte[] bytes) {
        FileOutputStream outputStream = null;

        try {
            // Creates or truncates the file, so any existing contents are replaced.
            outputStream = new FileOutputStream(filePath);
            outputStream.write(bytes);
        } catch (IOException e) {
            // Convert exception to error message.
            return new CacheFileOperationError(true, e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return new CacheFileOperationError(false, "");
    }
}
