package caldavo.devcomponent.ga_android.utility;

/**
 * 幅と高さ(ピクセルまたはメートル)を保持するクラスです。値は直接書き換えられます。
 */
public class Size {

	/** 幅 */
	public int width = 0;
	/** 高さ */
	public int height = 0;

	/**
	 * コンストラクタ
	 */
	public Size() {
		super();
	}

	/**
	 * コンストラクタ
	 * @param width		幅
	 * @param height	高さ
	 */
	public Size(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}
}
