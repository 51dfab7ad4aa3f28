// Stand-in for the Flutter embedding's FlutterRenderer: only its texture registry, plus a lookup by id for tests.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/** Tests: engine.getRenderer().getSurfaceTextureEntry(id) finds a live entry (null once released). */
public class FlutterRenderer implements TextureRegistry {
    private final Map<Long, SurfaceTextureEntry> entries = new HashMap<>();
    private long nextId;

    @Override
    public synchronized SurfaceTextureEntry createSurfaceTexture() {
        // This stub only keeps the texture in this map. Unlike the Flutter renderer, nothing
        // registers it with a native engine, so frames drawn to it reach no screen.
        Entry entry = new Entry(nextId++, new SurfaceTexture(false));
        entries.put(entry.id, entry);
        return entry;
    }

    public synchronized SurfaceTextureEntry getSurfaceTextureEntry(long id) {
        return entries.get(id);
    }

    private synchronized void forget(long id) {
        entries.remove(id);
    }

    private final class Entry implements SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture;
        private boolean released;

        Entry(long id, SurfaceTexture texture) {
            this.id = id;
            this.texture = texture;
        }

        @Override
        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void release() {
            if (released) {
                return;
            }
            released = true;
            texture.release();
            forget(id);
        }
    }
}
