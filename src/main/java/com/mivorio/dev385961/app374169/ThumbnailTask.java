/*
 * Runs on the thread pool. The worker opens and decodes the asset and stores the drawable in the
 * cache passed as the first parameter. The main thread then applies it only while the view's tag
 * still equals the asset path.
 */
package com.mivorio.dev385961.app374169;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread into the cache, then shows it in the view if the
 * view still waits for that path (its tag).
 */
class ThumbnailTask extends AsyncTask<ThumbnailCache, Void, BitmapDrawable> {
    private final ImageView view;
    private final String assetPath;

    ThumbnailTask(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ThumbnailCache... caches) {
        try {
            InputStream in = view.getContext().getAssets().open(assetPath);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // An undecodable asset gives null, so nothing is cached or shown, and a later
                // lookup tries again.
                if (bitmap == null) {
                    return null;
                }
                BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                caches[0].put(assetPath, drawable);
                return drawable;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A recycled view now tagged with another path keeps its new content instead of receiving
        // this stale image.
        if (drawable != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag marks the view as no longer waiting for an image.
            view.setTag(null);
        }
    }
}
