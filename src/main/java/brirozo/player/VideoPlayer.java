/*
 * Wraps one media player behind a Flutter texture and forwards the player's callbacks to a
 * per-texture event channel. The constructor gives the player this wrapper's source and binds the
 * channel's listen and cancel to a buffering sink. It also puts a Surface on the texture, installs
 * the listeners, replies to the create call with the texture id and starts preparing unless the
 * player came from preload. In single-instance mode several wrappers share one player, so playback
 * calls first check that the player still holds this wrapper's source, and play rebinds everything
 * when it does not.
 */
package brirozo.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.jalnelix.android.lib.vdplayer.exo.ExoMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.OnFirstFrameListener;
import com.jalnelix.android.lib.vdplayer.player.VDMediaDataSource;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoPlayer {
    private IMediaPlayer player;
    private Surface surface;
    /**
     * Guards the single initialized event. The prepared listener sets it when the player is not
     * from preload, and the first-frame listener sets it when it is.
     */
    private boolean initialized = false;
    /**
     * Events raised before Dart starts listening are held here and delivered once onListen
     * supplies a sink.
     */
    private EventSinkBuffer events = new EventSinkBuffer();
    private VDMediaDataSource dataSource = null;
    private Context context = null;
    private EventChannel unusedChannel = null;
    private MethodChannel.Result result = null;
    /**
     * Elapsed-realtime stamp taken in setupPlayer; dispose uses it to detect a wrapper torn down
     * within 600 ms of setup.
     */
    private long startTime = -1;
    /**
     * Main-looper handler, used for the delayed texture release in dispose.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean fromPreload = false;
    private boolean active = true;
    /**
     * Overwritten from the options in the constructor before any use.
     */
    private boolean multiInstance = true;

    private final EventChannel channel;


    private final TextureRegistry.SurfaceTextureEntry textureEntry;

    /// IMediaPlayer Listener
    private IMediaPlayer.OnPreparedListener preparedListener = null;
    /**
     * The listeners are kept so play can reinstall this wrapper's own callbacks after another
     * wrapper has rebound the shared player.
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = null;
    private IMediaPlayer.OnCompletionListener completionListener = null;
    private IMediaPlayer.OnErrorListener errorListener = null;
    private OnFirstFrameListener firstFrameListener = null;

    public VideoPlayer(
            Context context,
            IMediaPlayer mediaPlayer,
            EventChannel eventChannel,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            String dataSource,
            MethodChannel.Result result,
            PlayerOptions options) {
        this.channel = eventChannel;
        this.player = mediaPlayer;
        this.textureEntry = textureEntry;
        multiInstance = options.getMultiInstance();
        fromPreload = options.getFromPreload();

        Uri uri = Uri.parse(dataSource);
        try {
            this.context = context;
            // An IOException here is only printed; construction goes on, and setupPlayer still
            // replies with the texture id.
            this.dataSource = new VDMediaDataSource(uri);
            mediaPlayer.setDataSource(context, this.dataSource);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i("Plugin_VideoPlayer", " init video player: " + this + " data source: " + " " + dataSource + " use multi model: " + multiInstance);

        // The shared player, now holding this wrapper's source, is paused, stopped and detached
        // from the previous wrapper's surface before setupPlayer attaches this one's surface.
        if (player != null && !multiInstance) {
            player.pause();
            player.stop();
            player.setSurface(null);
        }
        this.result = result;
        // setupPlayer sends the reply on result, so the create call is answered inside this
        // constructor.
        setupPlayer(eventChannel, result);
    }

    /**
     * Ignored when the URI is null or empty, or when there is no primary source; otherwise the
     * parsed URI is set as the primary source's backup.
     */
    public void setBackupUri(String uri) {
        if (dataSource != null && !TextUtils.isEmpty(uri)) {
            VDMediaDataSource backDataSource = new VDMediaDataSource(Uri.parse(uri));
            dataSource.setBackupSource(backDataSource);
        }
    }

    /**
     * Stops and prepares the current source again without resetting initialized, so a successful
     * retry sends no second initialized event.
     */
    public void retry() {
        Log.i("Plugin_VideoPlayer", " retry");
        if (player != null) {
            player.stop();
            player.prepareAsync();
        }
    }

    /**
     * If another wrapper has loaded the shared player, this wrapper takes it back. It stops the
     * player, swaps in its own surface and saved listeners, sets its own source again, then
     * prepares and starts.
     */
    public void play() {
        if (isSameSource()) {
            Log.i("Plugin_VideoPlayer", " start normal ");
            player.start();
        } else {
            Log.i("Plugin_VideoPlayer", " setup again and start ");
            player.pause();
            player.stop();
            // Clearing first detaches the other wrapper's output before this wrapper's surface is
            // attached.
            player.setSurface(null);
            player.setSurface(surface);
            player.setOnPreparedListener(preparedListener);
            player.setOnBufferingUpdateListener(bufferingListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            attachFirstFrameListener();
            try {
                player.setDataSource(context, dataSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
            player.prepareAsync();
            player.start();
        }
    }

    /**
     * Only Exo players from preload get this listener. setupPlayer does not prepare them and the
     * prepared listener skips them, so their first rendered frame sends initialized instead.
     */
    private void attachFirstFrameListener() {
        if (player instanceof ExoMediaPlayer && fromPreload) {
            firstFrameListener = new OnFirstFrameListener() {
                @Override
                public void onFirstFrame(IMediaPlayer mp) {
                    Log.i("Plugin_VideoPlayer", " use first frame to initialized");
                    if (!initialized) {
                        initialized = true;
                        sendInitialized();
                    }
                }
            };
            ((ExoMediaPlayer) player).setOnFirstFrameListener(firstFrameListener);
        }
    }

    /**
     * Does nothing when the player holds another source, so a wrapper cannot pause a shared player
     * that another wrapper has taken over.
     */
    public void pause() {
        if (isSameSource()) {
            Log.i("Plugin_VideoPlayer", " pause success :" + this);
            player.pause();
        }
    }

    public void setLooping(boolean value) {
        if (isSameSource()) {
            player.setLooping(value);
        }
    }

    /**
     * Clamps to 0..1 and applies the value to both channels; for example 1.7 becomes 1.0 and -0.2
     * becomes 0.0. Unlike the other setters, this one applies whatever source the player holds.
     */
    public void setVolume(double value) {
        float bracketedValue = (float) Math.max(0.0, Math.min(1.0, value));
        player.setVolume(bracketedValue, bracketedValue);
    }

    public void seekTo(int location) {
        if (isSameSource()) {
            player.seekTo(location);
        }
    }

    /**
     * Reports false when the player holds another wrapper's source, whatever that source's state.
     */
    public boolean isPlaying() {
        if (isSameSource()) {
            Log.i("Plugin_VideoPlayer", " is playing invoked");
            return player.isPlaying();
        }
        return false;
    }

    /**
     * Compares the string forms of the player's current source URI and this wrapper's URI. Any
     * null along either chain counts as a mismatch. Two wrappers with the same URI both match the
     * shared player.
     */
    private boolean isSameSource() {
        if (player == null) {
            return false;
        }
        if (player.getDataSource() == null) {
            return false;
        }
        if (dataSource == null) {
            return false;
        }
        if (dataSource.getSourceUri() == null) {
            return false;
        }
        if (player.getDataSource().getSourceUri() == null) {
            return false;
        }
        return player.getDataSource().getSourceUri().toString()
                .equals(dataSource.getSourceUri().toString());
    }

    public void setMultiInstance(boolean multiInstance) {
        this.multiInstance = multiInstance;
    }

    /**
     * Reads the position with no source check, so on a shared player it may belong to another
     * wrapper's video.
     */
    public long getPosition() {
        return player.getCurrentPosition();
    }


    /**
     * Detaches the stream handler, stops the player if it still holds this source, and releases
     * the texture and surface, either at once or after a delay.
     */
    public void dispose() {
        // Only an initialized multi-instance player has its display cleared here.
        if (initialized) {
            if (player != null && multiInstance) {
                player.setDisplay(null);
            }
        }
        Log.i("Plugin_VideoPlayer", " dispose: " + this);
        channel.setStreamHandler(null);
        // Like pause, this leaves alone a shared player that another instance has taken over.
        if (isSameSource()) {
            player.stop();
        }
        // A shared-player wrapper disposed within 600 ms of setup releases its texture and surface
        // 600 ms later on the main looper, unless the config flag player_b_delay_release_texture,
        // which defaults to true, is off. For example, a dispose 250 ms after setup schedules the
        // release; a dispose at 800 ms releases at once.
        boolean delayEnable = CloudConfig.getInstance().getBooleanConfig("player_b_delay_release_texture", true);
        long sinceSetup = SystemClock.elapsedRealtime() - startTime;
        if (sinceSetup < 600 && delayEnable && !multiInstance) {
            Log.i("Plugin_VideoPlayer", " delay release: " + sinceSetup + " player: " + this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                    Log.i("Plugin_VideoPlayer", " real release player: " + VideoPlayer.this);
                }
            }, 600);
        } else {
            releaseResources();
        }
        // Multi-instance players are released here, whether or not they reached initialized. The
        // shared player is left for the plugin's releaseAll.
        if (player != null && multiInstance) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private void releaseResources() {
        if (textureEntry != null) {
            textureEntry.release();
        }
        if (surface != null) {
            surface.release();
        }
    }

    private void setupPlayer(EventChannel eventChannel, MethodChannel.Result result) {
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        events.setSink(sink);
                    }

                    @Override
                    public void onCancel(Object o) {
                        events.setSink(null);
                    }
                });

        // The Surface wraps the texture's SurfaceTexture; releaseResources frees both.
        surface = new Surface(textureEntry.surfaceTexture());
        player.setSurface(surface);

        // Players from preload skip this branch; their initialized event comes from the first
        // frame.
        player.setOnPreparedListener(preparedListener = mp -> {
            Log.i("Plugin_VideoPlayer", " use first frame from prepared");
            if (!initialized && !fromPreload) {
                initialized = true;
                sendInitialized();
            }
        });
        // Each buffering update is turned into a bufferingUpdate event.
        player.setOnBufferingUpdateListener(bufferingListener = (mp, percent) -> sendBufferingUpdate(percent));
        player.setOnCompletionListener(completionListener = mp -> {
            if (events != null) {
                Map<String, Object> event = new HashMap<>();
                event.put("event", "completed");
                events.success(event);
            }
        });
        // Forwarded as a VideoError with both codes in the message; for example, what 1 and extra
        // -1004 give "Video player had Error1,-1004".
        player.setOnErrorListener(errorListener = (mp, what, extra) -> {
            Log.i("Plugin_VideoPlayer", " on error called : " + this);
            if (events != null) {
                events.error("VideoError", "Video player had Error" + what + "," + extra, null);
            } else {
                return false;
            }
            return true;
        });
        attachFirstFrameListener();

        startTime = SystemClock.elapsedRealtime();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The reply carries only the texture id and is sent before preparation finishes; all later
        // state reaches Dart over the event channel.
        Map<String, Object> reply = new HashMap<>();
        reply.put("textureId", textureEntry.id());
        result.success(reply);

        // A player from preload is not prepared here; its initialized event waits for the first
        // frame.
        if (!fromPreload) {
            player.prepareAsync();
        }
    }

    /**
     * Turns a buffered percentage into one range from 0 to that share of the duration, truncated
     * by integer division. For example, 40 percent of a duration of 120001 gives [[0, 48000]].
     */
    private void sendBufferingUpdate(int percent) {
        long position = percent * player.getDuration() / 100;
        Map<String, Object> event = new HashMap<>();
        event.put("event", "bufferingUpdate");
        List<Object> range = Arrays.asList(0, position);
        event.put("values", Collections.singletonList(range));
        events.success(event);
    }

    private void sendInitialized() {
        if (initialized) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "initialized");
            // A duration of zero or less is reported as 1, so Dart always gets a positive
            // duration. Width and height are read at the moment the event is sent.
            event.put("duration", player.getDuration() <= 0 ? 1 : player.getDuration());

            event.put("width", player.getVideoWidth());
            event.put("height", player.getVideoHeight());
            events.success(event);
        }
    }
}
