/*
 * Base for commands that collect tapped map points and draw them in an overlay on the active map
 * view. activate puts this command in place of the map view's listener and keeps the previous one,
 * which receives every event except taps. deactivate restores that listener and removes the
 * overlay. Each tap, undo, redo or clear edits touchPoints and the undo and redo buffers, then
 * calls redraw, which subclasses extend to choose the overlay type, repaint and report results.
 * CommandOverlay reads touchPoints and the style fields when it draws, so changes show on the next
 * repaint.
 */
package caldavo.devcomponent.ga_android.commands;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GAColor;

/**
 * 
 * 描画系コマンドの基底抽象クラスです。<br/>
 * 描画分の保持、切替を行います。
 *
 */
public abstract class DrawCommand extends GACommand implements IMapListener{
    
    /**
     * Listener that was on the map view before activate. It receives forwarded events and is put
     * back on deactivate; while it is null, forwarded events are dropped.
     */
    private IMapListener original = null;
    
    /**
     * コマンドの種類です。
     *
     */
    enum OverlayType {
        /**
         * Point draws only the touch icons, Line joins consecutive points, and Polygon also fills
         * and closes the shape once there are at least three points.
         */
        Point,
        Line,
        Polygon
    }
    
    /**
     * ユーザが指示した描画座標を保持します。
     */
    protected ArrayList<DPoint> touchPoints = new ArrayList<DPoint>();
    
    /**
     * 戻る、再適用の制御用バッファです。
     */
    protected ArrayList<DPoint> undoBuffer = new ArrayList<DPoint>();
    /**
     * Points taken off the end by undo, with the latest last, so redo pops from the end.
     * undoBuffer is not a history but a snapshot of touchPoints before the latest change,
     * shortened by one on each undo.
     */
    protected ArrayList<DPoint> redoBuffer = new ArrayList<DPoint>();
    
    /**
     * コマンドの描画処理を行います。
     */
    protected CommandOverlay commandOverlay = null;
    
    /**
     * タッチ座標に表示するアイコンです。
     */
    public Bitmap touchImage = null;
    
    /**
     * 
     * 多角形描画時の塗りつぶし色です。
     * 
     */
    public GAColor fillColor = new GAColor();
    
    /**
     * 線幅（単位：画面解像度px）です。
     */
    public int lineWidth = 1;
    
    /**
     * コマンド描画に使用する線色です。
     */
    public GAColor strokeColor = new GAColor();

    /**
     * コマンドに必要な座標列を取得します。
     */
    public DPoint[] getTouchPoints(){
        // Returns a new array on each call, so callers cannot resize touchPoints through it,
        // though the DPoint objects are shared.
        return touchPoints.toArray(new DPoint[touchPoints.size()]);
    }
    
    /**
     * コマンドを有効化します。
     */
    public void activate() throws GAException{
        super.activate();
        
        // The current listener must be read before this command replaces it, or original would
        // point back to this command.
        this.original = commandTarget.getMapListener();
        commandTarget.setMapListener(this);
    }
    
