// Stand-in for the maker's creation kit (ugckit) effect player. It resolves the effect resource (the
// given url, else the material detail of the effect id), draws it (an image, scaled to the player size)
// onto the SurfaceTexture and reports the start on the main looper.
package com.jalnelix.android.lib.media.ugckit.video.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.jalnelix.android.lib.media.materialbox.MaterialBoxManager;
import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.FilterMaterial;

public class DynamicPlayer {
    private final int width;
    private final int height;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Surface surface;

    public DynamicPlayer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public interface PlayerListener {
        void onPlayStart();
    }

    public void setSource(long effectId, String assetUrl, MaterialResourceCallback<FilterMaterial> callback) {
        MaterialBoxManager.getInstance().getMaterial("effect", effectId, assetUrl, callback);
    }

    public void loadRes(SurfaceTexture surfaceTexture, String path, PlayerListener listener) {
        release();
        surface = new Surface(surfaceTexture);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLACK);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
        }
        surface.unlockCanvasAndPost(canvas);
        main.post(listener::onPlayStart);
    }

    /** The drawn frame is still: nothing runs that could pause. */
    public void pause() {
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
