/*
 * Mutable holder for two flags handed to a VideoPlayer at construction: whether its media player
 * came from preload, and whether it has its own instance. Both start false.
 */
package brirozo.player;

class PlayerOptions {
    private boolean fromPreload = false;
    private boolean multiInstance = false;

    public boolean getFromPreload() {
        return fromPreload;
    }

    public void setFromPreload(boolean fromPreload) {
        this.fromPreload = fromPreload;
    }

    public boolean getMultiInstance() {
        return multiInstance;
    }

    public void setMultiInstance(boolean multiInstance) {
        this.multiInstance = multiInstance;
    }
}
