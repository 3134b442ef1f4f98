/*
 * Draws a text label at the center of a Positionable, with an optional offset, and adds a pale
 * halo behind the text at high rendering quality. draw builds the TextLayout and halo outline
 * lazily and caches them. setCaption clears the layout, and rebuilding the layout clears the halo,
 * so both follow the current text. Every public method except contains holds the instance lock,
 * and draw undoes the translation and scaling it applies.
 */
package envision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;

/**
 * {@link Positionable}の位置を指標にしてキャプションを描画する{@link DisplayUnit}。
 * <p>
 * 本クラスのメソッドはインスタンス単位で同期化されるが、{@link RenderingContext}の{@link Graphics2D}への描画に関するスレッドセーフ性は利用側で責任を持つ必要がある。
 * </p>
 */
public class Caption extends DisplayUnit {

  //========================================================================================
  // 定数
  //========================================================================================

  // プライベート定数

  /** 縁取り用ストローク。 */
  private static Stroke outlineStroke = new BasicStroke(5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

  /** テキスト描画色の初期値。 */
  private final static Color defaultColor = Color.BLACK;

  /** 縁取り描画色。 */
  private static final Color haloColor = EnvisionUtils.getAlphaedColor(Color.WHITE, 224);

  // パブリック定数

  public enum HorizontalAlignment {
    /** 「位置」の指し示す座標がキャプションの中央となる。 */
    CENTERING,

    /** 「位置」の指し示す座標がキャプションの左端となる。 */
    DO_NOT_CENTERING,
  }

  //========================================================================================
  // インスタンス変数
  //========================================================================================

  /** キャプション。 */
  private String caption;

  /** キャプションを配置する位置。 */
  private Positionable position;

  /** テキスト描画色。 */
  private Color color;

  /** Textレイアウトデータ。 */
  private TextLayout textLayout;

  /** 縁取り形状。 */
  private Shape outlineShape;

  /** キャプションの描画位置調整。 */
  private Point positionOffset;

  /** キャプションの水平方向位置。 */
  private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTERING;

  //========================================================================================
  // コンストラクタ
  //========================================================================================

  /**
   * キャプション非設定のコンストラクタ。
   *
   * @param position キャプションの配置位置。
   */
  public Caption(Positionable position) {
    // The caption stays null here, and draw does nothing until one is set.
    this.position = position;
    this.color = defaultColor;
  }

  /**
   * キャプション設定つきのコンストラクタ。
   *
   * @param position キャプションの配置位置。
   * @param caption 表示するキャプション。
   */
  public Caption(Positionable position, String caption) {
    this(position);
    // Goes through setCaption so the layout cache starts cleared.
    setCaption(caption);
  }

  //========================================================================================
  // インスタンスメソッド
  //========================================================================================

  //----------------------------------------------------------------------------------------
  // getter/setter
  //----------------------------------------------------------------------------------------

  /**
   * キャプション文字列を指定する。
   *
   * @param caption 指定キャプション。
   */
  public synchronized void setCaption(String caption) {
    this.caption = caption;
    // Clearing the cached layout makes the next draw rebuild it, and the halo outline with it, for
    // the new text. A null caption makes draw return at once.
    this.textLayout = null;
  }

  /**
   * キャプション文字列を取得する。
   *
   * @return キャプション文字列。
   */
  public synchronized String getCaption() {
    return caption;
  }

  /**
   * 色を設定する。
   * <p>
   * nullを指定した場合、初期値にリセットされる。
   * </p>
   *
   * @param color 指定色。
   */
  public synchronized void setColor(Color color) {
    // Null is replaced by the default instead of being stored, so draw always has a paint for the
    // text.
    this.color = color != null ? color : defaultColor;
  }

  /**
   * 現在の色を取得する。
   *
   * @return 現在の色。
   */
  public synchronized Color getColor() {
    return color;
  }

  /**
   * キャプションの水平方向位置を設定する。
   *
   * @param horizontalAlignment キャプションの水平方向位置。
   */
  public synchronized void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
    // Unlike setColor, null is stored as given. draw then behaves as for DO_NOT_CENTERING, because
    // only CENTERING shifts the text.
    this.horizontalAlignment = horizontalAlignment;
  }

  //----------------------------------------------------------------------------------------
  // DisplayUnitの抽象メソッドの実装
  //----------------------------------------------------------------------------------------

