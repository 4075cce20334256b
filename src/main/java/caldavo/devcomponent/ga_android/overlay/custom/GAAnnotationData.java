package caldavo.devcomponent.ga_android.overlay.custom;

import android.graphics.Point;

import caldavo.devcomponent.ga_android.utility.DPoint;

/// <summary>
/// GAアノテーションデータクラスです。
/// </summary>
/// <remarks>
/// One item of a GAAnnotationAdapter: its position, its screen offset and whether it is highlighted.
/// </remarks>
public class GAAnnotationData implements GAAnnotationInterface
{
	/** 強調表示 */
	public boolean highlighted = false;

	private DPoint point = null;

	private Point offset = null;

	public DPoint getPoint() {
		return point;
	}

	public void setPoint(DPoint point) {
		this.point = point;
	}

	public void setOffset(Point p) {
		this.offset = p;
	}

	public Point getOffset() {
		return offset;
	}
}
