/*
 * Line-drawing command that recomputes the length of the tapped polyline after every tap, undo,
 * redo or clear and passes it to the listener when one is set.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GAUtil;

/**
 * 
 * 地図上に線を描画し、長さを取得するクラスです。
 * 
 */
public class MeasurementDistanceCommand extends DrawCommand {
    
    /**
     * 計算結果通知用リスナです。
     */
    public interface MeasurementDistanceListener{
        
        /**
         * 計算結果を通知します。
         */
        void receiveDistanceResult(double distance);
    }
    
    /**
     * 計算完了時の通知先リスナです。
     */
    private MeasurementDistanceListener listener = null;
    
    /**
     * コンストラクタです。
     */
    public MeasurementDistanceCommand(){
        // Uses 2 px lines in the given stroke colour; fillColor keeps its default because lines
        // are not filled.
        this.lineWidth = 2;
        this.strokeColor = new GAColor("#FF0000FF");
    }
    
    /**
     * 計算結果を受け取るためのリスナをセットします。
     */
    public void setMeasurementDistanceListener(MeasurementDistanceListener listener){
        this.listener = listener;
    }

    @Override
    protected void redraw() {
        super.redraw();
        
        this.commandOverlay.overlayType = DrawCommand.OverlayType.Line;
        this.commandTarget.invalidate();
        
        if( null != listener ){
         
            // The distance comes from all current points, including zero or one point after undo
            // or clear.
            listener.receiveDistanceResult(GAUtil.calcDistance(getTouchPoints()));
        }
    }
}
