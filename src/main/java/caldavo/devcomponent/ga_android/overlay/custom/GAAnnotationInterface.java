package caldavo.devcomponent.ga_android.overlay.custom;

import android.graphics.Point;

import caldavo.devcomponent.ga_android.utility.DPoint;

/// <summary>
/// GAアノテーションインターフェースクラスです。
/// </summary>
/// <remarks>
/// This is interface class for GAAnnotation.
/// </remarks>
public interface GAAnnotationInterface
{

	/// <summary>
	/// 座標情報
	/// </summary>
	/// <remarks>
	/// Position data.
	/// </remarks>
	public DPoint getPoint();
	
	/// <summary>
	/// 座標情報
	/// </summary>
	/// <remarks>
	/// Position data.
	/// </remarks>
	//[in]地理座標:
	//[in]point:Geographic coordinates
	public void setPoint(DPoint point);
	
	/// <summary>
	/// オフセットを設定
	/// </summary>
	public void setOffset(Point p);
	
	// オフセットを返す
	public Point getOffset();
	
	
}
