/*
 * Displays a BufferedImage at its own pixel size, placed at the parent's top-left point, and
 * answers hit tests pixel by pixel. The size is read from the image on every call, so the drawn
 * area, highlight frame, hit area and shape all follow the image's dimensions. Fully transparent
 * pixels inside that rectangle are not hits.
 */
package envision;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

/**
 * ビットマップイメージを描画する{@link DisplayUnit}。
 */
public class BitmapDisplayUnit extends RectangularDisplayUnit {

  //========================================================================================
  // インスタンス変数
  //========================================================================================

  /** ビットマップイメージ。 */
  private BufferedImage image;

  //========================================================================================
  // コンストラクタ
  //========================================================================================

  /**
   * ビットマップイメージ指定のコンストラクタ。
   *
   * @param image 表示するビットマップイメージ。
   * @param centerPos 中心位置座標。
   */
  public BitmapDisplayUnit(BufferedImage image, Point centerPos) {
    // The center point goes to the parent, and drawing and hit tests then use the parent's
    // getTopLeft.
    super(centerPos);
    this.image = image;
  }

  //========================================================================================
  // インスタンスメソッド
  //========================================================================================

  //----------------------------------------------------------------------------------------
  // RectangularDisplayUnitの抽象メソッドの実装
  //----------------------------------------------------------------------------------------

  @Override
  protected void drawContent(RenderingContext rendCtx) {
    Graphics2D graphics = rendCtx.graphics;
    Point topLeftPointPos = getTopLeft();
    // The image is drawn unscaled, with its top-left corner at the top-left point.
    graphics.drawImage(image, topLeftPointPos.x, topLeftPointPos.y, null);
    if (rendCtx.isHighlighted) {
      Dimension size = getSize();
      graphics.setColor(RenderingContext.highlightColor);
      // The highlight frame traces the image bounds in the context's highlight color. The Graphics
      // color stays set to that color afterwards.
      graphics.drawRect(topLeftPointPos.x, topLeftPointPos.y, size.width, size.height);
    }
  }

  //----------------------------------------------------------------------------------------
  // DisplayUnitの抽象メソッドの実装
  //----------------------------------------------------------------------------------------

  @Override
  public boolean contains(int x, int y) {
    Point topLeftPointPos = getTopLeft();
    // Coordinates are made relative to the image's top-left so they can index pixels directly. For
    // example, top-left (10, 20) and a click at (15, 22) give pixel (5, 2).
    int vx = x - topLeftPointPos.x;
    int vy = y - topLeftPointPos.y;
    Dimension size = getSize();
    // The upper bounds are exclusive because pixel indices run from 0 to width-1 and height-1.
    // This check also keeps getRGB from being called outside the image.
    if (vx < 0 || vy < 0 || vx >= size.width || vy >= size.height) {
      return false;
    }
    // getRGB returns default sRGB ARGB, so the alpha is its top byte whatever the image type;
    // fully transparent pixels do not count as hits, which lets clicks pass through to whatever
    // lies under them.
    int pixel = image.getRGB(vx, vy);
    if ((pixel >>> 24) == 0) {
      return false;
    }
    return true;
  }

  //----------------------------------------------------------------------------------------
  // RectangularDisplayUnitの抽象メソッドの実装
  //----------------------------------------------------------------------------------------

  @Override
  public Dimension getSize() {
    // The size is read from the image on each call instead of being stored, so it always matches
    // the current image.
    return new Dimension(image.getWidth(), image.getHeight());
  }

  @Override
  public RectangularShape getShape() {
    // This is the same rectangle the hit test checks, but without the per-pixel alpha test.
    return new Rectangle(getTopLeft(), getSize());
  }

}
