/*
 * Loads images into Flutter textures, keyed by a caller-supplied uniqueId. Each load first
 * registers a SurfaceTexture and answers the channel with its textureId at once, then fills the
 * texture later. Url and path sources go through the Fresco pipeline, while assets are decoded
 * from drawable resources. bindImage then hands the decoded image to a bitmap or animated drawer
 * that paints onto the texture's surface. The textures map holds each id's FrameState while it is
 * live, and dataSources holds fetches still in flight so releaseTexture can cancel them;
 * sendExistingTexture answers repeat requests from the stored state.
 */
package com.jalnelix.flutter.vd_texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fenvolin.util.FilePathUtil;
import com.fenvolin.util.MediaFileCompatUtil;

import brirozo.model.FrameState;
import brirozo.model.ImageInfo;
import brirozo.surface.BitmapResDraw;
import brirozo.surface.GifResDraw;
import brirozo.surface.ResTexture;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageTextureManager {

    /**
     * textures 表
     * key：图片的 uniqueId
     * value：图片加载的信息
     */
    private Map<String, FrameState> textures = new HashMap<>();
    /**
     * Pending Fresco fetches by uniqueId; an entry lives from fetchImage until the subscriber
     * handles a result or a failure, so a releaseTexture in between can close a fetch that has not
     * yet delivered.
     */
    private Map<String, DataSource> dataSources = new HashMap<>();
    private Context context;
    private TextureRegistry textureRegistry;

    public ImageTextureManager(Context context, TextureRegistry textureRegistry) {
        this.context = context;
        this.textureRegistry = textureRegistry;
    }

    /**
     * Create a new texture using the Flutter SurfaceTextureEntry.
     */
    public void loadFromUrl(final ImageInfo request, final MethodChannel.Result result) {
        // The reply with the textureId is sent here, before any pixels exist; later load failures
        // can no longer reach the caller and only release the texture.
        createTexture(request.getId(), result);
        String url = request.getPath();
        Uri uri = Uri.parse(url);
        fetchImage(uri, request);
    }

    /**
     * Create a new texture using the Flutter SurfaceTextureEntry.
     */
    public void loadFromPath(final ImageInfo request, final MethodChannel.Result result) {
        createTexture(request.getId(), result);
        String path = request.getPath();
        Uri uri;
        // Files the app owns are read directly through a file uri; other paths are resolved to a
        // media content uri by MediaFileCompatUtil, since Fresco fetches by uri.
        if (FilePathUtil.isPrivateFile(context, path)) {
            uri = Uri.fromFile(new File(path));
        } else {
            uri = MediaFileCompatUtil.Query.contentUri(context, path);
        }
        fetchImage(uri, request);
    }

    /**
     * Create a new texture using the Flutter SurfaceTextureEntry.
     */
    public void loadFromAsset(final ImageInfo request, final MethodChannel.Result result) {
        createTexture(request.getId(), result);
        String asset = request.getPath();
        Resources resources = context.getResources();
        // The asset string is looked up as a drawable resource name in the app's own package and
        // decoded synchronously on the calling thread, unlike the asynchronous url and path loads.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(asset,
                "drawable", context.getPackageName()));
        request.setBitmap(bitmap);
        // Bound like a fetched bitmap; an unknown drawable leaves the texture empty.
        if (bitmap != null) {
            // Wrapping the bitmap as a CloseableStaticBitmap with full quality and no rotation
            // lets bindImage treat it like a Fresco result and take its CloseableBitmap branch.
            bindImage(request, CloseableReference.<CloseableImage>of(new CloseableStaticBitmap(bitmap,
                    SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0)));
        }
    }

    /**
     * Create a new texture using the Flutter SurfaceTextureEntry.
     * uniqueId 唯一编码
     */
    private void createTexture(String uniqueId, MethodChannel.Result result) {
        Map<String, Object> reply = new HashMap<>();
        // Every call registers a new SurfaceTexture, and an earlier FrameState under the same
        // uniqueId is replaced in the map; VdTexturePlugin therefore checks sendExistingTexture
        // before loading.
        TextureRegistry.SurfaceTextureEntry textureEntry = textureRegistry.createSurfaceTexture();
        reply.put("textureId", textureEntry.id());
        // Width and height start at 0 and are set to the decoded size only once bindImage
        // succeeds, so sendExistingTexture reports 0 by 0 for a texture that is still loading.
        FrameState state = new FrameState(0, 0);
        state.setTexture(new ResTexture(textureEntry));
        textures.put(uniqueId, state);
        result.success(reply);
    }

    /**
     * 图片加载
     * 分别处理静态和动态
     * 通过将图片数据加载到 TextureRegistry#SurfaceTextureEntry 中
     */
    private void fetchImage(final Uri uri, final ImageInfo request) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        ImageDecodeOptionsBuilder decodeOptionsBuilder = new ImageDecodeOptionsBuilder();
        // Requests all frames plus a preview frame to be decoded, so animated sources can be drawn
        // frame by frame by GifResDraw in bindImage.
        decodeOptionsBuilder.setDecodeAllFrames(true);
        decodeOptionsBuilder.setDecodePreviewFrame(true);
        ImageRequest imageRequest =
                builder.setImageDecodeOptions(decodeOptionsBuilder.build())
                        .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);
        // Stored before subscribing so that a release arriving while the fetch is pending finds
        // and closes it.
        dataSources.put(request.getId(), dataSource);
        // Subscriber callbacks are delivered on the UI thread through
        // UiThreadImmediateExecutorService.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {

            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // On success the reference is passed on to the drawer rather than closed here; it
                // is closed only when an exception is thrown.
                final CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                try {
                    final CloseableImage image = imageReference.get();
                    if (image instanceof CloseableAnimatedImage) {
                        bindImage(request, imageReference);
                    } else if (image instanceof CloseableBitmap) {
                        bindImage(request, imageReference);
                    } else {
                        // A decoded type that is neither animated nor a bitmap has no drawer, so
                        // the texture is freed.
                        releaseTexture(request.getId(), null);
                    }
                } catch (Exception e) {
                    CloseableReference.closeSafely(imageReference);
                    dataSources.remove(request.getId());
                    releaseTexture(request.getId(), null);
                } finally {
                    // Runs on every path, so a later releaseTexture finds no data source to close
                    // for this id.
                    dataSources.remove(request.getId());
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                dataSources.remove(request.getId());
                releaseTexture(request.getId(), null);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Handles releaseImage from Flutter; the uniqueId argument selects the texture to free.
     */
    public void releaseFromCall(MethodCall call, MethodChannel.Result result) {
        String uniqueId = call.argument("uniqueId");
        releaseTexture(uniqueId, result);
    }

    /**
     * Closes any pending fetch, then drops the FrameState and releases its texture. When a result
     * is given, it is answered with 1 if a texture was registered under the id and -1 if not.
     * Internal failure paths pass null because createTexture has already replied.
     */
    private void releaseTexture(String uniqueId, MethodChannel.Result result) {
        DataSource dataSource = dataSources.remove(uniqueId);
        if (dataSource != null) {
            dataSource.close();
        }
        FrameState texture = textures.remove(uniqueId);
        if (texture != null) {
            BaseTexture old = texture.getTexture();
            if (old != null) {
                //释放
                old.release();
            }
            if (result != null) {
                result.success(1);
            }
        } else {
            if (result != null) {
                result.success(-1);
            }
        }
    }

    /**
     * Bind the image content to the texture's surface.
     */
    private void bindImage(final ImageInfo request, CloseableReference<CloseableImage> imageReference) {
        CloseableImage closeableImage = imageReference.get();
        // If the id was released while the image was loading, there is no FrameState and nothing
        // is drawn.
        FrameState texture = textures.get(request.getId());
        if (texture != null) {
            try {
                if (closeableImage instanceof CloseableBitmap) {
                    BaseTexture baseTexture = texture.getTexture();
                    // Example: an 800x600 image requested at 200x150 stores 800x600 in the
                    // FrameState, which sendExistingTexture later reports, while 200x150 becomes
                    // the drawer's view size. The plugin passes -1 for a width or height it did
                    // not receive.
                    int width = closeableImage.getWidth();
                    int height = closeableImage.getHeight();
                    int scaleWidth = request.getWidth();
                    int scaleHeight = request.getHeight();
                    BitmapResDraw bitmapDraw = new BitmapResDraw(imageReference, baseTexture.getSurface());
                    bitmapDraw.setViewSize(scaleWidth, scaleHeight);
                    // The fit string is forwarded unchanged to the texture together with the
                    // drawer.
                    baseTexture.setImage(bitmapDraw, request.getFit());
                    texture.setWidth(width);
                    texture.setHeight(height);
                    textures.put(request.getId(), texture);
                } else if (closeableImage instanceof CloseableAnimatedImage) {
                    BaseTexture baseTexture = texture.getTexture();
                    int width = closeableImage.getWidth();
                    int height = closeableImage.getHeight();
                    int scaleWidth = request.getWidth();
                    int scaleHeight = request.getHeight();
                    GifResDraw gifDraw = new GifResDraw(imageReference, baseTexture.getSurface());
                    gifDraw.setViewSize(scaleWidth, scaleHeight);
                    baseTexture.setImage(gifDraw, request.getFit());
                    texture.setWidth(width);
                    texture.setHeight(height);
                    textures.put(request.getId(), texture);
                } else {
                    releaseTexture(request.getId(), null);
                }
            } catch (Exception e) {
                // Any error while creating the drawer or setting the image frees the texture; the
                // channel call was answered earlier, so nothing is reported.
                releaseTexture(request.getId(), null);
            }
        }
    }

    /**
     * Returns true and answers the call with textureId, width and height when a texture is
     * registered for the id. Returns false without touching result, so the caller can start a load
     * instead.
     */
    public boolean sendExistingTexture(String uniqueId, MethodChannel.Result result) {
        FrameState texture = textures.get(uniqueId);
        if (texture != null && texture.getTexture() != null) {
            long textureId = texture.getTexture().getTextureId();
            Map<String, Object> config = new HashMap<>();
            config.put("textureId", textureId);
            config.put("width", texture.getWidth());
            config.put("height", texture.getHeight());
            result.success(config);
            return true;
        } else {
            return false;
        }
    }
}
