/*
 * Holds the start and end cap style codes of a line, plus optional image paths, and converts them
 * to and from a CapStyle XML element. serialize always writes Start and End. It writes an image
 * path only when the matching code is 51 and the path is non-null. deserialize reads the four
 * child tags independently, in any order, case-insensitively. The string constructor catches
 * GAException and prints its stack trace, leaving the defaults of 0 and null in place.
 */
package caldavo.devcomponent.ga_android.symbol;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * スタートとエンドのキャップ スタイル。
 */
public class CapStyle extends GAObjectBase {
    /**
     * シリアライズID。
     */
    private static final long serialVersionUID = -3896467936565051824L;
    /**
     * スタートのスタイル。
     */
    public int start;
    /**
     * エンドのスタイル。
     */
    public int end;
    /**
     * スタートのスタイル (イメージURL)。
     */
    public String startImageURL;
    /**
     * エンドのスタイル (イメージURL)。
     */
    public String endImageURL;

    /**
     * 既定のコンストラクタ。
     */
    public CapStyle(){
    }

    /**
     * 文字列からのオブジェクト復元をサポートするコンストラクタ。
     *
     * @param plainText シリアライズされたオブジェクト。
     */
    public CapStyle(String plainText){
        this();
        try {
            // A GAException from parsing is only printed, so a bad string yields an object with
            // codes 0 and null paths and no error for the caller.
            deserialize(plainText);
        } catch (GAException e) {
            e.printStackTrace();
        }
    }

    /**
     * XmlNodeからのオブジェクト復元をサポートするコンストラクタ。
     *
     * @param node オブジェクトの復元に使用される XmlNode。
     */
    public CapStyle(XmlNode node){
        this();
        deserialize(node);
    }

    /**
     * オブジェクトの内容のシリアライズ。
     * シリアライズされたオブジェクトはXMLです。
     * Export Formatsを参照してください。
     *
     * @return シリアライズされたオブジェクト。
     */
    @Override
    public String serialize(){
        StringBuilder builder = getBuilder();
        builder.append("<CapStyle>");
        builder.append("<Start>");
        builder.append(this.start);
        builder.append("</Start>");
        builder.append("<End>");
        builder.append(this.end);
        builder.append("</End>");
        // The start image path is written only when start equals 51 and startImageURL is non-null;
        // with any other code, a set URL is dropped from the output.
        if (this.start == 51/*ImagePathStart*/) {
            // Start用の画像をセットする
            {
                if (this.startImageURL != null) {
                    builder.append("<StartImagePath>");
                    // The path is escaped because a URL can contain characters such as & that are
                    // not valid in XML text.
                    builder.append(XmlNode.escapeXml(this.startImageURL));
                    builder.append("</StartImagePath>");
                }
            }
        }
        // Same rule for the end cap: endImageURL is emitted only when end equals 51 and the URL is
        // non-null.
        if (this.end == 51/*ImagePathEnd*/) {
            // End用の画像をセットする
            {
                if (this.endImageURL != null) {
                    builder.append("<EndImagePath>");
                    builder.append(XmlNode.escapeXml(this.endImageURL));
                    builder.append("</EndImagePath>");
                }
            }
        }
        builder.append("</CapStyle>");
        return builder.toString();
    }

    /**
     * XMLに基づきオブジェクトを復元する。
     *
     * @param rootNode オブジェクトを復元するときにrootとして扱うXMLNode。
     * */
    @Override
    public void deserialize(XmlNode rootNode){
        for (XmlNode node : rootNode.getChildNodes()) {
            String tagName = node.getTagName().toUpperCase();
            if (tagName.equals("START")) {
                // A START text that is not an integer throws NumberFormatException; this is
                // unchecked and is not caught by the string constructor's GAException handler.
                this.start = Integer.parseInt(node.innerText);
            } else if (tagName.equals("END")) {
                this.end = Integer.parseInt(node.innerText);
            } else if (tagName.equals("STARTIMAGEPATH")) {
                // startImage
                this.startImageURL = node.innerText;
            } else if (tagName.equals("ENDIMAGEPATH")) {
                // endImage
                this.endImageURL = node.innerText;
            }
        }
    }
}
