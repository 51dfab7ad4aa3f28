/*
 * Replaces Robolectric's decodeStream so that, when opts.inBitmap is given, the decoded pixels are
 * copied into that bitmap, reshaped to the decoded width, height and config, and that same bitmap
 * is returned. Otherwise the legacy result comes back unchanged.
 */
package com.fenvolin.qualator.buyer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Host configuration (robolectric.properties): Android's decoder fills the bitmap it is handed in
 * inBitmap, which Fresco requires; Robolectric's legacy one does not.
 */
@Implements(BitmapFactory.class)
public class ReusingBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        if (decoded == null || opts == null || opts.inBitmap == null) return decoded;
        int w = decoded.getWidth(), h = decoded.getHeight();
        // One int per pixel, so 100 by 50 gives 5000. reconfigure has to run before setPixels so
        // the target has that size.
        int[] pixels = new int[w * h];
        decoded.getPixels(pixels, 0, w, 0, 0, w, h);
        opts.inBitmap.reconfigure(w, h, decoded.getConfig());
        opts.inBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return opts.inBitmap;
    }
}
