package caldavo.devcomponent.ga_android.tile;

import java.io.Serializable;
import java.util.ArrayList;

import caldavo.devcomponent.ga_android.utility.DRect;

/**
 * One copyright entry of the Nokia copyright JSON: the label shown for the zoom levels
 * minLevel..maxLevel inside the boxes.
 */
public class NokiaMapCopyrightData implements Serializable
{
    /**
     * Fixed at 1. Changing it makes objects serialised with the other value fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private int minLevel = 0;
    private int maxLevel = 0;
    private String label = null;
    private String alt = null;
    /**
     * This field stays null until setBoxes is called. getBoxes returns this same list, so callers
     * share it.
     */
    private ArrayList<DRect> boxes = null;

    public int getMinLevel()
    {
        return minLevel;
    }

    public void setMinLevel(int minLevel)
    {
        this.minLevel = minLevel;
    }

    public int getMaxLevel()
    {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel)
    {
        this.maxLevel = maxLevel;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setAlt(String alt)
    {
        this.alt = alt;
    }

    public ArrayList<DRect> getBoxes()
    {
        return boxes;
    }

    public void setBoxes(ArrayList<DRect> boxes)
    {
        this.boxes = boxes;
    }
}
