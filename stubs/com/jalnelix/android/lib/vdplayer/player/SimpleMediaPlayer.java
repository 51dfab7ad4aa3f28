// Stand-in for the maker's video player library (vdplayer): a player without a decoder. It reads the
// MP4 header (duration from mvhd, size from tkhd) of a file, asset, content or http source on a worker
// thread, reports prepared/buffering/error on the main looper, and keeps a playback clock
// (SystemClock.uptimeMillis) that advances while started and completes at the end. It counts the players
// not yet released, whose decoders a real player would hold.
package com.jalnelix.android.lib.vdplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleMediaPlayer implements IMediaPlayer {
    protected final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private VDMediaDataSource dataSource;
    private int generation;
    protected boolean prepared;
    private boolean preparing;
    private boolean playing;
    private boolean startWhenPrepared;
    private boolean looping;
    private long duration;
    private int width;
    private int height;
    private long position;
    private long clockBase;
    protected Surface surface;
    private float volume = 1f;
    private int streamType;
    private OnPreparedListener preparedListener;
    private OnBufferingUpdateListener bufferingListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private final Runnable completion = this::complete;
    private static int held;
    private boolean released;

    public SimpleMediaPlayer() {
        held++;
    }

    /** Players made and not yet released: the decoders a real player library would hold. */
    public static int held() {
        return held;
    }

    @Override
    public void setDataSource(Context context, VDMediaDataSource dataSource) throws IOException {
        this.context = context.getApplicationContext();
        boolean same = this.dataSource != null && dataSource != null
                && String.valueOf(this.dataSource.getSourceUri()).equals(String.valueOf(dataSource.getSourceUri()));
        this.dataSource = dataSource;
        if (!same) {
            reset();
        }
    }

    @Override
    public VDMediaDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setSurface(Surface surface) {
        // The surface is only stored, where subclasses can read it. This stub draws no frames to
        // it, unlike a decoding player, which renders video onto the surface it is given.
        this.surface = surface;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        this.surface = holder == null ? null : holder.getSurface();
    }

    @Override
    public void prepareAsync() {
        if (dataSource == null || prepared || preparing) {
            return;
        }
        preparing = true;
        final int gen = ++generation;
        final VDMediaDataSource source = dataSource;
        // Preparing here only reads the MP4 header of the source and then of each backup in turn,
        // on a new thread; this stub sets up no decoder.
        new Thread(() -> {
            long[] header = null;
            for (VDMediaDataSource s = source; s != null && header == null; s = s.getBackupSource()) {
                try {
                    header = readHeader(s.getSourceUri());
                } catch (IOException e) {
                    header = null;
                }
            }
            final long[] result = header;
            main.post(() -> onHeader(gen, result));
        }, "vdplayer-prepare").start();
    }

    private void onHeader(int gen, long[] header) {
        if (gen != generation) {
            return;
        }
        preparing = false;
        if (header == null) {
            if (errorListener != null) {
                errorListener.onError(this, 1, -1004);
            }
            return;
        }
        duration = header[0];
        width = (int) header[1];
        height = (int) header[2];
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (bufferingListener != null) {
            bufferingListener.onBufferingUpdate(this, 100);
        }
        if (startWhenPrepared) {
            start();
        }
    }

    @Override
    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        if (playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        playing = true;
        clockBase = SystemClock.uptimeMillis() - position;
        main.postDelayed(completion, duration - position);
        onStarted();
    }

    /** Called each time playback starts. */
    protected void onStarted() {
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            main.removeCallbacks(completion);
        }
    }

    @Override
    public void stop() {
        pause();
        reset();
    }

    private void reset() {
        generation++;
        main.removeCallbacks(completion);
        prepared = false;
        preparing = false;
        playing = false;
        startWhenPrepared = false;
        position = 0;
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            held--;
        }
        stop();
        preparedListener = null;
        bufferingListener = null;
        completionListener = null;
        errorListener = null;
        surface = null;
    }

    private void complete() {
        playing = false;
        position = duration;
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
        if (looping) {
            position = 0;
            start();
        }
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setVolume(float left, float right) {
        // Only the louder channel is kept, and this stub plays no audio, so the volume has no
        // audible effect.
        this.volume = Math.max(left, right);
    }

    @Override
    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, duration));
        if (wasPlaying) {
            start();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        return playing ? Math.min(duration, SystemClock.uptimeMillis() - clockBase) : position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        // The stream type is stored but never read here, so it changes nothing in this stub.
        this.streamType = streamType;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    private InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        if ("asset".equals(scheme)) {
            return context.getAssets().open(uri.getPath().substring(1));
        }
        if ("content".equals(scheme)) {
            return context.getContentResolver().openInputStream(uri);
        }
        return new URL(uri.toString()).openStream();
    }

    /** Returns {durationMs, width, height} from the moov box, or throws when there is none. */
    private long[] readHeader(Uri uri) throws IOException {
        long[] header = {-1, 0, 0};
        try (DataInputStream in = new DataInputStream(open(uri))) {
            readBoxes(in, Long.MAX_VALUE, header);
        } catch (EOFException end) {
            // the boxes read so far count
        }
        if (header[0] < 0) {
            throw new IOException("no mvhd box in " + uri);
        }
        return header;
    }

    private void readBoxes(DataInputStream in, long limit, long[] header) throws IOException {
        while (limit > 8) {
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            } else if (size == 0) {
                size = limit;
            }
            long body = size - headerSize;
            limit -= size;
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, body, header);
            } else if (type.equals("mvhd")) {
                int version = in.readByte();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long units = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                header[0] = timescale == 0 ? 0 : units * 1000 / timescale;
                in.skipBytes((int) (body - (version == 1 ? 32 : 20)));
            } else if (type.equals("tkhd")) {
                int version = in.readByte();
                int skip = 3 + (version == 1 ? 32 : 20) + 52;
                in.skipBytes(skip);
                int w = in.readInt() >>> 16;
                int h = in.readInt() >>> 16;
                if (header[1] == 0 && w > 0) {
                    header[1] = w;
                    header[2] = h;
                }
                in.skipBytes((int) (body - 1 - skip - 8));
            } else {
                long left = body;
                while (left > 0) {
                    long n = in.skip(left);
                    if (n <= 0) {
                        throw new EOFException();
                    }
                    left -= n;
                }
            }
        }
    }
}
