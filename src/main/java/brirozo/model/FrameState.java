package brirozo.model;

import com.jalnelix.flutter.vd_texture.BaseTexture;

/**
 * Holds one frame's position and its texture. The no-arg constructor leaves index and count at 0
 * and the texture null until the setters run.
 */
public class FrameState {

    /**
     * 当前帧索引
     */
    private int frameIndex;

    /**
     * 总帧数
     */
    private int frameCount;

    /**
     * 当前帧的texture
     */
    private BaseTexture texture;


    public FrameState() {
    }

    public FrameState(int frameIndex, int frameCount) {
        this.frameIndex = frameIndex;
        this.frameCount = frameCount;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public BaseTexture getTexture() {
        return texture;
    }

    public void setTexture(BaseTexture texture) {
        this.texture = texture;
    }
}
