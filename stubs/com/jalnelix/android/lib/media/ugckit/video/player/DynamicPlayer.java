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
import android.text.TextUtils;
import android.view.Surface;

import com.jalnelix.android.lib.media.materialbox.MaterialBoxManager;
import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.FilterMaterial;

public class DynamicPlayer {
    private final int width;
    private final int height;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Surface surface;
    private boolean playing;

    public DynamicPlayer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public interface PlayerListener {
        void onPlayStart();
    }

    public void setSource(long effectId, String assetUrl, MaterialResourceCallback<FilterMaterial> callback) {
        if (TextUtils.isEmpty(assetUrl)) {
            MaterialBoxManager.getInstance().getMaterialDetail("effect", effectId, callback);
            return;
        }
        new Thread(() -> {
            try {
                String path = MaterialBoxManager.resolve(assetUrl);
                main.post(() -> callback.onSuccess(new FilterMaterial(path)));
            } catch (Exception e) {
                main.post(() -> callback.onFail(404, String.valueOf(e.getMessage())));
            }
        }, "ugckit-effect").start();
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
        playing = true;
        main.post(listener::onPlayStart);
    }

    public void pause() {
        playing = false;
    }

    public void release() {
        playing = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
