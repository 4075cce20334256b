package caldavo.devcomponent.ga_android.rendering;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * UniqueValue 分類によるフィーチャのレンダリングをサポートする固有値レンダラ。
 */
public class Renderer_UniqueValue extends Renderer_BreaksBase {
    private static final long serialVersionUID = -5606635646974345885L;
    /*********************
     * publicコンストラクタ
     ********************/
    public Renderer_UniqueValue(GeoAccessEnum.GeometryType type) {
        super(type);
        symbolType = GeoAccessEnum.SymbolType.UniqueValue;
    }

    /**
     * コンストラクタ。
     *
     * @param xmlString Renderer のXML文字列。
     * @param type      ジオメトリタイプ。
     * @throws GAException 有効なXMLを渡さなかった場合。
     */
    public Renderer_UniqueValue(String xmlString, GeoAccessEnum.GeometryType type)
            throws GAException {
        // Parsing goes entirely to Renderer_BreaksBase. This class only sets the unique-value
        // symbol type.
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
    public Renderer_UniqueValue(XmlNode node, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(node);
    }

}
