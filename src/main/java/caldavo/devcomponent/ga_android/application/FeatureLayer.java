/*
 * Holds a map feature layer, meaning its geometry type, a list of renderers and an optional label
 * renderer, and converts it to and from XML. Deserializing reads the base layer fields, then the
 * geometry type, then walks each LAYERSTYLE child. Chart renderers are built from the whole node,
 * while single, unique-value and class-breaks renderers and label renderers are built from its
 * symbol and label children, chosen by the inherited symbol and label types. Serializing replaces
 * the #GEOMETRY_TYPE and #LAYER_STYLE tokens in the base text with a GeometryType element and a
 * LayerStyle element.
 */
package caldavo.devcomponent.ga_android.application;

import java.io.Serializable;
import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.label.LabelRendererBase;
import caldavo.devcomponent.ga_android.label.Label_ClassBreaks;
import caldavo.devcomponent.ga_android.label.Label_Single;
import caldavo.devcomponent.ga_android.label.Label_UniqueValue;
import caldavo.devcomponent.ga_android.rendering.RendererBase;
import caldavo.devcomponent.ga_android.rendering.Renderer_BarChart;
import caldavo.devcomponent.ga_android.rendering.Renderer_ClassBreaks;
import caldavo.devcomponent.ga_android.rendering.Renderer_CrossRanking;
import caldavo.devcomponent.ga_android.rendering.Renderer_PieChart;
import caldavo.devcomponent.ga_android.rendering.Renderer_Single;
import caldavo.devcomponent.ga_android.rendering.Renderer_UniqueValue;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class FeatureLayer extends LayerBase implements Serializable {
    private static final long serialVersionUID = -4128133477372746380L;
    /**
     * FeatureLayer ID
     */
    public int ID = 0;

    /**
     * 图层类型（点、线、面）
     */
    protected GeoAccessEnum.GeometryType geometryType = GeoAccessEnum.GeometryType.None;

    /**
     * 图层渲染器列表
     */
    protected ArrayList<RendererBase> renderers = new ArrayList<RendererBase>();

    /**
     * 文字标注渲染器
     */
    public LabelRendererBase labelRenderer = null;

    /**
     * 业务表名
     */
    public String tableName = null;

    /**
     * 业务表字段名
     */
    public String fieldName = null;
    double maxValue = 0;
    double minValue = 0;

    /**
     * 获取图层类型
     */
    public GeoAccessEnum.GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * 设置图层类型（仅在尚未设置时生效）
     *
     * @param value
     */
    public void setGeometryType(GeoAccessEnum.GeometryType value) {
        // Only the first change away from None takes effect: after setGeometryType(Point), a later
        // setGeometryType(Line) is ignored. deserialize bypasses this guard and assigns the field
        // directly.
        if (this.geometryType == GeoAccessEnum.GeometryType.None)
            this.geometryType = value;
    }

    /**
     * 获取图层渲染器
     */
    public ArrayList<RendererBase> getRenderers() {
        // Returns the live list, so a caller's changes alter what serialize writes, and
        // deserialize appends to the same list.
        return this.renderers;
    }

    /**
     * Construction
     */
    public FeatureLayer() {
        super();
    }

    /**
     * @param xml
     * @throws GAException
     */
    public FeatureLayer(String xml) throws GAException {
        this();
        // GAObjectBase parses the text into an XmlDocument and continues in deserialize(XmlNode).
        this.deserialize(xml);
    }

    /**
     * @param xmlNode
     * @throws GAException
     */
    public FeatureLayer(XmlNode xmlNode) throws GAException {
        this();
        this.deserialize(xmlNode);
    }

    /**
     * 序列化FeatureLayer
     */
    @Override
    public String serialize() throws InterruptedException {
        // The base text must contain the #GEOMETRY_TYPE and #LAYER_STYLE tokens for the
        // replacements below to insert anything.
        String result = super.serialize();

        StringBuilder builder = this.getBuilder();
        builder.append("<LayerStyle symboltype=\"");
        // symbolType and labelType are inherited fields and are written as their integer enum
        // values.
        builder.append(this.symbolType.getIntValue());
        builder.append("\" labeltype=\"");
        builder.append(this.labelType.getIntValue());
        builder.append("\">");
        // Only the first renderer is written, even when deserialize added several, for example
        // from two LAYERSTYLE nodes.
        if (this.renderers != null && this.renderers.size() > 0)
            builder.append(this.renderers.get(0).serialize());
        if (this.labelRenderer != null)
            builder.append(this.labelRenderer.serialize());
        builder.append("</LayerStyle>");
        // String.replace substitutes every occurrence of the token. If the base text has no such
        // token, nothing is inserted for it.
        result = result.replace("#GEOMETRY_TYPE", String.format("<GeometryType>%s</GeometryType>", this.geometryType.toString()));
        result = result.replace("#LAYER_STYLE", builder.toString());

        return result;
    }

    @Override
    public void deserialize(XmlNode xmlNode) throws GAException {
        // Runs first because the switches below read the inherited symbolType and labelType as
        // they stand after the base fields are read.
        super.deserialize(xmlNode);
        XmlNode[] nodes;
        XmlNode[] subNodes;
        // Read before the LAYERSTYLE walk because every renderer constructor below receives the
        // geometry type. With no GEOMETRYTYPE element, the current value is kept.
        nodes = xmlNode.getElementsByTagName("GEOMETRYTYPE");
        if (nodes.length != 0)
            this.geometryType = GeoAccessEnum.GeometryType.convertTo(nodes[0].innerText);
        nodes = xmlNode.getChildNodes();
        for (XmlNode node : nodes) {
            // Tag names are compared upper-cased, so LayerStyle and layerstyle both match. Every
            // matching child is handled, and renderers are appended without clearing the list.
            if (node.getTagName().toUpperCase().equals("LAYERSTYLE")) {
                RendererBase renderer = null;
                LabelRendererBase labelRenderer = null;
                // Chart symbol types build one renderer from the whole LAYERSTYLE node. For them
                // the SYMBOLS switch below falls to default and adds nothing.
                if (this.symbolType == GeoAccessEnum.SymbolType.CrossRanking || this.symbolType == GeoAccessEnum.SymbolType.BarChart
                        || this.symbolType == GeoAccessEnum.SymbolType.PieChart) {
                    switch (this.symbolType) {
                        case CrossRanking:
                            renderer = new Renderer_CrossRanking(node, this.geometryType);
                            break;
                        case BarChart:
                            renderer = new Renderer_BarChart(node, this.geometryType);
                            break;
                        case PieChart:
                            renderer = new Renderer_PieChart(node, this.geometryType);
                            break;
                        default:
                            renderer = null;
                            break;
                    }
                    if (renderer != null)
                        this.renderers.add(renderer);
                }
                subNodes = node.getChildNodes();
                for (XmlNode subNode : subNodes) {
                    if (subNode.getTagName().toUpperCase().equals("SYMBOLS") ||
                            subNode.getTagName().toUpperCase().equals("SYMBOLCLASSES")) {
                        // Single, UniqueValue and ClassBreaks add one renderer per SYMBOLS or
                        // SYMBOLCLASSES child, so two such children give two list entries.
                        switch (this.symbolType) {
                            case Single:
                                renderer = new Renderer_Single(subNode, this.geometryType);
                                break;
                            case UniqueValue:
                                renderer = new Renderer_UniqueValue(subNode, this.geometryType);
                                break;
                            case ClassBreaks:
                                renderer = new Renderer_ClassBreaks(subNode, this.geometryType);
                                break;
                            default:
                                renderer = null;
                                break;
                        }
                        if (renderer != null)
                            this.renderers.add(renderer);
                    } else if (subNode.getTagName().toUpperCase().equals("LABELS") ||
                            subNode.getTagName().toUpperCase().equals("LABELCLASSES")) {
                        // Label renderers take the symbol type rather than the geometry type. A
                        // later LABELS child replaces an earlier one, and an unmatched label type
                        // leaves the previous labelRenderer in place.
                        switch (this.labelType) {
                            case Single:
                                labelRenderer = new Label_Single(subNode, this.symbolType);
                                break;
                            case UniqueValue:
                                labelRenderer = new Label_UniqueValue(subNode, this.symbolType);
                                break;
                            case ClassBreaks:
                                labelRenderer = new Label_ClassBreaks(subNode, this.symbolType);
                                break;
                            default:
                                labelRenderer = null;
                                break;
                        }
                        if (labelRenderer != null)
                            this.labelRenderer = labelRenderer;
                    }
                }
            }
        }
    }
}
