/*
 * Common abstract parent for the circle, polygon and rectangle marks; it adds no fields or
 * behavior of its own.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

/**
 * ポリゴンの編集状態を含むマーククラスの基本クラス
 */
public abstract class GsdbPolygonBase extends GsdbMarkBase {

	private static final long serialVersionUID = 8446852772228595314L;

} // GsdbPolygonBase
