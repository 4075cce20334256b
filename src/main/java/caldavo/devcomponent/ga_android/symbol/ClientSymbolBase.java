/*
 * Abstract client-side symbol holding a style, an outline, an offset and an image path, plus
 * transient drawing objects. deserialize first lets SymbolBase parse the root, then reads the same
 * children again. STYLE, SIZE, COLOR and TRANSPARENCY go into one SymbolStyle that is created on
 * first use. OUTLINE and OFFSET each produce a new object, and IMAGEPATH goes through
 * setImagePath. serialize inserts the style XML at the #SYMBOL_CONTENTS marker of the base XML and
 * writes the marker again after it. The transient Paint, Bitmap and Canvas fields are not kept by
 * Java serialization.
 */
package caldavo.devcomponent.ga_android.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.Offset;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * クライアント サイド シンボルの抽象クラス。
 */
public abstract class ClientSymbolBase extends SymbolBase implements Destroyable {
    /**
     * シリアライズID。
     */
    private static final long serialVersionUID = -4779740391709189762L;
    /***************************
     * メンバの宣言
     ****************************/
    /**
     * 画像のURL。
     */
    protected String imageURL = null;
    /**
     * スタイル。
     */
    public SymbolStyle symbolStyle = null;
    /**
     * 輪郭線。
     */
    public SymbolStyle outline = null;
    /**
     * 移動オフセット。
     */
    public Offset offset = null;
    /**
     * ペイント。
     */
    protected transient Paint paint = new Paint();
    /**
     * イメージ。
     */
    protected transient Bitmap bitmap = null;
    /**
     * Transient like the fields above, so it is null after Java deserialization; the field
     * initializer of paint also does not run then.
     */
    protected transient Canvas bitmapCanvas = null;
    protected transient Bitmap image = null;

    /**
     * 既定のコンストラクタ。
     */
    public ClientSymbolBase(){
        // Every other constructor chains here, so type is already Client before any XML is parsed.
        this.type = GeoAccessEnum.SideType.Client;

    }

    /**
     * 文字列からのオブジェクト復元をサポートするコンストラクタ。
     *
     * @param plainText シリアライズされたオブジェクト。
     * @throws GAException 有効なオブジェクトを渡さなかった場合。
     */
    public ClientSymbolBase(String plainText) throws GAException {
        this();
        deserialize(plainText);
    }

    /**
     * XmlNodeからのオブジェクト復元をサポートするコンストラクタ。
     *
     * @param node XmlNode。
     * @throws GAException 有効なオブジェクトを渡さなかった場合。
     */
    public ClientSymbolBase(XmlNode node) throws GAException {
        this();
        deserialize(node);
    }

    /**
     * 画像のパスを取得する。
     *
     * @return 画像のパス。
     */
    public String getImagePath() {
        return imageURL;
    }

    /**
     * 画像のパスを設定する。
     *
     * @param path 画像のパス。
     */
    public void setImagePath(String path) {
        // The old bitmap is recycled and the reference cleared, so the image for a previous path
        // is not kept; any other holder of that Bitmap can no longer draw it.
        this.imageURL = path;
        if (this.image != null) {
            this.image.recycle();
        }
        this.image = null;
    }

    /**
     * オブジェクトの内容のシリアライズ。
     * シリアライズされたオブジェクトはXMLです。
     * Export Formatsを参照してください。
     *
     * @return シリアライズされたオブジェクト。
     */
    @Override
    public String serialize() {
        // The base XML must contain #SYMBOL_CONTENTS, or the style XML is silently dropped. For
        // example, "<S>#SYMBOL_CONTENTS</S>" with style X becomes "<S>X#SYMBOL_CONTENTS</S>",
        // which leaves the marker for later insertions.
        String baseXML = super.serialize();
        StringBuilder sb = getBuilder();
        if (this.symbolStyle != null) {
            sb.append(this.symbolStyle.serialize());
        }
        //SYMBOL_CONTENTS位置に差し込む
        return baseXML.replace("#SYMBOL_CONTENTS", sb.append("#SYMBOL_CONTENTS").toString());
    }

    /**
     * XMLに基づきオブジェクトを復元する。
     * @param rootNode オブジェクトを復元するときにrootとして扱うXMLNode。
     */
    @Override
    public void deserialize(XmlNode rootNode) throws GAException {
        // SymbolBase parses the root first, then this loop reads the same children for
        // client-specific tags.
        super.deserialize(rootNode);
        for (XmlNode node : rootNode.getChildNodes()) {
            String tagName = node.getTagName().toUpperCase();
            if (tagName.equals("STYLE")) {
                // The first of STYLE, SIZE, COLOR or TRANSPARENCY creates the style, and later
                // tags fill that same object. If none appear, symbolStyle stays null and serialize
                // writes no style.
                if (this.symbolStyle == null) {
                    this.symbolStyle = new SymbolStyle();
                }
                {
                    this.symbolStyle.style = Integer.parseInt(node.innerText);
                }
            } else if (tagName.equals("SIZE")) {
                // size
                if (this.symbolStyle == null) {
                    this.symbolStyle = new SymbolStyle();
                }
                //attrを読む
                for (XmlAttribute attr : node.getAttributes()) {
                    //unit
                    if (attr.getKey().toUpperCase().equals("UNIT")) {
                        {
                            // The unit attribute is applied before the size text is parsed, so it
                            // is set even when parseDouble then throws.
                            this.symbolStyle.unit = GeoAccessEnum.Unit.convertTo(attr.value);
                        }
                    }
                }
                // Malformed size text throws NumberFormatException, which is unchecked, rather
                // than GAException.
                this.symbolStyle.size = Double.parseDouble(node.innerText);
            } else if (tagName.equals("COLOR")) {
                if (this.symbolStyle == null) {
                    this.symbolStyle = new SymbolStyle();
                }
                this.symbolStyle.setColor(new GAColor(node.innerText));
            } else if (tagName.equals("TRANSPARENCY")) {
                if (this.symbolStyle == null) {
                    this.symbolStyle = new SymbolStyle();
                }
                this.symbolStyle.setTransparency(Integer.parseInt(node.innerText));
            } else if (tagName.equals("OUTLINE")) {
                // outline
                this.outline = new SymbolStyle();
                // Each OUTLINE element replaces any earlier outline with a new SymbolStyle parsed
                // from that node.
                this.outline.deserialize(node);
            } else if (tagName.equals("OFFSET")) {
                // offset
                this.offset = new Offset();
                // Each OFFSET element likewise replaces the previous offset with a new, separately
                // parsed Offset.
                this.offset.deserialize(node);
            } else if (tagName.equals("IMAGEPATH")) {
                // imageURL
                this.setImagePath(node.innerText);
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        // 未実装
        return false;
    }

    @Override
    public void destroy() throws DestroyFailedException {
        // 未実装
    }

    @Override
    public Bitmap getPreviewImage(int width, int height) {
        // Each call allocates a new ARGB_8888 bitmap, paint and canvas, and replaces the fields.
        // This base version returns null; Bitmap.createBitmap requires a positive width and
        // height.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.paint = new Paint();
        this.bitmapCanvas = new Canvas(bitmap);
        this.paint.setAntiAlias(true);
        return null;
    }
}
