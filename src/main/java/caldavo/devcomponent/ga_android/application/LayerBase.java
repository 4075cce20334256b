package caldavo.devcomponent.ga_android.application;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * <ja>
 * レイヤを扱うため抽象クラスです。
 *
 * </ja>
 * <en>
 * This is an abstract class to deal with layers.
 * </en>
 */
public abstract class LayerBase extends GAObjectBase {

	private static final long serialVersionUID = -6636317874847101313L;

	protected static final String GA_CONNECTION = "ga_connection";
	protected static final String GA_DATASOURCE = "ga_datasource";

	/**
	 * serialize appends these tokens verbatim, between Sql and MinScale and before </Layer>,
	 * rather than as elements.
	 */
	protected static final String GEOMETRY_TYPE = "#GEOMETRY_TYPE";
	protected static final String LAYER_STYLE = "#LAYER_STYLE";

	public int no = 0;
	public String name = "No Name";
	public boolean visible = false;

	public String dataSourceName = null;
	public String sql = null;
	public boolean useCache = false;
	public int minScale = 0;
	public int maxScale = 0;
	public GeoAccessEnum.SymbolType symbolType = GeoAccessEnum.SymbolType.Single;
	public GeoAccessEnum.LabelType labelType = GeoAccessEnum.LabelType.Single;

	/**
	 * <ja>LayerBaseのコンストラクタです。</ja>
	 * <en>This is a constructor of LayerBase.</en>
	 */
	public LayerBase(){
		super();
	}
	/**
	 * <ja>
	 * LayerBaseのコンストラクタです。
	 * 引数xmlにLayerBaseを構築するために必要となるXMLを指定します。
	 * @param xml LayerBaseを構築するために必要となるXML
	 * </ja>
	 * <en>
	 * This is a constructor of LayerBase.
	 * An argument xml specifies XML what is needed to build LayerBase.
	 * @param xml XML what is needed to build LayerBase
	 * </en>
	 */
	public LayerBase(String xml) throws GAException{
		this();
		this.deserialize(xml);
	}
	public LayerBase(XmlNode xml) throws GAException{
		this();
		this.deserialize(xml);
	}

	/**
	 * Markup characters in text fields are escaped, and a null dataSourceName or sql is written as
	 * "null". symbolType and labelType are not written here.
	 */
	public String serialize() throws InterruptedException {
		super.serialize();
		return this.getBuilder()
				.append("<Layer no=\"")
				.append(this.no)
				.append("\" visible=\"")
				.append(this.visible)
				.append("\">")
				.append("<Name>")
				.append(XmlNode.escapeXml(this.name))
				.append("</Name>")
				.append("<DataSourceName>")
				.append(XmlNode.escapeXml(this.dataSourceName))
				.append("</DataSourceName>")
				.append("<Sql useCache=\"")
				.append(this.useCache)
				.append("\">")
				.append(XmlNode.escapeXml(this.sql))
				.append("</Sql>")
				.append(GEOMETRY_TYPE)
				.append("<MinScale>")
				.append(this.minScale)
				.append("</MinScale>")
				.append("<MaxScale>")
				.append(this.maxScale)
				.append("</MaxScale>")
				.append(LAYER_STYLE)
				.append("</Layer>")
				.toString();
	}

	/**
	 * Attribute and tag names are matched case-insensitively. Values absent from the XML keep
	 * their current values.
	 */
	public void deserialize(XmlNode top) throws GAException {
		String name;

		for (XmlAttribute attr : top.getAttributes()) {
			name = attr.getKey().toUpperCase();
			if(name.equals("NO")){
				this.no = Integer.parseInt(attr.value);
			}else if(name.equals("VISIBLE")){
				// parseBoolean yields true only for "true" in any letter case; every other value
				// gives false.
				this.visible = Boolean.parseBoolean(attr.value);
			}
		}

		for (XmlNode xnode : top.getChildNodes()) {
			name = xnode.getTagName().toUpperCase();
			if(name.equals("DATASOURCENAME")){
				this.dataSourceName = xnode.innerText;
			}else if (name.equals("NAME")) {
				this.name = xnode.innerText;
			}else if (name.equals("DD")) {
				// DD is skipped here
			}else if (name.equals("SQL")) {
				for (XmlAttribute attr : xnode.getAttributes()) {
					if(attr.getKey().toUpperCase().equals("USECACHE")){
						this.useCache = Boolean.parseBoolean(attr.value);
					}
				}
				this.sql = xnode.innerText;
			}else if (name.equals("MINSCALE")) {
				this.minScale = Integer.parseInt(xnode.innerText);
			}else if (name.equals("MAXSCALE")) {
				this.maxScale = Integer.parseInt(xnode.innerText);
			}else if (name.equals("LAYERSTYLE")) {
				// symbolType and labelType are read only from LayerStyle attributes, as integer
				// codes mapped by convertTo.
				for (XmlAttribute attr : xnode.getAttributes()) {
					String key = attr.getKey().toUpperCase();
					if(key.equals("SYMBOLTYPE")){
						this.symbolType = GeoAccessEnum.SymbolType.convertTo(Integer.parseInt(attr.value));
					}else if(key.equals("LABELTYPE")){
						this.labelType = GeoAccessEnum.LabelType.convertTo(Integer.parseInt(attr.value));
					}
				}
			}
		}
	}

}
