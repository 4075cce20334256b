/*
 * Radius search around the latest tapped point. redraw keeps only one point and adds a
 * SpatialDistanceOverlay, which paints a translucent filled circle into a view-sized layerImage.
 * On every redraw that has a point, it also rebinds the MapStreamServiceConnector service with the
 * radius, so each tap rebinds without waiting for a double tap.
 */
package caldavo.devcomponent.ga_android.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import caldavo.devcomponent.ga_android.connectors.MapStreamServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * 
 * 半径距離を伴う空間検索を行うクラスです。
 * 
 */
public class SearchByDistanceCommand extends SpatialSearchCommand {

    /**
     * 指定する半径距離を保持します。
     */
    public int radius = 0;
    
    /**
     * 描画用のオーバーレイクラスです。
     */
    private class SpatialDistanceOverlay extends SpatialSearchOverlay {
        
        public SpatialDistanceOverlay(Context context) throws GAException {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try{
                if( 0 < touchPoints.size() ){
                    
                    layerImage = Bitmap.createBitmap(
                        commandTarget.getWidth(), commandTarget.getHeight(), Bitmap.Config.ARGB_8888);
                    
                    leftTop = commandTarget.D2L(new Point(0, 0));
                    rightBottom = commandTarget.D2L(new Point(layerImage.getWidth(), layerImage.getHeight()));
                    
                    Canvas layerCanvas = new Canvas(layerImage);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(Color.argb(150, 255, 0, 255));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    
                    DPoint p = touchPoints.get(0);
                    Point pD = baseMap.L2D(p);
                    
                    // The radius field divided by this constant is added to the point's y, and the
                    // vertical screen distance to that point after L2D becomes the circle's radius
                    // in pixels.
                    double scale = (radius / 30.922143801687866);
                    DPoint r = new DPoint(p.x, p.y + scale);
                    Point rD = baseMap.L2D(r);
                    // From here on, radius means this local pixel value, which hides the radius
                    // field.
                    float radius = Math.abs(rD.y - pD.y);
                    
                    layerCanvas.drawCircle((float)pD.x, (float)pD.y, radius, paint);
                }
            } catch (GAException e ){
                e.printStackTrace();
            }
        }
    }
    
    public SearchByDistanceCommand(){
        
    }
    
    @Override
    public void activate() throws GAException {
        super.activate();
        
        // Set after super.activate, so when activation throws, methodType is left unchanged.
        this.methodType = MapStreamServiceConnector.MapStreamService_MethodType.Distance;
    }
    
    @Override
    protected void redraw() {
        super.redraw();
        
        // mapTapped adds one point at a time, so after taps A then B the list [A, B] becomes [B].
        if( 1 < this.touchPoints.size() ){
            // 2点以上の場合は、最初の点を取り除きます。
            this.touchPoints.remove(0);
        }
        
        if( 0 < touchPoints.size() ){
            
            try {
                // A new overlay is made and added on each redraw that has a point, and overlay is
                // pointed at it.
                overlay = new SpatialDistanceOverlay(commandTarget.getContext());
                commandTarget.addOverlay(overlay);
                
                commandOverlay.overlayType = DrawCommand.OverlayType.Point;
                commandTarget.invalidate();
                
                Activity activity = (Activity)commandTarget.getContext();
                if( null != mapStreamService ){
                    activity.unbindService(conn);
                }
                
                if( null ==   mapStreamServiceIntent ){
                    
                    mapStreamServiceIntent = new Intent(activity, MapStreamServiceConnector.class);
                }
                // The radius field is sent as it is, with no lower bound.
                mapStreamServiceIntent.putExtra("radius", radius);
                activity.bindService(mapStreamServiceIntent, conn, Context.BIND_AUTO_CREATE);
            } catch (GAException e) {
                e.printStackTrace();
            }
        }
    }
}
