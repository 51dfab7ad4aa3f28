/*
 * Routes method-channel calls to VideoPlayer wrappers, one per Flutter texture. create makes a
 * texture, an event channel named after its id and a media player, then stores the wrapper under
 * that id. Every other call except init and preloadMediaPlayer is looked up by its textureId and
 * dispatched. Media players are either new for each wrapper (multi-instance) or one static player
 * reused across wrappers; an Ijk player is tried when creating the Exo player throws. init and
 * engine detach dispose every wrapper and release the shared player.
 */
package brirozo.player;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.jalnelix.android.lib.vdplayer.MediaPlayerPreloadImpl;
import com.jalnelix.android.lib.vdplayer.exo.ExoPlayerProvider;
import com.jalnelix.android.lib.vdplayer.ijk.IjkPlayerProvider;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.PreloadMediaPlayer;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

public class VideoPlayerPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler{

    /**
     * Static, so the single-instance player outlives any one plugin object and is reused by every
     * non-multi-instance wrapper until releaseAll.
     */
    static IMediaPlayer sharedPlayer;
    private PluginRegistry.Registrar registrar;
    private FlutterPlugin.FlutterPluginBinding binding;
    /**
     * Wrappers keyed by texture id; entries are removed on dispose and cleared on init or engine
     * detach.
     */
    private final LongSparseArray<VideoPlayer> players = new LongSparseArray<>();
    /**
     * Set by createPlayer as a side effect and read right after it in create, so it describes only
     * the most recently created player.
     */
    private boolean preloaded = false;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        final MethodChannel channel = new MethodChannel(pluginBinding.getBinaryMessenger(),
                "com.jalnelix.flutter/videoPlayer");
        Log.i("VdVideoPlayerPlugin", " register with invoked: ");
        binding = pluginBinding;
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.detachEngine();
    }

    /**
     * Each accessor uses the registrar when it is non-null and otherwise the engine binding from
     * onAttachedToEngine.
     */
    private TextureRegistry textureRegistry() {
        if (registrar != null) {
            return registrar.textures();
        }
        return binding.getTextureRegistry();
    }

    private BinaryMessenger messenger() {
        if (registrar != null) {
            return registrar.messenger();
        }
        return binding.getBinaryMessenger();
    }

    private Context context() {
        if (registrar != null) {
            return registrar.context();
        }
        return binding.getApplicationContext();
    }

    private String assetKey(String asset) {
        if (registrar != null) {
            return registrar.lookupKeyForAsset(asset);
        }
        return binding.getFlutterAssets().getAssetFilePathByName(asset);
    }

    private String assetKeyForPackage(String asset, String packageName) {
        if (registrar != null) {
            return registrar.lookupKeyForAsset(asset, packageName);
        }
        return binding.getFlutterAssets().getAssetFilePathByName(asset, packageName);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every call, init included, fails with no_activity when no texture registry is available.
        TextureRegistry textures = textureRegistry();
        if (textures == null) {
            result.error("no_activity", "video_player plugin requires a foreground activity", null);
            return;
        }
        // Methods whose names end in "position" are left out of the log.
        if (!call.method.endsWith("position")){
            Log.i("VdVideoPlayerPlugin", " method call: " + call.method);
        }
        switch (call.method) {
            case "init":
                // Disposes every player and the shared player, so later texture ids start from an
                // empty map, then replies null.
                releaseAll();
                result.success(null);
                break;
            case "create": {
                // Each create gets a new texture whose id is both the map key and the event
                // channel suffix; for example, id 3 uses ".../videoEvents3".
                TextureRegistry.SurfaceTextureEntry handle = textures.createSurfaceTexture();
                EventChannel eventChannel =
                        new EventChannel(
                                messenger(), "com.jalnelix.flutter/videoPlayer/videoEvents" + handle.id());

                VideoPlayer player;
                Context context = context();

                // Multi-instance is the default when the argument is absent. The debug-mode config
                // flag player_plugin_force_use_one_instance switches to the shared player, but
                // only when the argument was sent.
                boolean multiInstance = true;

                if (call.hasArgument("multiInstanceMode")) {
                    multiInstance = call.argument("multiInstanceMode");
                    if (DebugConfig.isDebug() && CloudConfig.getInstance().getBooleanConfig("player_plugin_force_use_one_instance", false)) {
                        multiInstance = false;
                    }
                }


                // Asset sources pass a null URI to createPlayer.
                IMediaPlayer mediaPlayer = createPlayer(context, multiInstance,
                        call.argument("asset") != null
                                ? null
                                : call.argument("uri"));
                // Neither player type could be created, so the new texture is released and create
                // fails.
                if (mediaPlayer == null) {
                    handle.release();
                    result.error("Create media player error", "can not create media player", null);
                    return;
                }

                // preloaded must be read after createPlayer, which sets it for this player.
                PlayerOptions playerOptions = new PlayerOptions();
                playerOptions.setMultiInstance(multiInstance);
                playerOptions.setFromPreload(preloaded);

                if (call.argument("asset") != null) {
                    String assetLookupKey;
                    if (call.argument("package") != null) {
                        assetLookupKey =
                                assetKeyForPackage(call.argument("asset"), call.argument("package"));
                    } else {
                        assetLookupKey = assetKey(call.argument("asset"));
                    }

                    player = new VideoPlayer(
                            context,
                            mediaPlayer,
                            eventChannel,
                            handle,
                            "asset:///" + assetLookupKey,
                            result,
                            playerOptions);
                    players.put(handle.id(), player);
                } else {
                    player = new VideoPlayer(
                            context,
                            mediaPlayer,
                            eventChannel,
                            handle,
                            call.argument("uri"),
                            result,
                            playerOptions);

                    Log.i("VdVideoPlayerPlugin", " start set backup");
                    // uri20 is an optional backup URL; a null or non-string value is ignored.
                    if (call.argument("uri20") instanceof String) {
                        String backupUrl = call.argument("uri20");
                        Log.i("VdVideoPlayerPlugin", " set backup uri");
                        player.setBackupUri(backupUrl);
                    }
                    players.put(handle.id(), player);
                }
                player.setMultiInstance(multiInstance);

                // No reply here, since the VideoPlayer constructor already answered result with
                // the texture id.
                break;
            }
            case "preloadMediaPlayer": {
                // Only warms the preload pool for the URL. A later multi-instance create passes
                // its uri to getPreloadMediaPlayer, and isFromPreload tells whether the player
                // came from the pool.
                preloadVideo(call.argument("videoUrl"), context());
                result.success(null);
                break;
            }


            default: {
                // The codec may deliver the id as Integer or Long, so it is read through Number;
                // the argument has to be present.
                long textureId = ((Number) call.argument("textureId")).longValue();
                VideoPlayer player = players.get(textureId);
                if (player == null) {
                    result.error(
                            "Unknown textureId",
                            "No video player associated with texture id " + textureId +
                                    " call.method:" + call.method,
                            null);
                    return;
                }
                dispatchCall(call, result, textureId, player);
                break;
            }
        }
    }

    /**
     * Each case replies exactly once; unknown method names get notImplemented.
     */
    private void dispatchCall(MethodCall call, MethodChannel.Result result, long textureId, VideoPlayer player) {
        switch (call.method) {
            case "setLooping":
                player.setLooping(call.argument("looping"));
                Log.i("VdVideoPlayerPlugin", " current looping: " + call.argument("looping"));
                result.success(null);
                break;
            case "setVolume":
                player.setVolume(call.argument("volume"));
                result.success(null);
                break;
            case "play":
                player.play();
                result.success(null);
                break;
            case "pause":
                player.pause();
                result.success(null);
                break;
            case "seekTo":
                player.seekTo(((Number) call.argument("location")).intValue());
                // Replies with isPlaying, which is false when the shared player now holds another
                // wrapper's source.
                result.success(player.isPlaying());
                break;
            case "position":
                result.success(player.getPosition());
                break;
            // The entry is removed after dispose, so later calls with this id get Unknown
            // textureId.
            case "dispose":
                player.dispose();
                players.remove(textureId);
                result.success(null);
                break;
            case "retry":
                player.retry();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public void preloadVideo(String url, Context context) {
        MediaPlayerPreloadImpl.getInstance().preload(url, null, context);
    }

    private void detachEngine() {
        this.releaseAll();
    }

    private void releaseAll() {
        // Every player is disposed before the map is cleared. Exceptions from stopping the shared
        // player are logged, and the player is dropped.
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).dispose();
        }
        players.clear();

        try {
            if (sharedPlayer != null) {
                Log.i("VdVideoPlayerPlugin", " release static media player");
                sharedPlayer.stop();
                sharedPlayer.release();
                sharedPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A shared player that failed to stop or release is not handed out again.
            sharedPlayer = null;
        }
    }

    /**
     * In multi-instance mode it returns a fresh Exo player: one taken from the preload pool when
     * the config flag flutter_player_use_preload is on (its default), or else a newly created one.
     * In single-instance mode it returns the shared player, creating it on first use. Any
     * Throwable moves on to the Ijk attempt, and null comes back only if that attempt throws too.
     */
    private IMediaPlayer createPlayer(Context context, boolean multiInstance, String uri) {
        IMediaPlayer mediaPlayer;
        try {
            Log.i("VdVideoPlayerPlugin", " use multi instance mode: " + multiInstance + " video url: " + uri);
            if (multiInstance) {
                ExoPlayerProvider exoPlayerProvider = new ExoPlayerProvider();
                if (CloudConfig.getInstance().getBooleanConfig("flutter_player_use_preload", true)){
                    Log.i("VdVideoPlayerPlugin", " use preload");
                    PreloadMediaPlayer preloadMediaPlayer = exoPlayerProvider.getPreloadMediaPlayer(context, uri);
                    // Tells VideoPlayer whether to skip prepareAsync and send initialized on the
                    // first frame.
                    preloaded = preloadMediaPlayer.isFromPreload();
                    mediaPlayer = preloadMediaPlayer.getMediaPlayer();
                    exoPlayerProvider.removePreloadPlayer(uri);
                } else {
                    exoPlayerProvider.removePreloadPlayer(uri);
                    mediaPlayer = exoPlayerProvider.createMediaPlayer(context, VDVideoView.Config.createDefault());
                }
                Log.i("VdVideoPlayerPlugin", " remove preload video from preload: " + preloaded);
            } else {
                // The shared player is never treated as coming from preload.
                preloaded = false;
                Log.i("createMediaPlayer", "true");
                if (sharedPlayer == null) {
                    sharedPlayer = new ExoPlayerProvider().createMediaPlayer(context, VDVideoView.Config.createDefault());
                }
                mediaPlayer = sharedPlayer;
            }

            return mediaPlayer;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Fall back to the Ijk player when the Exo player cannot be created; it never comes from
        // preload.
        preloaded = false;
        try {
            if (multiInstance) {
                mediaPlayer = new IjkPlayerProvider().createMediaPlayer(context, VDVideoView.Config.createDefault());
            } else {
                Log.i("createMediaPlayer", "true");
                // If creating the shared Exo player threw, sharedPlayer is still null here, so the
                // Ijk player becomes the shared one for all later single-instance wrappers.
                if (sharedPlayer == null) {
                    sharedPlayer = new IjkPlayerProvider().createMediaPlayer(context, VDVideoView.Config.createDefault());
                }
                mediaPlayer = sharedPlayer;
            }
            return mediaPlayer;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Activity lifecycle callbacks do nothing; players are released only on init or engine detach.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }


}
