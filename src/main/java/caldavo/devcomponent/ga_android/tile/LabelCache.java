/*
 * Cached entry that adds the label text to a position.
 */
package caldavo.devcomponent.ga_android.tile;

public class LabelCache extends SymbolCache {
    /**
     * 描画する文字列
     */
    public String text;
}
