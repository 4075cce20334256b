package caldavo.devcomponent.ga_android.rendering;

import android.database.Cursor;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.symbol.Symbols;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.SymbolCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 全フィーチャに同じレンダリングを与える、全フィーチャ共通レンダラ。
 */
public class Renderer_Single extends RendererBase {
    private static final long serialVersionUID = -6082956497613771949L;
    /**
     * シンボル
     */
    public Symbols symbols = null;

    /**
     * コンストラクタ。
     *
     * @param type ジオメトリタイプ。
     */
    public Renderer_Single(GeoAccessEnum.GeometryType type) {
        super(type);
        // The XML constructors chain through this one, so symbolType is already set when
        // deserialize runs.
        symbolType = GeoAccessEnum.SymbolType.Single;
    }

    /**
     * コンストラクタ。
     *
     * @param xmlString Renderer のXML文字列。
     * @param type      ジオメトリタイプ。
     * @throws GAException 有効なXMLを渡さなかった場合。
     */
    public Renderer_Single(String xmlString, GeoAccessEnum.GeometryType type)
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
    public Renderer_Single(XmlNode node, GeoAccessEnum.GeometryType type)
            throws GAException {
        this(type);
        deserialize(node);
    }

    /**
     * レンダリング処理を実行する。
     *
     * @param canvas        描写対象のCanvas。
     * @param map           表示対象のマップ。
     * @param queryResult   Cursor (フィーチャ セット)。
     * @param transCode     使用するトランスフォーム コード。
     * @param imagesForDraw 描画のためのイメージ。
     */
    @Override
    public void draw(Canvas canvas, BaseMap map, Cursor queryResult, String transCode,
                     ArrayList<SymbolCache> imagesForDraw) throws InterruptedException {
        // The base draw runs first. The symbols then draw onto the same canvas, and are skipped
        // while symbols is null.
        super.draw(canvas, map, queryResult, transCode, imagesForDraw);

        // 個別シンボルを実行する
        if (this.symbols != null) {
            this.symbols.draw(canvas, map, queryResult, transCode, imagesForDraw);
        }

    }

    @Override
    public String serialize() throws InterruptedException {
        String xml = super.serialize();
        // Whenever symbols exist, their XML stands for the whole renderer and the base XML is
        // dropped. The base output is returned only when symbols is null.
        return symbols != null ? symbols.serialize() : xml;
    }

    /**
     * XMLに基づきオブジェクトを復元する。
     * */
    @Override
    public void deserialize(XmlNode rootNode) throws GAException {
        //Symbolsが有無に関わらず復元する
        this.symbols = new Symbols(rootNode, this.geometryType);
    }
}
