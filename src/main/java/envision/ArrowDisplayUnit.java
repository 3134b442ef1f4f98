/*
 * Draws a line between two Positionable objects and adds an arrowhead at the head end.
 * getDrawShape reads both centers on every call and starts from the parent's shape. Unless the two
 * centers are equal, it copies that shape into a Path2D and lets the static arrow method add two
 * barbs through the tip. setArrowPositionRatio can slide the tip toward the tail.
 */
package envision;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * 矢印を描画する{@link DisplayUnit}。
 */
public class ArrowDisplayUnit extends LineDisplayUnit {

  //========================================================================================
  // 定数
  //========================================================================================

  /** 矢の開き角度の初期値（5π/6）。 */
  public static final double DEFAULT_ARROW_RADIAN = 5 * Math.PI / 6;

  /** 矢の大きさの初期値。 */
  public static final int DEFAULT_ARROW_SIZE = 15;

  //========================================================================================
  // インスタンス変数
  //========================================================================================

  /** 矢の開き角度。 */
  private double arrowRadian;

  /** 矢の大きさ。 */
  private int arrowSize;

  /** 矢の位置を調整する比率。 */
  private float arrowPositionRatio = 0;

  //========================================================================================
  // コンストラクタ
  //========================================================================================

  /**
   * 矢印頭・尾位置指定のコンストラクタ。
   * <p>
   * 矢印の開き角度・角の大きさは共に初期値を利用する。矢印の画像位置（矢先が注目している位置）の調整は行わない。
   * </p>
   *
   * @param arrowHead 矢印頭位置となるPositionable。
   * @param arrowTail 矢印尾位置となるPositionable。
   */
  public ArrowDisplayUnit(Positionable arrowHead, Positionable arrowTail) {
    // Uses the class defaults for the opening angle (5π/6) and the barb length (15). The position
    // ratio stays 0, so the tip sits on the head point.
    this(arrowHead, arrowTail, DEFAULT_ARROW_RADIAN, DEFAULT_ARROW_SIZE);
  }

  /**
   * 矢印頭・尾位置指定の機能詳細指定のコンストラクタ。
   * <p>
   * 矢印の画像位置（矢先が注目している位置）の調整は行わない。
   * </p>
   *
   * @param arrowHead 矢印頭位置となるPositionable。
   * @param arrowTail 矢印尾位置となるPositionable。
   * @param arrowRadian 矢印の開き角度。
   * @param arrowSize 矢印の大きさ。
   */
  public ArrowDisplayUnit(Positionable arrowHead, Positionable arrowTail, double arrowRadian, int arrowSize) {
    // The head becomes the parent's first point and the tail its second, and getArrowHead and
    // getArrowTail read them back from there.
    super(arrowHead, arrowTail);
    this.arrowRadian = arrowRadian;
    this.arrowSize = arrowSize;
  }

  //========================================================================================
  // インスタンスメソッド
  //========================================================================================

  //----------------------------------------------------------------------------------------
  // ArrowDisplayUnitインターフェイス
  //----------------------------------------------------------------------------------------

  /**
   * 矢印の位置を調整する比率を指定する。
   *
   * <p>
   * 矢印頭Positionableの位置を$0.0$、矢印尾Positionableの位置を$1.0$とした比率で指定。矢の位置に当たる画像位置をずらす際に利用する。
   * </p>
   * @param positionRatio 矢印位置調整比率。$0$以上$1.0$以下で指定。
   * @see Positionable#getCenter()
   */
  public void setArrowPositionRatio(float positionRatio) {
    // Only values from 0 through 1 inclusive are accepted. 0 keeps the tip on the head and 1 moves
    // it onto the tail. An out-of-range value throws and leaves the previous ratio in place.
    if (positionRatio < 0 || 1 < positionRatio) {
      throw new IllegalArgumentException();
    }
    this.arrowPositionRatio = positionRatio;
  }

  public Positionable getArrowHead() {
    return getPoint1();
  }

  public Positionable getArrowTail() {
    return getPoint2();
  }

  /**
   * The shape is rebuilt on every call from the current centers, so the arrow follows its
   * endpoints when they move.
   */
  @Override
  protected Shape getDrawShape() {
    Point arrowHeadPos = getArrowHead().getCenter();
    Point arrowTailPos = getArrowTail().getCenter();
    // Equal centers give a zero tail-to-head vector, which has no direction, so the parent's shape
    // is returned without barbs.
    if (arrowHeadPos.equals(arrowTailPos)) {
      return super.getDrawShape();
    }
    // 矢の描画
    Path2D path2d = new Path2D.Double(super.getDrawShape());
    // The parent shape is copied into a new path, and arrow starts its barbs with moveTo. The
    // barbs therefore form a separate subpath instead of being joined to the end of the line.
    arrow(path2d, arrowHeadPos, arrowTailPos, arrowRadian, arrowSize, arrowPositionRatio);
    return path2d;
  }

  //========================================================================================
  // クラスメソッド
  //========================================================================================

  /**
   * 矢印をPathに付加する。
   *
   * @param path 付加対象となるPath。
   * @param arrowHeadPos 矢印の頭の座標。
   * @param arrowTailPos 矢印の尾の座標。
   * @param arrowRadian 矢印の開き角度。
   * @param arrowSize 矢印の大きさ。
   * @param arrowPositionRatio 矢印の位置を調整する比率。矢印頭Positionableの位置を$0.0$、矢印尾Positionableの位置を$1.0$として計算する。
   */
  public static void arrow(Path2D path, Point2D arrowHeadPos, Point2D arrowTailPos, double arrowRadian, int arrowSize, double arrowPositionRatio) {
    // The tail-to-head vector gives the direction the arrow points. For example, head (100, 0) and
    // tail (0, 0) give (100, 0) and an angle of 0.
    Point2D.Double tailToHead = new Point2D.Double(arrowHeadPos.getX() - arrowTailPos.getX(), arrowHeadPos.getY() - arrowTailPos.getY());
    // The offset pulls the tip back along the shaft by the ratio times the shaft length. With
    // ratio 0.5 in that example the offset is (-50, 0), which puts the tip at (50, 0).
    double arrowAngle = Math.atan2(tailToHead.getY(), tailToHead.getX());
    // 矢の位置調整（位置調整比率による）
    Point2D.Double arrowPositionOffset = new Point2D.Double(- tailToHead.getX() * arrowPositionRatio, - tailToHead.getY() * arrowPositionRatio);
    // 矢の描画
    path.moveTo(
      arrowHeadPos.getX() + Math.cos(arrowAngle - arrowRadian) * arrowSize + arrowPositionOffset.getX(),
      arrowHeadPos.getY() + Math.sin(arrowAngle - arrowRadian) * arrowSize + arrowPositionOffset.getY()
    );
    // The path runs barb, tip, barb, and each barb is turned arrowRadian away from the pointing
    // direction. With angle 0, opening 5π/6 and size 15, the first barb ends near (87.0, -7.5),
    // the tip is at (100, 0) and the second barb ends near (87.0, 7.5), before the offset is
    // added.
    path.lineTo(
      arrowHeadPos.getX() + arrowPositionOffset.getX(),
      arrowHeadPos.getY() + arrowPositionOffset.getY());
    path.lineTo(
      arrowHeadPos.getX() + Math.cos(arrowAngle + arrowRadian) * arrowSize + arrowPositionOffset.getX(),
      arrowHeadPos.getY() + Math.sin(arrowAngle + arrowRadian) * arrowSize + arrowPositionOffset.getY()
    );
  }
}
