/*
 * Abstract base for chart renderers. It holds the chart position, label visibility, minimum and
 * maximum size and value bounds, and a list of ChartElement objects. The XML constructors first
 * run the type constructor and then deserialize. serialize writes one Elements block with a
 * labelvisible attribute, followed by each element's own XML. deserialize rebuilds that flag and
 * the list from any ELEMENTS child of the root. Subclasses wrap this output and parsing with their
 * own chart-specific XML.
 */
package caldavo.devcomponent.ga_android.rendering;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public abstract class Renderer_ChartBase extends RendererBase {
    /***************************
     * メンバの宣言
     ****************************/
    public GeoAccessEnum.ChartPosition position = GeoAccessEnum.ChartPosition.CenterCenter;
    public boolean labelVisible;
    public int chartMinSize, chartMaxSize;
    public int chartMinValue, chartMaxValue;
    /**
     * deserialize only appends to this list and never clears it, so each call adds its ELEMENT
     * entries after those already present.
     */
    protected ArrayList<ChartElement> elements = new ArrayList<ChartElement>();

    private static final long serialVersionUID = 6018753375099151792L;

    /*********************
     * publicコンストラクタ
     ********************/
    public Renderer_ChartBase(GeoAccessEnum.GeometryType type) {
        super(type);
    }

    /**
     * コンストラクタ。
     *
     * @param xmlString Renderer のXML文字列。
     * @param type      ジオメトリタイプ。
     * @throws GAException 有効なXMLを渡さなかった場合。
     */
    public Renderer_ChartBase(String xmlString, GeoAccessEnum.GeometryType type)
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
    public Renderer_ChartBase(XmlNode node, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(node);
    }

    /**
     * Returns the field itself, so changes a caller makes to the list appear in the next
     * serialize.
     */
    public ArrayList<ChartElement> getElements() {
        return elements;
    }

    @Override
    public String serialize() throws InterruptedException {
        StringBuilder sb = getBuilder();
        sb.append("<Elements labelvisible=\"");
        // StringBuilder writes the boolean as true or false, which deserialize reads back with
        // Boolean.parseBoolean.
        sb.append(this.labelVisible);
        sb.append("\">");
        // Elements are written in list order; an empty list with the flag unset gives <Elements
        // labelvisible="false"></Elements>.
        for (ChartElement e : this.elements) {
            sb.append(e.serialize());
        }
        sb.append("</Elements>");
        return sb.toString();
    }

    /**
     * XMLに基づきオブジェクトを復元する。
     * */
    @Override
    public void deserialize(XmlNode rootNode) throws GAException {
        // Elements
        for (XmlNode node : rootNode.getChildNodes()) {
            // Elementsの中を解析する
            if (node.getTagName().toUpperCase().equals("ELEMENTS")) {
                // labelVisible=属性を解析する
                for (XmlAttribute attr : node.getAttributes()) {
                    // Tag and attribute names are matched case-insensitively; Boolean.parseBoolean
                    // gives false for any text other than "true" in any case.
                    if (attr.getKey().toUpperCase().equals("LABELVISIBLE")) {
                        // labelVisible=属性
                        this.labelVisible = Boolean.parseBoolean(attr.value);
                    }
                }
                // Element 要素を解析する
                for (XmlNode elementNode : node.getElementsByTagName("ELEMENT")) {
                    // Each element receives the renderer's symbolType, which subclass type
                    // constructors set before they deserialize.
                    elements.add(new ChartElement(elementNode, symbolType));
                }
            }
        }
    }
}
