/*
 * Stand-in for Google Play services' ImageManager: loads an image from a file or content URI and
 * hands it, or null when it cannot be read, to the listener on the main looper.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;

public class ImageManager {

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        Drawable loaded = null;
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                loaded = new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {
            loaded = null;
        }
        final Drawable drawable = loaded;
        new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, drawable, true));
    }
}