  @Override
  public synchronized void draw(RenderingContext rendCtx) {

    if (caption == null) {
      return;
    }

    // Graphics2Dの取得
    Graphics2D g = rendCtx.graphics;

    // TextLayoutの作成
    if (textLayout == null) {
      // The layout takes the font and render context of the Graphics2D at the first draw after the
      // text changed, and keeps them until setCaption clears it. Dropping outlineShape keeps the
      // halo from outliving the layout it was traced from.
      textLayout = new TextLayout(caption, g.getFont(), g.getFontRenderContext());
      outlineShape = null;
    }
    // The halo shape is built from the current layout on the first HIGH draw, whatever quality the
    // layout was made under.
    if (rendCtx.renderingQuality == RenderingContext.RenderingQuality.HIGH && outlineShape == null) {
      // The round-capped stroke, 5 units wide, widens the glyph outline by about 2.5 units on each
      // side, and filling the result forms the halo. It is built only at HIGH quality because only
      // that branch uses it.
      outlineShape = outlineStroke.createStrokedShape(textLayout.getOutline(null));
    }

    // 描画に際してのキャプションスケーリング
    float captionScale = rendCtx.isToScaleCaption ? 1.0f : rendCtx.scale;

    // 描画位置決定
    // 「位置」の指し示す座標がテキストの縦方向中央（CENTERING時は横方向も中央）に来るようにテキストの描画位置を決める。
    Point pos = position.getCenter();
    // These offsets are in the graphics' current units, but the text is drawn after scaling by
    // 1/captionScale. Its measured sizes are therefore divided by captionScale, and when
    // captionScale is 1 they are used as measured.
    int vx = pos.x;
    int vy = pos.y;
    if (horizontalAlignment == HorizontalAlignment.CENTERING) {
      // Shifts left by half the drawn width. Advance 80 with captionScale 2 draws 40 units wide,
      // so vx moves back 20.
      vx -= (int)(textLayout.getAdvance() / 2 / captionScale);
    }
    // The baseline goes half the ascent below the point, so the ascent is split evenly above and
    // below it. Descent is not counted.
    vy += (int)(textLayout.getAscent() / 2 / captionScale);

    // 描画位置調整のオフセットの利用
    if (positionOffset != null) {
      // The offset is added after the alignment and is not divided by captionScale, so it is in
      // the graphics' current units.
      vx += positionOffset.x;
      vy += positionOffset.y;
    }

    // テキスト描画のためのアフィン変換
    g.translate(vx, vy);
    // The text is drawn at (0, 0) in the translated, rescaled space, so one cached layout serves
    // any position.
    g.scale(1.0 / captionScale, 1.0 / captionScale);

    // At other qualities no halo is drawn, and drawString renders the caption directly without
    // painting the cached layout.
    if (rendCtx.renderingQuality == RenderingContext.RenderingQuality.HIGH) {
      // テキストの縁を描画
      g.setPaint(haloColor);
      // Filling the halo before the text keeps the text on top of it.
      g.fill(outlineShape);

      // テキスト自体を描画
      g.setPaint(color);
      textLayout.draw(g, 0, 0);
    } else {
      // テキスト描画
      g.setPaint(color);
      // (0, 0)で描画
      g.drawString(caption, 0, 0);
    }

    // The scale is undone before the translation, the reverse of the order they were applied. This
    // way the translate removes exactly vx and vy in the original units.
    g.scale(captionScale, captionScale);
    g.translate(-vx, -vy);
  }

  //----------------------------------------------------------------------------------------
  // Caption独自のメソッド
  //----------------------------------------------------------------------------------------

  /**
   * {@link TextLayout}を取得する。
   * 描画済みの場合は生成された{@link TextLayout}が返される。描画前の場合はnullが返される。
   *
   * @return {@link TextLayout}。描画前の場合はnull。
   */
  public synchronized TextLayout getTextLayout() {
    // Returns null before the first draw and after each setCaption, until the next draw rebuilds
    // it.
    return textLayout;
  }

  /**
   * 描画位置調整用のオフセットを設定する。
   * nullを指定した場合、描画位置の調整は行わない。
   *
   * @param positionOffset 位置調整用のオフセット。加算する。
   */
  public synchronized void setPositionOffset(Point positionOffset) {
    // The Point object itself is stored, so changing its fields later moves the caption on the
    // next draw.
    this.positionOffset = positionOffset;
  }

  /**
   * 描画位置調整用のオフセットを取得する。
   *
   * @return 描画位置調整用のオフセット。
   */
  public synchronized Point getPositionOffset() {
    return positionOffset;
  }

  @Override
  public boolean contains(int x, int y) {
    // Always false, so a caption never reports a hit at any point.
    return false;
  }

}
