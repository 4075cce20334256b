/*
 * Polygon spatial search command that, beyond what SpatialSearchCommand does, only sets the
 * command overlay to fill and outline the tapped points on each redraw and repaints the view.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.exception.GAException;

/**
 * 
 * 多角形を伴う空間検索を行うクラスです。
 * 
 */
public class SearchByPolygonCommand extends SpatialSearchCommand {
    
    /**
     * コンストラクタです。<br/>
     * 本クラスを利用するには、一度アクティブとする必要があります。
     */
    public SearchByPolygonCommand(){
        
    }
    
    @Override
    public void activate() throws GAException {
        super.activate();
        
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    protected void redraw() {
        super.redraw();

        this.commandOverlay.overlayType = DrawCommand.OverlayType.Polygon;
        this.commandTarget.invalidate();
    }
}
