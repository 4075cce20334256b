/*
 * Holds one process-wide instance that stores the map view commands act on. Commands read it in
 * activate, and the view set last wins.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.tile.GAMapView;

/**
 * MapWidgetの管理クラスです。<br/>
 * MapWidgetに対の見をアクティブにすることができます。<br/>
 * すべては、このクラスを介して行われます。<br/>
 * 内部用です。
 * 
 *
 */
public class GAMapViewAdministrator{
    
    /**
     * MapWidget管理クラス実態です。<br/>
     * シングルトンクラスです。<br/>
     * 非公開です。
     */
    private static GAMapViewAdministrator mapViewAdministrator = null;
    
    /**
     * アクティブなMapWidgetです。<br/>
     * 非公開です。
     */
    private GAMapView activeMapView = null;
    
    private GAMapViewAdministrator(){
    
    }
    
    /**
     * アクティブなMapWidgetを取得します。
     * @return アクティブMapViewが返ります、存在しない場合、nullが返ります。
     */
    public GAMapView getActiveMapView(){
        return activeMapView;
    }
    
    /**
     * アクティブなマップを設定します。
     */
    public void setActiveMapWidget(GAMapView mapView){
        // Passing null clears the active view, after which command activation fails.
        activeMapView = mapView;
    }
    
    /**
     * MapWidget管理クラスインスタンスを取得します。
     * @return 管理クラスを返します。
     */
    public static GAMapViewAdministrator getInstance(){
        // Created on the first call; later calls return the same instance.
        if( null == mapViewAdministrator ){
            
            mapViewAdministrator = new GAMapViewAdministrator();
        }
        return mapViewAdministrator;
    }
}
