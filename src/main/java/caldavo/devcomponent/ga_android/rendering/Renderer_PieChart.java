/*
 * Pie chart renderer that adds a side type, an optional field name, minimum and maximum value and
 * size pairs, and a position to the chart base. serialize writes a CircleChart section and then
 * appends the base Elements XML. deserialize reads the CIRCLECHART child of the root, then calls
 * the base deserializer on the same root to load ELEMENTS. The type constructor leaves type null,
 * so type must be assigned or parsed before serialize runs.
 */
package caldavo.devcomponent.ga_android.rendering;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class Renderer_PieChart extends Renderer_ChartBase {
    /***************************
     * メンバの宣言
     ****************************/
    public GeoAccessEnum.SideType type;
    /**
     * A null or empty field is left out of the serialized XML entirely.
     */
    public String field = null;

    private static final long serialVersionUID = 4451956820367928136L;

    /*********************
     * publicコンストラクタ
     ********************/
    public Renderer_PieChart(GeoAccessEnum.GeometryType type) {
        super(type);
        // Set before any deserialize call, so the ChartElements built by the base deserializer
        // receive PieChart as their symbol type.
        symbolType = GeoAccessEnum.SymbolType.PieChart;
    }

    /**
     * コンストラクタ。
     *
     * @param xmlString Renderer のXML文字列。
     * @param type      ジオメトリタイプ。
     * @throws GAException 有効なXMLを渡さなかった場合。
     */
    public Renderer_PieChart(String xmlString, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(xmlString);
    }

    /**
     * コンストラクタ。
     *
     * @param node XmlNode。
     * @param type ジオメトリタイプ。
     * @throws GAException 有効なXMLを渡さなかった場合。
     */
    public Renderer_PieChart(XmlNode node, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(node);
    }

    @Override
    public String serialize() throws InterruptedException {
        // The base Elements XML is computed first and placed after the closing CircleChart tag.
        String xml = super.serialize();
        StringBuilder sb = getBuilder();
        sb.append("<CircleChart type=\"");
        // toString is called directly here, so a null type, as after the type-only constructor,
        // throws NullPointerException.
        sb.append(this.type.toString());
        sb.append("\">");
        if (this.field != null && this.field.length() > 0) {
            sb.append("<Field>");
            // The field text is escaped because it is free text; the min and max values below are
            // ints and are appended as they are.
            sb.append(XmlNode.escapeXml(this.field));
            sb.append("</Field>");
        }
        sb.append("<Min>");
        sb.append("<Value>");
        sb.append(this.chartMinValue);
        sb.append("</Value>");
        sb.append("<Size>");
        sb.append(this.chartMinSize);
        sb.append("</Size>");
        sb.append("</Min>");
        sb.append("<Max>");
        sb.append("<Value>");
        sb.append(this.chartMaxValue);
        sb.append("</Value>");
        sb.append("<Size>");
        sb.append(this.chartMaxSize);
        sb.append("</Size>");
        sb.append("</Max>");
        // Written only when the position is not the default; deserialize leaves CenterCenter when
        // no Position element exists, so the value survives a round trip.
        if (this.position != GeoAccessEnum.ChartPosition.CenterCenter) {
            sb.append("<Position>");
            sb.append(this.position.toString());
            sb.append("</Position>");
        }
        // セクションを閉じる
        sb.append("</CircleChart>");
        sb.append(xml);
        return sb.toString();
    }


    /**
     * XMLに基づきオブジェクトを復元する。
     * */
    @Override
    public void deserialize(XmlNode rootNode) throws GAException {
        for (XmlNode node : rootNode.getChildNodes()) {
            // CircleChart
            if (node.getTagName().toUpperCase().equals("CIRCLECHART")) {
                // The TYPE attribute is matched case-insensitively; when it is absent, type keeps
                // its previous value.
                for (XmlAttribute attr : node.getAttributes()) {
                    if (attr.getKey().toUpperCase().equals("TYPE")) {
                        this.type = GeoAccessEnum.SideType.convertTo(attr.value);
                    }
                }
                // Field Min Maxを解析する
                for (XmlNode childnode : node.getChildNodes()) {
                    String tagName = childnode.getTagName().toUpperCase();
                    if (tagName.equals("FIELD")) {
                        // Field
                        this.field = childnode.innerText;
                    } else if (tagName.equals("MIN") || tagName.equals("MAX")) {
                        // Min/Max の Value Sizeを解析する
                        for (XmlNode minnode : childnode.getChildNodes()) {
                            String tagName2 = minnode.getTagName()
                                    .toUpperCase();
                            // Integer.parseInt runs on every child of MIN or MAX before its tag is
                            // checked, so any child whose text is not an integer throws
                            // NumberFormatException, even one with an unknown tag.
                            int value = Integer.parseInt(minnode.innerText);
                            if (tagName2.equals("VALUE")) {
                                // For example, <Min><Value>10</Value><Size>5</Size></Min> sets
                                // chartMinValue to 10 and chartMinSize to 5.
                                if (tagName.equals("MIN")) {
                                    this.chartMinValue = value;
                                } else if (tagName.equals("MAX")) {
                                    this.chartMaxValue = value;
                                }
                            } else if (tagName2.equals("SIZE")) {
                                if (tagName.equals("MIN")) {
                                    this.chartMinSize = value;
                                } else if (tagName.equals("MAX")) {
                                    this.chartMaxSize = value;
                                }
                            }
                        }
                    } else if (tagName.equals("POSITION")) {
                        // Position
                        this.position = GeoAccessEnum.ChartPosition
                                .convertTo(childnode.innerText);
                    }
                }
            }
        }
        // Runs after the CIRCLECHART loop and over the same root, so the base class can find the
        // ELEMENTS child.
        super.deserialize(rootNode);
    }
}
