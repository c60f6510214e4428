/*
 * Serves files from the app's packaged assets through content URIs, where the URI path minus its
 * leading slash names the asset. Both open methods return an AssetFileDescriptor from the
 * AssetManager fetched in onCreate. Query describes the same asset in a one-row cursor with name,
 * MIME type, data and, when known, size. Write operations change nothing.
 */
package com.mivorio.dev385961.app374169;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Set once in onCreate and used by every open and query call to read packaged assets.
     */
    private AssetManager assetManager;

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, matching the MIME type that query puts in its row.
        return "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The asset name is the URI path without its leading slash, e.g. a path of /photo.jpg
        // gives photo.jpg.
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            // Any failure to open the asset is reported as FileNotFoundException, the only checked
            // exception this method may throw.
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri url, String mimeType, Bundle opts) throws FileNotFoundException {
        String assetName = url.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(url));
        }

        try {
            // Same lookup as openAssetFile; mimeType and opts do not change which asset is
            // returned.
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(url));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates, deletes and inserts are accepted but change nothing.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Find the length of the asset file
        String assetName = uri.getPath().substring(1);
        // Stays 0 if the asset cannot be opened, which selects the shorter column set below.
        long length = 0;
        if (assetName != null) {
            AssetFileDescriptor afd = null;
            try {
                afd = assetManager.openFd(assetName);
                if (afd != null) {
                    length = afd.getLength();
                    try {
                        // The descriptor is needed only for its length, so it is closed right away
                        // and close errors are ignored.
                        afd.close();
                    } catch (IOException ex) {
                    }
                }
            } catch (IOException ex) {
            }
        }

        // Leave out the size column when the length is unknown
        String[] columnNames = length == 0 ? new String[]{
                OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        } : new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        };
        // Holds a single row, e.g. for /photo.jpg of 2048 bytes: photo.jpg, 2048, image/jpeg,
        // photo.jpg.
        MatrixCursor cursor = new MatrixCursor(columnNames);
        Object[] rowValues = length == 0 ? new Object[]{
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment()
        } : new Object[]{
                uri.getLastPathSegment(),
                length,
                "image/jpeg",
                uri.getLastPathSegment()
        };

        cursor.addRow(rowValues);
        return cursor;
    }

    private static String buildErrorMessage(Uri uri) {
        // Formats the app's unable_to_open_file string with the URI through the shared application
        // instance.
        return MivorioApplication.getInstance().
                getString(R.string.unable_to_open_file, uri);
    }
}
