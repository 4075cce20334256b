/*
 * Renderer on the breaks base that adds two CrossRankingTable axes, one vertical and one
 * horizontal. serialize writes a RankingTable block with both tables and then appends the base
 * class XML. deserialize scans the root's children. It passes each SYMBOLCLASSES node to the base
 * parser and rebuilds the tables from the VERTICAL and HORIZONTAL children of RANKINGTABLE. A
 * table whose element is absent keeps the empty instance created by the field initializer.
 */
package caldavo.devcomponent.ga_android.rendering;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class Renderer_CrossRanking extends Renderer_BreaksBase {
    private static final long serialVersionUID = -5410557641884471958L;
    /***************************
     * メンバの宣言
     ****************************/
    public CrossRankingTable verticalRanking = new CrossRankingTable(GeoAccessEnum.CrossRankingAxisType.Vertical),
            horizontalRanking = new CrossRankingTable(GeoAccessEnum.CrossRankingAxisType.Horizontal);

    /*********************
     * publicコンストラクタ
     ********************/
    public Renderer_CrossRanking(GeoAccessEnum.GeometryType type) {
        super(type);
        // Set immediately after super(type), so the XML constructors that chain here already have
        // this symbol type when they deserialize.
        symbolType = GeoAccessEnum.SymbolType.CrossRanking;
    }

    /**
     * コンストラクタ。
     *
     * @param xmlString Renderer のXML文字列。
     * @param type      ジオメトリタイプ。
     * @throws GAException 有効なXMLを渡さなかった場合。
     */
    public Renderer_CrossRanking(String xmlString, GeoAccessEnum.GeometryType type)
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
    public Renderer_CrossRanking(XmlNode node, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(node);
    }

    @Override
    public String serialize() {
        // The base XML is built first but appended after the ranking table, so the output reads
        // RankingTable and then the base content.
        String xml = super.serialize();
        StringBuilder sb = getBuilder();
        sb.append("<RankingTable>");
        sb.append(verticalRanking.serialize());
        sb.append(horizontalRanking.serialize());
        sb.append("</RankingTable>");
        sb.append(xml);
        return sb.toString();
    }

    /**
     * XMLに基づきオブジェクトを復元する。
     * */
    @Override
    public void deserialize(XmlNode rootNode) throws GAException {
        for (XmlNode node : rootNode.getChildNodes()) {
            // Upper-casing makes the tag match case-insensitive, so both "RankingTable" and
            // "RANKINGTABLE" are accepted.
            String tagName = node.getTagName().toUpperCase();
            // BreaksBase
            if (tagName.equals("SYMBOLCLASSES")) {
                // The SYMBOLCLASSES node itself, not the document root, becomes the root for the
                // base parser; this runs once for each such child found.
                super.deserialize(node);
            } else if (tagName.equals("RANKINGTABLE")) {
                //RankingTable要素を解析する
                for (XmlNode tableNode : node.getChildNodes()) {
                    String tagNameTable = tableNode.getTagName().toUpperCase();
                    if (tagNameTable.equals("VERTICAL")) {
                        // Replaces the default table with one parsed from this node; a later
                        // VERTICAL element overrides an earlier one.
                        this.verticalRanking = new CrossRankingTable(tableNode, GeoAccessEnum.CrossRankingAxisType.Vertical);
                    } else if (tagNameTable.equals("HORIZONTAL")) {
                        this.horizontalRanking = new CrossRankingTable(tableNode, GeoAccessEnum.CrossRankingAxisType.Horizontal);
                    }
                }
            }
        }
    }
}
