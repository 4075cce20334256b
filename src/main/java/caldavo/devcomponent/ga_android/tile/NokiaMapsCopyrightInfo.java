package caldavo.devcomponent.ga_android.tile;

import java.io.Serializable;
import java.util.ArrayList;

public class NokiaMapsCopyrightInfo implements Serializable
{
    private static final long serialVersionUID = 2583736181436954128L;

    public static final String NORMAL = "normal";
    public static final String HYBRID = "hybrid";
    public static final String TERRAIN = "terrain";
    public static final String SATELLITE = "satellite";
    public static final String CARNAV = "carnav";
    public static final String PEDESTRIAN = "pedestrian";
    public static final String LABEL = "label";
    public static final String ALT = "alt";
    public static final String BOXES = "boxes";
    public static final String MINLEVEL = "minlevel";
    public static final String MAXLEVEL = "maxlevel";

    /**
     * Null until setList is called; getCopyrightText iterates it directly.
     */
    private ArrayList<NokiaMapCopyrightData> list = null;


    public NokiaMapsCopyrightInfo()
    {
        super();
    }


    public ArrayList<NokiaMapCopyrightData> getList()
    {
        return list;
    }

    public void setList(ArrayList<NokiaMapCopyrightData> list)
    {
        this.list = list;
    }
}
