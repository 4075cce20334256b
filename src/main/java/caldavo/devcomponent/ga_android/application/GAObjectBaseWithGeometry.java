/*
 * Base for XML-convertible objects built for one geometry type. The constructor stores the type
 * and a getter exposes it; subclasses can still change the protected field.
 */
package caldavo.devcomponent.ga_android.application;

import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public abstract class GAObjectBaseWithGeometry extends GAObjectBase {

    private static final long serialVersionUID = 1919858759049906297L;
    protected GeoAccessEnum.GeometryType geometryType;

    /**
     * 图层类型
     */
    public GeoAccessEnum.GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * 按图层类型构造
     *
     * @param geometryType
     */
    public GAObjectBaseWithGeometry(GeoAccessEnum.GeometryType geometryType) {
        this.geometryType = geometryType;
    }

}
