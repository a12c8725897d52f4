package com.pspdfkit.framework.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * This helper class allows resolving URIs to file paths. This is a hack for APIs which don't work
 * with URIs, maybe when a third-party library is used which hasn't adopted `Uri`s.
 */
public final class UriPathResolver {

    /**
     * Obtain the real path from a Uri. This handles document URIs of the storage access framework
     * on Android 4.4 and up, as well as {@code content} and {@code file} URIs.
     * <p>
     * Please note that we can't guarantee that this method will always return a path which works
     * for all content providers not included in the Android SDK.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     * @return The resolved path, or {@code null} if none could be resolved.
     * @see Build.VERSION_CODES#KITKAT
     */
    public static String getPath(final Context context, final Uri uri) {
        // Check here KitKat or new because the new storage access framework API is supported
        // starting from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String filePath = null;

            // Only the three system document providers below are handled; any other document URI
            // leaves filePath null and falls through to the content/file handling.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider.
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Document ids have the form "type:path", e.g. "primary:Download/a.pdf" gives
                    // type "primary" and path "Download/a.pdf".
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    // Only the primary volume is mapped to a path; other volumes fall through to
                    // the generic handling.
                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) { // DownloadsProvider.

                    final String id = DocumentsContract.getDocumentId(uri);
                    // A document id that is not numeric, or a row without the "_data" column,
                    // leaves filePath null.
                    try {
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                        filePath = queryDataColumn(context, contentUri, null, null);
                    } catch (IllegalArgumentException e) {
                        filePath = null;
                    }
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) { // MediaProvider.

                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    Uri contentUri = null;
                    switch (type) {
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }

                    // For media documents the part after the colon is the row id matched by
                    // "_id=?".
                    final String[] selectionArgs = new String[]{split[1]};

                    // Other media types, and rows without the "_data" column, leave filePath null.
                    if (contentUri != null) {
                        try {
                            filePath = queryDataColumn(context, contentUri, "_id=?", selectionArgs);
                        } catch (IllegalArgumentException e) {
                            filePath = null;
                        }
                    }
                }
            }

            // Fall back to the generic handling below if the document could not be resolved.
            if (filePath != null) {
                return filePath;
            }
        }

        // MediaStore (and general).
        String filePath;
        // As in the document branches, IllegalArgumentException is caught, which queryDataColumn
        // throws when a provider lacks the "_data" column.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try {
                filePath = queryDataColumn(context, uri, null, null);
            } catch (IllegalArgumentException e) {
                // Providers that can't be queried yield no path.
                filePath = null;
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) { // File.
            // File URIs need no query; their path is the file path.
            filePath = uri.getPath();
        } else {
            filePath = null;
        }
        return filePath;
    }

    /**
     * Returns the "_data" value of the first matching row, or null when the query yields no cursor
     * or no rows.
     */
    private static String queryDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            final int columnIndex = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(columnIndex);
        } finally {
            // The cursor is closed on every path, including early returns and exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
