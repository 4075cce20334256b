/*
 * Base for XML-convertible objects built for one symbol type, such as single, unique value, class
 * breaks or chart. The constructor stores it; subclasses can change the protected field.
 */
package caldavo.devcomponent.ga_android.application;

import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public abstract class GAObjectBaseWithSymbol extends GAObjectBase {

    private static final long serialVersionUID = 2441648866089289431L;
    protected GeoAccessEnum.SymbolType symbolType;

    /**
     * 符号化类型（单一、分类、分级、图表等）
     */
    public GeoAccessEnum.SymbolType getSymbolType() {
        return symbolType;
    }

    /**
     * 符号化构造
     *
     * @param symbolType
     */
    public GAObjectBaseWithSymbol(GeoAccessEnum.SymbolType symbolType) {
        this.symbolType = symbolType;
    }
}
