/*
 * Describes one axis of a cross-tabulation table and converts it to and from XML. The axis carries
 * the field it groups by, that field's data type, an optional title, and parallel lists of values
 * and their display aliases. The axis type chosen at construction picks the outer tag, Vertical or
 * Horizontal, and only a getter exposes it afterwards. serialize fills a tag template through a
 * placeholder, and deserialize rebuilds both lists from comma-separated text.
 */
package caldavo.devcomponent.ga_android.rendering;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * クロス集計表クラス
 */
public class CrossRankingTable extends GAObjectBase {

	/** 埋め込み文字列 */
	private static final String RANKING_BODY = "#RANKING_BODY";
	
	/** オブジェクトのシリアライズID */
	private static final long serialVersionUID = -1397012282121542357L;
	/** 指定フィールドのデータ型 */
	public GeoAccessEnum.FieldType fieldType = GeoAccessEnum.FieldType.String;
	/** 表種別 */
	private GeoAccessEnum.CrossRankingAxisType type = GeoAccessEnum.CrossRankingAxisType.Vertical;
	/** 表種別 */
	public GeoAccessEnum.CrossRankingAxisType getType() { return this.type; }

	/** 値一覧 */
	protected ArrayList<String> values = new ArrayList<String>();
	/** 値一覧 */
	public ArrayList<String> getValues() { return values; }
	
	/** 別名一覧 */
	protected ArrayList<String> alias = new ArrayList<String>();
	/** 別名一覧 */
	public ArrayList<String> getAlias() { return alias; }

	/** フィールド名 */
	private String fieldName = null;
	/** フィールド名 */
	public String getFieldName() {
		return this.fieldName;
	}
	/** フィールド名 */
	public void setFieldName(String fieldName) throws GAException {
		if(fieldName != null && 0 < fieldName.length()) {
			this.fieldName = fieldName;
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(
				element, new String[] { "fieldName" }, 1400701);
		}
	}

	public String title = null;

	/** クロス集計表クラス */
	public CrossRankingTable(GeoAccessEnum.CrossRankingAxisType type) {
		super();
		this.type = type;
	}

	/**
	 * クロス集計表クラス
	 * @param xmlString xml表現文字列
	 */
	public CrossRankingTable(String xmlString, GeoAccessEnum.CrossRankingAxisType type) throws GAException {
		this(type);
		deserialize(xmlString);
	}

	/**
	 * クロス集計表クラス
	 * @param xmlNode xml実体
	 */
	public CrossRankingTable(XmlNode xmlNode, GeoAccessEnum.CrossRankingAxisType type) throws GAException {
		this(type);
		deserialize(xmlNode);
	}

	/**
	 * オブジェクトデータをxml表現形式文字列に変換する
	 */
	public String serialize() {
		// ヘッダ部分の作成
		String rtnString = null;
		// Only the outer tag name differs between the two axis types; the field name and the
		// integer code of fieldType become attributes.
		switch (this.type) {
		case Vertical:
			rtnString = String.format("<Vertical field=\"%s\" type=\"%d\">%s</Vertical>", this.fieldName, fieldType.getIntValue(), RANKING_BODY);
			break;

		case Horizontal:
			rtnString = String.format("<Horizontal field=\"%s\" type=\"%d\">%s</Horizontal>", this.fieldName, fieldType.getIntValue(), RANKING_BODY);
			break;
		}

		StringBuilder builder = getBuilder();
		// Title, Value and Alias elements are each written only when non-empty. Lists are joined
		// with a comma and a space, e.g. values a and b give <Value>a, b</Value>.
		if(this.title != null && 0 < this.title.length()) {
			builder.append("<Title>")
				.append(title)
				.append("</Title>");
		}
		int count = values.size();
		if(0 < count) {
			builder.append("<Value>");
			for(int i = 0; i < count; i++) {
				builder.append(values.get(i));
				if(i < count - 1) builder.append(", ");
			}
			builder.append("</Value>");
		}
		count = alias.size();
		if(0 < count) {
			builder.append("<Alias>");
			for(int i = 0; i < count; i++) {
				builder.append(alias.get(i));
				if(i < count - 1) builder.append(", ");
			}
			builder.append("</Alias>");
		}

		// The placeholder is swapped for the body, e.g. a title t yields <Vertical field="f"
		// type="n"><Title>t</Title></Vertical>.
		rtnString = rtnString.replace(RANKING_BODY, builder.toString());

		return rtnString;
	}

	/**
	 * xmlNode情報からオブジェクトのフィールドへ設定する
	 */
	public void deserialize(XmlNode xmlNode) throws GAException {
		// Clearing first makes each call replace the lists rather than append to them; title and
		// fieldName keep their old values when the XML lacks them.
		values.clear();
		alias.clear();
		for(XmlAttribute att : xmlNode.getAttributes()) {
			String key = att.getKey().toUpperCase();
			if(key.equals("FIELD")) {
				setFieldName(att.value);
			} else if(key.equals("TYPE")) {
				// TYPE must be integer text, or Integer.parseInt throws NumberFormatException.
				this.fieldType = GeoAccessEnum.FieldType.convertTo(Integer.parseInt(att.value));
			}
		}
		
//		 childnode
		for(XmlNode child : xmlNode.getChildNodes()) {
			String name = child.getTagName().toUpperCase();
			if(name.equals("TITLE")) {
				this.title = child.innerText;
			} else if(name.equals("ALIAS")) {
				String[] alias = child.innerText.split(",");
				for(String name2 : alias) this.alias.add(name2);
			} else if(name.equals("VALUE")) {
				// Value text is trimmed before splitting on commas, so " 1, 2 " yields "1" and "
				// 2"; inner spaces remain.
				String[] value = child.innerText.trim().split(",");
				for(String name2 : value) this.values.add(name2);
			}
		}
	}
}
