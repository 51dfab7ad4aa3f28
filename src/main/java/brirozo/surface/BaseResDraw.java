/*
 * Base for drawers that paint a decoded image reference onto a Surface. Subclasses fill imageWidth
 * and imageHeight from the decoded image; the owner gives the view size through setViewSize, then
 * calls draw with a fit string and finally release. computeCenterCrop and hasValidSize let
 * subclasses crop to the view's aspect ratio once a usable view size is known.
 */
package brirozo.surface;

import android.graphics.Rect;
import android.view.Surface;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.CloseableImage;

public abstract class BaseResDraw {

    /**
     * view显示宽高大小
     */
    protected int viewWidth;
    protected int viewHeight;

    /**
     * 图片宽高大小
     */
    protected int imageWidth;
    protected int imageHeight;

    protected CloseableReference<CloseableImage> image;
    protected Surface surface;

    public BaseResDraw(CloseableReference<CloseableImage> image, Surface surface) {
        this.image = image;
        this.surface = surface;
    }

    protected int getImageWidth() {
        return imageWidth;
    }

    protected int getImageHeight() {
        return imageHeight;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Returns the largest centered rect inside a drawWidth×drawHeight area that has the
     * width:height aspect ratio; for example, an area of 200×100 with ratio 100×100 gives newWidth
     * 100 and x 50, so Rect(50,0,150,100), while an area of 100×200 gives newHeight 100 and y 50,
     * so Rect(0,50,100,150).
     */
    protected Rect computeCenterCrop(int drawWidth, int drawHeight, int width, int height) {
        int newWidth, newHeight;
        if (drawWidth / (double) drawHeight > width / (double) height) {
            newWidth = width * drawHeight / height;
            newHeight = drawHeight;
        } else {
            newWidth = drawWidth;
            newHeight = height * drawWidth / width;
        }

        int x = 0, y = 0;
        if (drawWidth > newWidth) {
            x = (drawWidth - newWidth) / 2;
        }
        if (drawHeight > newHeight) {
            y = (drawHeight - newHeight) / 2;
        }
        return new Rect(x, y, x + newWidth, y + newHeight);
    }

    protected abstract void release();

    protected abstract void draw(String fit);

    /**
     * The view size counts as unknown at 0, its value before setViewSize, or at -1 on either axis.
     */
    protected boolean hasValidSize() {
        return !(viewHeight == -1 || viewHeight == 0)
                && !(viewWidth == -1 || viewWidth == 0);
    }

}
