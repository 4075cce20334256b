/*
 * One map level with its scale value and a nobuild flag, built directly for MapObject's generated
 * ladders or from a scale XML element. Scale defaults to Integer.MAX_VALUE, which MapObject treats
 * as a marker left out of its scale ranges.
 */
package caldavo.devcomponent.ga_android.tile;

import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class MapScale {

    private int level = 0;
    private int scale = Integer.MAX_VALUE;
    private boolean nobuild = false;

    MapScale(int level, int scale) {
        super();
        this.level = level;
        this.scale = scale;
    }

    /**
     * Attribute names match case-insensitively; NOBUILD is true only for the text true in any
     * case, USE of 0 sets nobuild and any other USE clears it, and when both appear the later
     * attribute wins.
     */
    MapScale(XmlNode node) {
        super();
        for (XmlAttribute attr : node.getAttributes()) {
            String key = attr.getKey().toUpperCase();
            if (key.equals("LEVEL")) {
                level = Integer.parseInt(attr.value);
                continue;
            }
            if (key.equals("NOBUILD")) {
                nobuild = Boolean.parseBoolean(attr.value);
                continue;
            }
            if (key.equals("USE")) {
                nobuild = attr.value.equals("0");
                continue;
            }
        }
        // Empty or blank text keeps the Integer.MAX_VALUE default; any other text must be an
        // integer or parseInt throws.
        if ((node.innerText != null) && (0 < node.innerText.trim().length())) {
            scale = Integer.parseInt(node.innerText.trim());
        }

    }

    MapScale(int level, int scale, boolean nobuild) {
        this(level, scale);
        this.nobuild = nobuild;
    }

    /**
     * @return level を戻します。
     */
    public int getLevel() {
        return level;
    }

    /**
     * @return scale を戻します。
     */
    public int getScale() {
        return scale;
    }

    public boolean getNobuild() {
        return nobuild;
    }

    @Override
    public boolean equals(Object o) {
        // Only level and scale are compared, so entries differing just in nobuild are equal;
        // arguments that are not MapScale fall back to identity.
        boolean isEquals = super.equals(o);
        if (o instanceof MapScale) {
            MapScale ms = (MapScale) o;
            isEquals = (this.level == ms.level) && (this.scale == ms.scale);
        }
        return isEquals;
    }

}
