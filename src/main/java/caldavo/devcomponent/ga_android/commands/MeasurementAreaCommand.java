/*
 * Polygon-drawing command that recomputes the area after every tap, undo, redo or clear and passes
 * it to the registered listener; with no listener it only draws.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GAUtil;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

/**
 * 
 * 地図上に多角形を描画し、面積を取得するクラスです。
 * 
 */
public class MeasurementAreaCommand extends DrawCommand {
    
    /**
     * 計算結果通知用リスナです。
     */
    public interface MeasurementAreaListener{
        
        /**
         * 計算結果を通知します。
         */
        void receiveAreaResult(double area);
    }
    
    /**
     * 計算完了時の通知先リスナです。
     */
    private MeasurementAreaListener listener = null;
    
    /**
     * コンストラクタです。
     */
    public MeasurementAreaCommand(){
        // Overrides the base defaults with 2 px lines and the given stroke and fill colours.
        lineWidth = 2;
        strokeColor = new GAColor("#FF0000FF");
        fillColor = new GAColor("#80FFB711");
    }
    
    /**
     * 計算結果を受け取るためのリスナをセットします。
     */
    public void setMeasurementAreaListener(MeasurementAreaListener listener){
        this.listener = listener;
    }

    @Override
    protected void redraw() {
        super.redraw();
        
        // commandOverlay exists here only because super.redraw has just created it if it was
        // missing.
        this.commandOverlay.overlayType = DrawCommand.OverlayType.Polygon;
        this.commandTarget.invalidate();
        
        // 計算後の処理を行います。
        if( null != listener ){
            
            int srid = this.commandTarget.getSrid();
            GeoAccessEnum.GeodeticDatum datum = GeoAccessEnum.GeodeticDatum.Japan;
            // SRIDs 30161 to 30179 select the Tokyo datum and any other value selects the Japan
            // datum; for example, 30169 gives Tokyo and 6677 gives Japan.
            if( 30161 <= srid && srid <= 30179 ){
                
                datum = GeoAccessEnum.GeodeticDatum.Tokyo;
            }
            // The area is computed from all current points, even when fewer than three remain,
            // such as right after clear.
            listener.receiveAreaResult(GAUtil.calcArea(
                    getTouchPoints(), 
                    this.commandTarget.getKei(),
                    datum));
        }
    }
}
