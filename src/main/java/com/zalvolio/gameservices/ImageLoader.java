/*
 * Callback that renders a loaded Drawable into a PNG file and reports the result through
 * MyExtension.AS3_CONTEXT, which must still be live when ImageManager calls back.
 */
package com.zalvolio.gameservices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.images.ImageManager;

import java.io.FileOutputStream;
import java.io.IOException;

import norleRa.ExConsts;

/**
 * Receives an image that loadImgFromUri asked ImageManager for, writes it as a PNG file to
 * $destination and tells AIR with IMAGE_LOAD_SUCCESS, or IMAGE_LOAD_FAILURE, carrying $key.
 */
public class ImageLoader implements ImageManager.OnImageLoadedListener {

    private String _destination;
    private String _key;

    public ImageLoader(String $destination, String $key) {
        _destination = $destination;
        _key = $key;
    }

    @Override
    public void onImageLoaded(Uri $uri, Drawable $drawable, boolean $isRequestedDrawable) {
        // A null drawable means the load failed, so failure is reported and no file is written.
        if ($drawable == null) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.IMAGE_LOAD_FAILURE, _key);
            return;
        }

        // Drawables with no natural size report -1 for their intrinsic width and height, and
        // createBitmap rejects sizes below 1, so such a drawable is drawn into a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, $drawable.getIntrinsicWidth()), Math.max(1, $drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        // Without bounds matching the bitmap, draw would use the drawable's existing bounds, which
        // may be empty, and paint nothing.
        $drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        $drawable.draw(new Canvas(bitmap));

        // try-with-resources closes the stream on both paths; an IOException from opening or
        // writing the file is reported as failure with the same key.
        try (FileOutputStream out = new FileOutputStream(_destination)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.IMAGE_LOAD_SUCCESS, _key);
        } catch (IOException e) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.IMAGE_LOAD_FAILURE, _key);
        }
    }
}
