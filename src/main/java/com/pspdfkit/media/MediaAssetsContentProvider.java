package com.pspdfkit.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides support for accessing media assets through the content:// url.
 * To use this, add the provider to your manifest and then use
 * content://com.pspdfkit.media/&lt;videopath&gt; in the media link.
 */
public class MediaAssetsContentProvider extends ContentProvider {
    /** URL to access the provider. */
    public static final String PROVIDER_CONTENT_URL = "content://com.pspdfkit.media/";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        final AssetManager manager = getContext().getAssets();
        final String assetKey = uri.toString().replace(PROVIDER_CONTENT_URL, "");
        try {
            // openFd returns a descriptor into the packaged asset, which requires the asset to be
            // stored uncompressed in the package.
            return manager.openFd(assetKey);
        } catch (IOException e) {
            // openAssetFile may only throw FileNotFoundException, so the I/O failure is rethrown
            // as one naming the asset path.
            throw new FileNotFoundException(assetKey + " was not found within the assets.");
        }
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
