/*
 * Plays an animated image from a decoded reference on a Surface. With more than one frame, the
 * constructor starts a dedicated handler thread; draw posts message 0, which restarts a
 * self-rescheduling message-99 loop that draws one frame every frameDelay ms and wraps to frame 0
 * after the last. release posts message 1, which clears pending messages, hands disposal to
 * disposeHandler on the constructing thread and quits the loop. A single-frame image skips all
 * threading: draw paints frame 0 directly and release frees everything at once.
 */
package brirozo.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;
import com.jalnelix.android.lib.instrument.thread.ShadowHandlerThread;
import com.jalnelix.android.lib.instrument.thread.ShadowThread;

public class GifResDraw extends BaseResDraw {

    private AnimatedImageResult decodeResult;
    private AnimatedImage animatedImage;
    private int frameCount;
    /**
     * Next frame to draw, kept in [0, frameCount); scheduleFrame does not reset it, so a repeated
     * draw continues from the current frame.
     */
    private int frameIndex = 0;
    private Handler frameHandler;
    private HandlerThread thread;
    private Handler disposeHandler;
    private Bitmap currentFrame;
    private int frameDelay;
    /**
     * Stored so frames drawn later on the handler thread use the fit from the most recent draw
     * call.
     */
    private String fit;

    public GifResDraw(CloseableReference<CloseableImage> image, Surface surface) {
        super(image, surface);
        decodeResult = ((CloseableAnimatedImage) image.get()).getImageResult();
        animatedImage = decodeResult.getImage();
        imageWidth = animatedImage.getWidth();
        imageHeight = animatedImage.getHeight();
        frameCount = animatedImage.getFrameCount();
        // Average per-frame delay: a 1000 ms duration over 10 frames gives 100 ms, while 5 ms over
        // 10 frames rounds down to 0.
        frameDelay = animatedImage.getDuration() / frameCount;
        // A 0 delay falls back to 1000 / 12 = 83 ms, about 12 frames per second.
        if (frameDelay == 0) {
            frameDelay = 1000 / 12;
        }
        // thread, frameHandler and disposeHandler exist only in this case; draw and release branch
        // on the same frameCount test, so they never reach those handlers otherwise.
        if (frameCount > 1) {
            thread = ShadowHandlerThread.newHandlerThread(surface.toString(),
                    "\u200bcom.jalnelix.flutter.vd_texture.surface.GifResDraw");
            ShadowThread.setThreadName(thread, "\u200bcom.jalnelix.flutter.vd_texture.surface.GifResDraw").start();
            createFrameHandler();
            createDisposeHandler();
        }
    }

    @Override
    protected void release() {
        // Routing disposal through the frame thread makes it wait until any frame being drawn
        // there has finished.
        if (frameCount > 1) {
            frameHandler.sendEmptyMessage(1);
        } else {
            releaseResources();
        }
    }

    @Override
    protected void draw(String fit) {
        this.fit = fit;
        if (frameCount > 1) {
            frameHandler.sendEmptyMessage(0);
        } else {
            drawFrame(0);
        }
    }

    private void createFrameHandler() {
        // Bound to the handler thread's looper, so scheduling, frame drawing and the start of
        // release run one after another, never concurrently.
        frameHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        scheduleFrame();
                        break;
                    case 99:
                        advanceFrame();
                        break;
                    // Pending ticks are removed before disposal is posted, and quitSafely then
                    // stops the looper once messages already due are handled.
                    case 1:
                        cancelMessages();
                        disposeHandler.sendEmptyMessage(0);
                        thread.quitSafely();
                        break;
                }
            }
        };
    }

    private void createDisposeHandler() {
        // The no-arg Handler binds to the looper of the thread that ran the constructor, so
        // releaseResources runs there, and that thread must have a Looper.
        disposeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    releaseResources();
                }
            }
        };
    }

    /**
     * Each resource is nulled after it is freed, so a second call finds nothing left to free.
     */
    private void releaseResources() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (image != null) {
            CloseableReference.closeSafely(image);
            image = null;
        }
        if (animatedImage != null) {
            animatedImage.dispose();
            animatedImage = null;
        }
        if (decodeResult != null) {
            decodeResult.dispose();
            decodeResult = null;
        }
    }

    private void scheduleFrame() {
        // A repeated draw restarts the one loop instead of starting another.
        frameHandler.removeMessages(99);
        frameHandler.sendEmptyMessage(99);
    }

    private void advanceFrame() {
        // The guard keeps the index valid for getDecodedFrame; with frameCount 3 the drawn indices
        // run 0, 1, 2, 0, 1, and so on.
        if (frameCount > 0 && frameCount > frameIndex) {
            drawFrame(frameIndex);
            frameIndex++;
            if (frameIndex > (frameCount - 1)) {
                frameIndex = 0;
            }
            // The next tick is queued only after this frame is drawn, so ticks never pile up and
            // removing message 99 stops the loop.
            if (frameHandler != null) {
                frameHandler.sendEmptyMessageDelayed(99, frameDelay);
            }
        }
    }

    private void drawFrame(int frameIndex) {
        // Returns early once releaseResources has dropped the surface or the surface is no longer
        // valid.
        if (surface == null || !surface.isValid()) {
            return;
        }
        CloseableReference<Bitmap> reference = null;
        try {
            reference = decodeResult.getDecodedFrame(frameIndex);
            if (reference == null || !reference.isValid()) {
                return;
            }
            currentFrame = reference.get();
            if (currentFrame == null) {
                return;
            }
            Rect destRect = new Rect(0, 0, imageWidth, imageHeight);
            // Unlike the static bitmap path, this locks the whole surface instead of an
            // image-sized region.
            Canvas canvas = surface.lockCanvas(null);
            //这里可以根据view的适配模式进行canvas的变换
            if (TextUtils.equals(fit, "BoxFit.cover") && hasValidSize()) {
                Rect sourceRect = computeCenterCrop(imageWidth, imageHeight, viewWidth,
                        viewHeight);
                canvas.drawBitmap(currentFrame, sourceRect, destRect, null);
            } else {
                // Without cover, the frame is drawn unscaled at the top-left corner.
                canvas.drawBitmap(currentFrame, 0, 0, null);
            }
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("PlatformException", "drawBitmapRes: " + e.getMessage());
        } finally {
            // getDecodedFrame hands out a clone of the frame reference, closed once drawn.
            CloseableReference.closeSafely(reference);
        }
    }

    /**
     * Clears start, release and tick messages so no queued frame runs after disposal has been
     * handed off.
     */
    private void cancelMessages() {
        if (frameHandler != null) {
            frameHandler.removeMessages(0);
            frameHandler.removeMessages(1);
            frameHandler.removeMessages(99);
        }
    }

}
