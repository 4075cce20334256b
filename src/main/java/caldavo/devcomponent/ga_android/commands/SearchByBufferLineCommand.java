/*
 * Spatial search along the tapped points, widened by a buffer. Each redraw sets the command
 * overlay to show only icons and makes sure one SpatialBufferLineOverlay is on the map. That
 * overlay paints a translucent magenta buffer into a view-sized layerImage and records the view
 * corners through D2L: a filled circle for one point, or a thick round-ended stroke for more. A
 * double tap then binds the MapStreamServiceConnector service, sending a radius for one point or
 * the point list for more.
 */
package caldavo.devcomponent.ga_android.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import caldavo.devcomponent.ga_android.connectors.MapStreamServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * 
 * バッファ処理を伴うライン空間検索の実装クラスです。
 * 
 *
 */
class SearchByBufferLineCommand extends SpatialSearchCommand {
    
    /**
     * 指定するバッファ距離を保持します。
     */
    public double buffer= 0.0;
    
    /**
     * 描画用のオーバーレイクラスです。
     */
    private class SpatialBufferLineOverlay extends SpatialSearchOverlay {
        
        public SpatialBufferLineOverlay(Context context) throws GAException {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try{
                
                // Nothing is painted into the layer until there is at least one point; a new
                // bitmap the size of the view is made on each draw.
                if( 1 <= touchPoints.size() ){
                    
                    layerImage = Bitmap.createBitmap(
                        commandTarget.getWidth(), commandTarget.getHeight(), Bitmap.Config.ARGB_8888);
                    
                    // The corner points of the view, taken through D2L, are kept alongside the
                    // image.
                    leftTop = commandTarget.D2L(new Point(0, 0));
                    rightBottom = commandTarget.D2L(new Point(layerImage.getWidth(), layerImage.getHeight()));
                    
                    Canvas layerCanvas = new Canvas(layerImage);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(Color.argb(150, 255, 0, 255));
                    
                    // バッファの位置、半径を計算し、空間検索用イメージを描画します。
                    double scale = (buffer / 30.922143801687866);
                    if( 1 == touchPoints.size() ){
                        
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        DPoint p = touchPoints.get(0);
                        Point pD = baseMap.L2D(p);
                        DPoint r = new DPoint(p.x, p.y + scale);
                        Point rD = baseMap.L2D(r);
                        // Only the vertical offset counts, and the absolute value keeps the radius
                        // positive whichever way the y axis runs on screen.
                        float radius = Math.abs(rD.y - pD.y);
                        layerCanvas.drawCircle((float)pD.x, (float)pD.y, radius, paint);
                        
                    } else if( 1 < touchPoints.size() ){
                        
                        // 現在、2点以上の場合、バッファ処理後線を描画するようにしています。
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        
                        DPoint p = touchPoints.get(0);
                        Point pD = baseMap.L2D(p);
                        DPoint r = new DPoint(p.x, p.y + scale);
                        Point rD = baseMap.L2D(r);
                        float radius = Math.abs(rD.y - pD.y);
                        // A stroke twice the radius wide covers radius pixels on each side of the
                        // line; a 40 px radius gives an 80 px stroke, and the round caps and joins
                        // round off the ends and corners.
                        paint.setStrokeWidth(radius * 2);
                        Path path = new Path();
                        path.moveTo((float)pD.x, (float)pD.y);
                        for( int i = 1; i < touchPoints.size(); i++ ){
                            
                            DPoint point = touchPoints.get(i);
                            Point pointD = baseMap.L2D(point);
                            path.lineTo((float)pointD.x, (float)pointD.y);
                        }
                        layerCanvas.drawPath(path, paint);
                    }
                }
            } catch (GAException e ){
                e.printStackTrace();
            }
        }
    }

    /**
     * コンストラクタです。<br/>
     * 本クラスを利用するには、一度アクティブとする必要があります。
     */
    public SearchByBufferLineCommand(){
        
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
        
        try {
            // The search overlay is created once and reused. Setting the command overlay to Point
            // leaves only the touch icons there, while the buffer shows the shape.
            if( null == overlay ){
                overlay = new SpatialBufferLineOverlay(commandTarget.getContext());
                commandTarget.addOverlay(overlay);
            }
            
            commandOverlay.overlayType = DrawCommand.OverlayType.Point;
            commandTarget.invalidate();
            
        } catch (GAException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDoubleTap(DPoint point) {

        // Overrides DrawCommand, so double taps are not passed to the saved listener; with no
        // points nothing happens.
        if( 1 <= touchPoints.size() ){
            
            Activity activity = (Activity)commandTarget.getContext();
            // Unbinds an earlier connection before binding again.
            if( null != mapStreamService ){
                activity.unbindService(conn);
            }
            
            // The intent is created once and reused, so extras put on earlier double taps stay on
            // it.
            if( null ==   mapStreamServiceIntent ){
                
                mapStreamServiceIntent = new Intent(activity, MapStreamServiceConnector.class);
            }
            
            // Polygon is used for two or more points and Distance for one point.
            methodType = MapStreamServiceConnector.MapStreamService_MethodType.Polygon;
            if( 1 == touchPoints.size() ){
                methodType = MapStreamServiceConnector.MapStreamService_MethodType.Distance;
                
                // A buffer below 1, including 0 or a negative value, sends 1; otherwise the buffer
                // is truncated, so 2.7 sends 2.
                int buf = 1;
                if( this.buffer < 1 ){
                    
                } else {
                    buf = (int)this.buffer;
                }
                mapStreamServiceIntent.putExtra("radius", buf);

            } else if( 1 < touchPoints.size() ) {
                mapStreamServiceIntent.putExtra("points", touchPoints);
            }
            
            activity.bindService(mapStreamServiceIntent, conn, Context.BIND_AUTO_CREATE);
        }
    }
}
