/*
 * Flutter texture backed by a SurfaceTextureEntry that shows one image drawer's output. The
 * constructor wraps the entry's SurfaceTexture in a Surface and clears it; setImage sizes the
 * buffer to the image and starts drawing; release tears down the drawer, then the entry, then the
 * Surface.
 */
package brirozo.surface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import com.jalnelix.flutter.vd_texture.BaseTexture;

import io.flutter.view.TextureRegistry;

public class ResTexture extends BaseTexture {
    /**
     * surface
     */
    protected Surface surface;
    protected BaseResDraw drawer;

    public ResTexture(TextureRegistry.SurfaceTextureEntry entry) {
        super(entry);
        surface = new Surface(this.entry.surfaceTexture());
        // Filling with a color whose alpha is 0 leaves the texture transparent until an image is
        // drawn.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.argb(0, 127, 127, 127));
        surface.unlockCanvasAndPost(canvas);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }


    @Override
    public void release() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (entry != null) {
            entry.release();
            entry = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void setImage(BaseResDraw drawer, String fit) {
        this.drawer = drawer;
        int imageWidth = this.drawer.getImageWidth();
        int imageHeight = this.drawer.getImageHeight();
        // The buffer is sized before draw, so the first frame already lands in a buffer matching
        // the image-sized rects the drawers use.
        entry.surfaceTexture().setDefaultBufferSize(imageWidth, imageHeight);
        this.drawer.draw(fit);
    }

}
