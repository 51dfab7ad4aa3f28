/*
 * Carries an image's id, requested width and height, fit mode and file path, all set by the
 * constructor, plus a bitmap that can be attached later through setBitmap.
 */
package brirozo.model;

import android.graphics.Bitmap;

public class ImageInfo {
  private String id;
  /**
   * The -1 initializers never survive, because the only constructor assigns width and height.
   */
  private int width = -1;
  private int height = -1;
  private String fit;
  private Bitmap bitmap;
  String path;

  public ImageInfo(
      String id, int width, int height, String fit, String path) {
    this.id = id;
    this.width = width;
    this.height = height;
    this.fit = fit;
    this.path = path;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public String getId() {
    return id;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public String getFit() {
    return fit;
  }

  public String getPath() {
    return path;
  }
}
