package brirozo.model;

import com.jalnelix.flutter.vd_texture.BaseTexture;

/**
 * Holds a texture and the size of the image drawn on it. The no-arg constructor leaves width and
 * height at 0 and the texture null until the setters run.
 */
public class FrameState {

    /**
     * 图片宽度
     */
    private int width;

    /**
     * 图片高度
     */
    private int height;

    /**
     * 当前帧的texture
     */
    private BaseTexture texture;


    public FrameState() {
    }

    public FrameState(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public BaseTexture getTexture() {
        return texture;
    }

    public void setTexture(BaseTexture texture) {
        this.texture = texture;
    }
}
