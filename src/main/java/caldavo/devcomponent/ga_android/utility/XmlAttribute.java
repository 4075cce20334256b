package caldavo.devcomponent.ga_android.utility;

/**
 * <H2>XML属性クラス</H2>
 */
public class XmlAttribute {

	/** 属性名 */
	private String key = null;
	/** 属性値 */
	public String value = null;

	/**
	 * コンストラクタ
	 * @param key		属性名
	 * @param value		属性値
	 */
	public XmlAttribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * 属性名を取得
	 * @return 属性名
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 属性値を取得
	 * @return 属性値
	 */
	public String getValue() {
		return value;
	}
}