    /**
     * コマンドを無効化します。
     */
    public void deactivate(){
        super.deactivate();
        
        try {
            // Puts back the listener saved in activate and drops the overlay; nulling
            // commandOverlay makes the next redraw create and add a fresh one.
            commandTarget.setMapListener(original);
            commandTarget.removeOverlay(commandOverlay);
            commandOverlay = null;
            commandTarget.invalidate();
            
        } catch (GAException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 1つ前の描画位置に座標を戻します。
     */
    public void undo(){
        // Does nothing when there are no points and no snapshot. Trace with taps A, B, C:
        // touchPoints is [A,B,C] and undoBuffer [A,B]; undo moves C to redoBuffer, restores [A,B]
        // and leaves undoBuffer [A]; the next undo gives [A] and []; the next empties touchPoints,
        // leaving redoBuffer [C,B,A].
        if( 0 < touchPoints.size() || 0 < undoBuffer.size() ){
            // Empty touchPoints with a snapshot left means the last action was clear, so the redo
            // stack is dropped and the whole snapshot comes back below.
            if( 0 == touchPoints.size() ){
                redoBuffer.clear();
            } else {
                redoBuffer.add(touchPoints.get(touchPoints.size()-1));
            }
            if( 0 < undoBuffer.size() ){
                touchPoints.clear();
                for( DPoint p : undoBuffer ){
                    touchPoints.add(p);
                }
                undoBuffer.remove(undoBuffer.size() -1 );
            } else {
                touchPoints.clear();
            }
            redraw();
        }
    }
    
    /**
     * 
     * アンドゥされた線描画処理を再描画します。
     * 
     */
    public void redo(){
        // Saves the current points as the snapshot, then appends the point undone last; for
        // example, redoBuffer [C,B] with touchPoints [A] gives touchPoints [A,B] and undoBuffer
        // [A].
        if( 0 < redoBuffer.size() ){
            undoBuffer.clear();
            for( DPoint p : touchPoints ){
                undoBuffer.add(p);
            }
            DPoint p = redoBuffer.get(redoBuffer.size()-1);
            touchPoints.add(p);
            redoBuffer.remove(p);
            redraw();
        }
    }
    
    /**
     * コマンドで保持しているすべての描画情報をクリアします。
     */
    public void clear(){
        // The cleared points stay in undoBuffer, so a following undo brings all of them back at
        // once.
        undoBuffer.clear();
        for( DPoint p : touchPoints ){
            undoBuffer.add(p);
        }
        touchPoints.clear();
        redoBuffer.clear();
        redraw();
    }
    
    /**
     * コマンドの描画場所を再描画します。
     */
    protected void redraw(){
        // Only creates and adds the overlay when it is missing and does not repaint; subclasses
        // repaint after choosing the overlay type. commandTarget is set only by activate, so this
        // expects an active command.
        if( null == commandOverlay ){
            
            try {
                commandOverlay = new CommandOverlay(commandTarget.getContext());
                commandTarget.addOverlay(commandOverlay);
            } catch (GAException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void mapTapped(DPoint point) {
        // A new tap snapshots the points for undo and drops anything that could be redone. Taps
        // are recorded here and not forwarded to original.
        undoBuffer.clear();
        for( DPoint p : touchPoints ){
            undoBuffer.add(p);
        }
        redoBuffer.clear();
        touchPoints.add(point);
        redraw();
    }
    
    @Override
    public void onDoubleTap(DPoint point) {
        // Events other than taps go to the saved listener unchanged, as in each handler below.
        if( null != original ){
            original.onDoubleTap(point);
        }
    }

    @Override
    public void onScaleChanged() {
        if( null != original ){
            original.onScaleChanged();
        }
    }

    @Override
    public void onScrollMap() {
        if( null != original ){
            original.onScrollMap();
        }
    }

    @Override
    public void onScrollFinish() {
        if( null != original ){
            original.onScrollFinish();
        }
    }
    
    @Override
    public void updateLocation(Location location) {
        if( null != original ){
            original.updateLocation(location);
        }
    }
    
    @Override
    public void onLongPress(DPoint point) {
        if( null != original ){
            original.onLongPress(point);
        }
    }
    
    @Override
    public void onTransformChanged(int changed) {
        if( null != original ){
            original.onTransformChanged(changed);
        }
    }
    
    @Override
    public void onRotate(GAMapView mapWidget, float angle) {
        if( null != original ){
            original.onRotate(mapWidget, angle);
        }
    }
    
    @Override
    public void onReadyState(GAMapView mapWidget) {
        if( null != original ){
            original.onReadyState(mapWidget);
        }
    }
    
    @Override
    public void errorGetMapImage(GAMapView mapWidget, GAException e) {
        if( null != original ){
            original.errorGetMapImage(mapWidget, e);
        }
    }
    
    /**
     * 
     * コマンドの描画処理を定義するクラスです。
     * @see AnnotationOverlay
     * 
     */
    class CommandOverlay extends AnnotationOverlay {
        
        /**
         * オーバーレイの描画種別です。
         */
        OverlayType overlayType = OverlayType.Point;

        public CommandOverlay(Context context) throws GAException {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            try {
                
                // ベースとなる描画処理です。
                paint.setAntiAlias(true);
                // lineWidth is read on each draw, so a change takes effect on the next repaint.
                paint.setStrokeWidth(lineWidth);
                
                switch(overlayType){
                case Line:
                case Polygon:
                    
                    // For a polygon of three or more points, fills the closed path, then strokes
                    // the closing edge from the last point to the first; the loop below strokes
                    // the other edges. With two points only the single segment is drawn.
                    if( OverlayType.Polygon == overlayType
                            && 2 < touchPoints.size() ){
                        paint.setColor(fillColor.getAndroidColor());
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        
                        Point pointS = getPoint(touchPoints.get(0));
                        
                        Path path = new Path();
                        path.moveTo(pointS.x, pointS.y);
                        for( int i=1; i < touchPoints.size(); i++ ){
                            Point point = getPoint(touchPoints.get(i));
                            path.lineTo(point.x, point.y);
                        }
                        path.lineTo(pointS.x, pointS.y);
                        canvas.drawPath(path, paint);
                        
                        paint.setColor(strokeColor.getAndroidColor());
                        paint.setStyle(Paint.Style.STROKE);
                        Point pointP = getPoint(touchPoints.get(touchPoints.size()-1));
                        canvas.drawLine(pointP.x, pointP.y, pointS.x, pointS.y, paint);
                    }

                    // Draws segments between consecutive points, so n points give n-1 lines and
                    // one point gives none.
                    if( 1 < touchPoints.size() ){
                        
                        paint.setColor(strokeColor.getAndroidColor());
                        paint.setStyle(Paint.Style.STROKE);
                        
                        for( int i=0; i<touchPoints.size()-1; i++ ){
                        
                            Point p1 = getPoint(touchPoints.get(i));
                            Point p2 = getPoint(touchPoints.get(i+1));
                            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
                        }
                    }
                    
                    break;
                case Point:
                    break;
                }
                
                // Each point gets the icon centred on it; a 32 by 32 image at (100, 50) is drawn
                // with its top-left corner at (84, 34).
                if( null != touchImage 
                        && null != touchPoints ){
                    
                    for( DPoint point : touchPoints ){
                        
                        Point pointD = getPoint(point);
                        
                        float rectLeft = (float)(pointD.x - touchImage.getWidth() / 2.0);
                        float rectTop = (float)(pointD.y - touchImage.getHeight() / 2.0);
                        canvas.drawBitmap(touchImage, rectLeft, rectTop, paint);
                    }
                }
            } catch(OutOfMemoryError e){
                // On running out of memory, the rest of this frame is skipped and a garbage
                // collection is requested.
                System.gc();
            } catch(Exception e){
                new GAException(e).printStackTrace();
            }
        }
    }
}
