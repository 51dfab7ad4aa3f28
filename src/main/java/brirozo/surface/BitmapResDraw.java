/*
 * Draws one static bitmap from a decoded image reference onto the Surface in a single pass. The
 * constructor takes the bitmap and its size out of the reference; draw locks an image-sized
 * region, paints either a center-cropped part or the whole bitmap into it, and posts the canvas;
 * release gives back the Surface and closes the image reference.
 */
package brirozo.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;

public class BitmapResDraw extends BaseResDraw {

    private Bitmap bitmap;

    public BitmapResDraw(CloseableReference<CloseableImage> image, Surface surface) {
        super(image, surface);
        // The cast requires the reference to hold a CloseableBitmap; any other image type makes
        // the constructor throw ClassCastException.
        bitmap = ((CloseableBitmap) image.get()).getUnderlyingBitmap();
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    @Override
    protected void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (this.image != null) {
            CloseableReference.closeSafely(image);
            image = null;
        }
    }

    @Override
    protected void draw(String fit) {
        if (bitmap == null) {
            return;
        }
        try {
            Rect destRect = new Rect(0, 0, imageWidth, imageHeight);
            Canvas canvas = surface.lockCanvas(destRect);
            //这里可以根据view的适配模式进行canvas的变换
            if (TextUtils.equals(fit, "BoxFit.cover") && hasValidSize()) {
                // With cover and a known view size, the source is the centered part of the bitmap
                // that has the view's aspect ratio, stretched over the image-sized destination.
                Rect sourceRect = computeCenterCrop(imageWidth, imageHeight, viewWidth,
                        viewHeight);
                canvas.drawBitmap(bitmap, sourceRect, destRect, null);
            } else {
                // Any other fit, or no view size yet, maps the whole bitmap onto destRect, which
                // equals the bitmap size, so it is drawn 1:1.
                canvas.drawBitmap(bitmap, null, destRect, null);
            }
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            // Failures such as an unusable surface are logged rather than thrown, and the frame is
            // simply not posted.
            e.printStackTrace();
            Log.i("PlatformException", "drawBitmapRes: " + e.getMessage());
        }
    }

}
