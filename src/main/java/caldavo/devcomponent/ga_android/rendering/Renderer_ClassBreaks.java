package caldavo.devcomponent.ga_android.rendering;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * Class-breaks renderer. Parsing and serializing come entirely from Renderer_BreaksBase.
 */
public class Renderer_ClassBreaks extends Renderer_BreaksBase {
    private static final long serialVersionUID = 699324106054075426L;
    /*********************
     * publicコンストラクタ
     ********************/
    public Renderer_ClassBreaks(GeoAccessEnum.GeometryType type) {
        super(type);
        // The XML constructors chain through this one, so symbolType is already set when
        // deserialize runs.
        symbolType = GeoAccessEnum.SymbolType.ClassBreaks;
    }

    /**
	 * コンストラクタ。
	 * 
	 * @param xmlString Renderer のXML文字列。
	 * @param type ジオメトリタイプ。
	 * @throws GAException 有効なXMLを渡さなかった場合。
	 * */
    public Renderer_ClassBreaks(String xmlString, GeoAccessEnum.GeometryType type)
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
    public Renderer_ClassBreaks(XmlNode node, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(node);
    }
}
