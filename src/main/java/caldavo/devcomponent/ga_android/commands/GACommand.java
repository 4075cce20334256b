/*
 * Base for map commands: activate binds the command to the map view that GAMapViewAdministrator
 * currently holds as active, and deactivate is empty here for subclasses to extend.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.GAMapView;

/**
 * 
 * GeoAccessのコマンドの基本抽象クラスです。
 *
 */
public abstract class GACommand {
    
    /**
     * 現在のアクティブなGAMapViewです。
     */
    protected GAMapView commandTarget = null;
    
    /**
     * コマンドをアクティブ化します。
     * @throws GAException GAMapViewがアクティブでない場合発生します。 
     */
    public void activate() throws GAException{
        
        commandTarget = GAMapViewAdministrator.getInstance()
                .getActiveMapView();
        // With no active view, deactivate runs and error 1400401 is passed to
        // GAExceptionManager.throwGAException, with the stack frame of this method as the
        // location.
        if( null == commandTarget ){
            deactivate();
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(ste, null, 1400401);
        }
    }
    
    /**
     * コマンドを非アクティブ化します。
     */
    public void deactivate(){
        
    }
}
