package caldavo.devcomponent.ga_android.utility;

import java.io.Serializable;

import caldavo.devcomponent.ga_android.application.GAObjectBase;

/**
 * xy座標クラス
 */
public class XYPoint extends GAObjectBase implements Serializable{

	/**
	 * デフォルトコンストラクタ。
	 *
	 */
	public XYPoint(){}

	/**
	 * コンストラクタ。
	 * 
	 * @param _x X座標
	 * @param _y Y座標
	 */
	public XYPoint(int _x, int _y){
		x = _x;
		y = _y;
	}

	/**
	 * 自身を表す文字列の取得
	 */
	@Override
	public String toString(){
		StringBuilder buff = getBuilder();

		// Non-negative values get an explicit plus sign, so (3, -2) gives "+3, -2" and (0, 0)
		// gives "+0, +0".
		if(x >= 0)buff.append("+");
		buff.append(x).append(", ");
		if(y >= 0)buff.append("+");
		buff.append(y);

		return buff.toString();
	}

	private static final long serialVersionUID = -5849443805131988777L;
	/** X座標 (Int型 整数). */
	public int x = 0;
	/** Y座標 (Int型 整数). */
	public int y = 0;
}
