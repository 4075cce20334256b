/*
 * GAOverlay is a ViewGroup that paints one held bitmap over the map. The bitmap is either scaled
 * into a rectangle found by converting optional corner points through BaseMap, or warped with a
 * vertex mesh when the base map reports a positive transform. setBaseMap and setLayerImage must
 * both have been called before anything is drawn. dispatchDraw calls draw, which applies the
 * rotation and then transformDraw, and getPoint supplies every coordinate conversion along the
 * way. The overlay owns its bitmap: replacing it, clearing it or destroying the overlay recycles
 * it. The single child view added at construction always gets the overlay's full size.
 */
package caldavo.devcomponent.ga_android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.utility.DPoint;

//アプリ画面へ描画するクラス
public class GAOverlay extends ViewGroup implements Destroyable,  View.OnTouchListener {
	/*--------------------------------------敷設図 コンストラクタ--------------------------------------*/
	//コンストラクタ
	public GAOverlay(Context context) throws GAException {
		// super(context) must run first, so a null context is only rejected afterwards, through
		// the exception manager, which is given this constructor's stack frame and the argument
		// name.
		super(context);
		if (context != null) {
            // -1 for both sizes is ViewGroup.LayoutParams.MATCH_PARENT; onLayout stretches the
            // child to the full bounds anyway.
            this.addView(new View(this.getContext()),-1,-1);
		} else {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,new String[]{"context"},1400701);
		}
	}

	/*--------------------------------------敷設図 フィールド--------------------------------------*/
	//ピクセル座標変換情報
	protected BaseMap baseMap = null;
	//レイヤー画像
	protected Bitmap layerImage = null;
	//キャンバス
	protected Canvas bitmapCanvas = null;
	//描画時に使用 Paintオブジェクト
	protected Paint paint = new Paint();
    //左上 ここがnullの場合は左上を表す
    protected DPoint leftTop = null;
    //右下 ここがnullの場合は右下を表す
    protected DPoint rightBottom = null;
    //中心点
    public DPoint center = null;
    //回転角度
    public float rotate = 0;

	/*--------------------------------------敷設図 メソッド群--------------------------------------*/
	/**
	 * 表示に必要な情報を設定する。
	 * @param baseMap
	 */
	public void setBaseMap(BaseMap baseMap){
		this.baseMap = baseMap;
	}
 
	/**
	 * 表示を行う画像を指定する。
	 * ここで指定された画像で表示を行うため、透過色の指定等も事前に行っておく必要がある。
	 * @param bmp
	 */
	public void setLayerImage(Bitmap bmp){
		//解放
		if (bmp != layerImage) {
			// After this call the old bitmap is recycled, so callers must not draw with it again.
			this.clearImage();
		}
		//変数に格納
		layerImage = bmp;
	}
 
	/**
	 * 保持している画像を解放する。
	 */
	public void clearImage(){
		// setLayerImage calls this first, unless it is passed the bitmap already held, which is
		// kept as it is.
		if (layerImage != null){
			//描画データを解放する
			layerImage.recycle();
		}
		//nullを設定
		layerImage = null;
	}


    /**
     * With null, transformDraw places the top-left corner at the view origin (0,0).
     */
    public void setLeftTop(DPoint leftTop){
        this.leftTop = leftTop;
    }

    /**
     * With null, transformDraw places the bottom-right corner at (getWidth(), getHeight()).
     */
    public void setRightBottom(DPoint rightBottom){
        this.rightBottom = rightBottom;
    }


    /**
     * 指定された座標上へ画像を描画する。
     */
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until both an image and a base map are set.
        if (layerImage == null){
            return;
        }
        if (baseMap == null) {
            return;
        }

        //回転させる
        canvas.rotate(rotate,layerImage.getWidth()/2,layerImage.getHeight()/2);

        //画像を歪めて描く
        transformDraw(canvas);
    }

    //画像を歪めて描く
    protected void transformDraw(Canvas canvas) {
        // Any Exception from the conversions or drawing is wrapped and printed here, so a failed
        // frame never escapes draw.
        try {
            //底辺に対する比率
            int transform = baseMap.getTransform();

            //左上から右下までの経緯度からそのピクセル座標を取得
            Point leftTopPoint =  new Point(0,0);
            if (this.leftTop != null){
                leftTopPoint = getPoint(this.leftTop);
            }
            Point rightBottomPoint =  new Point(getWidth(),getHeight());
            if (this.rightBottom != null){
                rightBottomPoint = getPoint(this.rightBottom);
            }
            // getPoint returns null when its conversion throws GAException, and the frame is then
            // skipped.
            if (leftTopPoint == null || rightBottomPoint == null) {
                return;
            }

            //描画位置
            int left = leftTopPoint.x;
            int top = leftTopPoint.y;
            int right = rightBottomPoint.x;
            int bottom = rightBottomPoint.y;

            //描画範囲を指定(左・上・右・下)
            android.graphics.Rect rectOld = new Rect(0,0,layerImage.getWidth(),layerImage.getHeight());
            // The whole image is scaled into the converted corners; for example, corners at
            // (10,20) and (210,170) draw it 200 by 150 px.
            android.graphics.Rect rect = new Rect(left,top,right,bottom);

            // A transform of zero or less takes the plain scaled draw.
            if (transform <= 0) {
                //台形でない場合
                canvas.drawBitmap(layerImage, rectOld, rect, paint);
                return;
            }

            /*****************************************************
             * 画像を歪めて描く
             *****************************************************/
            try {
                // The destination is recentred on the point transform2dev gives for center,
                // keeping the view's size. While zooming, that size is multiplied by the matrix
                // scale, so 1080 px at scale 1.5 becomes 1620.
                Point centerPoint = getPoint(this.center);
                //一旦底辺の中心を求める
                Point bottomCenter = baseMap.transform2dev(centerPoint);
                int bottomWidth = getWidth();
                int bottomHeight = getHeight();
                if (baseMap.getZooming()) {
                    //ズーム中ならば拡大率をかけておく
                    double matrixScale = baseMap.getMatrixScale();
                    bottomWidth = (int) (bottomWidth * matrixScale);
                    bottomHeight = (int) (bottomHeight * matrixScale);
                }

                //底辺の中心を基準に描画範囲を置き直す
                rect.left = bottomCenter.x - bottomWidth / 2;
                rect.top = bottomCenter.y - bottomHeight / 2;
                rect.right = rect.left + bottomWidth;
                rect.bottom = rect.top + bottomHeight;

                //描画範囲に画像を描いたBitmapを作る
                Bitmap mFromBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(mFromBmp).drawBitmap(layerImage,rectOld,rect,paint);
                int wFrom = mFromBmp.getWidth() ;
                int hFrom = mFromBmp.getHeight();

                int deviceMesh = baseMap.getDevideMesh();
                //メッシュ1つ分の幅・高さ
                int d = wFrom / deviceMesh;
                int meshHeight = hFrom / deviceMesh;
                //1行(1列)あたりの頂点数
                int vertexCount = deviceMesh + 1;
                // The array holds x,y pairs for (mesh+1)² vertices, for example 11·11·2 = 242
                // floats. drawBitmapMesh reads exactly this many with deviceMesh columns and rows.
                float[] verts = new float[vertexCount * vertexCount * 2];

                // The +d and -d cancel, so this is transform·20; a transform of 3 gives an inset
                // of 60 px.
                int xx = (transform * 40 + d - d) / 2;

                //台形の比率から行ごとの縮小率とその変化量を決める
                double rowScale = 1.0;
                double scaleStep = 0.0;
                int level = 0;
                // Each multiple of the mesh count below transform lowers rowScale by 0.1 and
                // raises scaleStep by 0.01. With a mesh of 10 and transform 25, this stops at
                // level 30 with rowScale 0.8 and scaleStep 0.02.
                while (true) {
                    level += deviceMesh;
                    if (level >= transform) {
                        break;
                    }
                    rowScale -= 0.1;
                    scaleStep += 0.01;
                }

                //最上段が上端に収まるまで変化量を増やし、その時の最上段のy座標を求める
                double meshTop = 0;
                double startY = hFrom / 2.0 + meshTop;
                double currentY;
                // Each pass walks half the rows up from the vertical middle, with scales shrinking
                // by scaleStep per row. For 1000 px, rows of 100 and steps of 0.02, this reaches y
                // = 70. That is still below the top, so scaleStep grows by 0.01 and the walk is
                // retried.
                while (true) {
                    double scale = (deviceMesh / 2 + 1) * scaleStep + rowScale;
                    currentY = startY;
                    for (int n = deviceMesh / 2; n > 0; n--) {
                        scale -= scaleStep;
                        currentY -= meshHeight * scale;
                    }
                    if (currentY <= meshTop) {
                        break;
                    }
                    scaleStep += 0.01;
                }

                //行ごとに左端の位置を求めてメッシュの頂点を並べる
                int k = 0;
                // Rows are laid out from currentY downwards. rowY always equals currentY, because
                // its area term is multiplied by zero. Each row then advances by
                // meshHeight·rowScale, and rowScale grows by scaleStep, so lower rows get taller.
                for (int row = 0; row < vertexCount; row++) {
                    int leftX = -xx;
                    int bottomY = hFrom + 0;
                    int dy = 0 - bottomY;
                    int startX = 0 + leftX;
                    double area1 = (meshTop - (currentY - bottomY) * leftX - dy * (startX - leftX)) / 2.0;
                    double area2 = area1 + (meshTop - leftX * (bottomY - currentY) - dy * (leftX - wFrom + 0)) / 2.0;
                    int rowX = (int) (startX + (wFrom - leftX) * area1 / area2);
                    int rowY = (int) (currentY + (currentY - currentY) * area1 / area2);
                    //左右対称になるよう横の間隔を決める
                    int stepX = (wFrom - rowX * 2) / deviceMesh;
                    for (int col = 0; col < vertexCount; col++) {
                        verts[k] = rowX;
                        k++;
                        verts[k] = rowY;
                        k++;
                        rowX += stepX;
                    }
                    currentY += meshHeight * rowScale;
                    rowScale += scaleStep;
                }
                // No colour array is passed, so the warped bitmap is drawn untinted.
                canvas.drawBitmapMesh(mFromBmp, deviceMesh, deviceMesh, verts, 0, null, 0, null);
            } catch (OutOfMemoryError e){
                //メモリ不足の場合はガベージコレクタを動かす
                System.gc();
            }
        } catch (Exception e) {
            new GAException(e).printStackTrace();
        }
    }

    /*
     * Point型へ変換する
     */
    protected Point getPoint(DPoint point) {
        // Only GAException is caught here, leaving convPoint null; other runtime exceptions reach
        // transformDraw's catch.
        Point convPoint = null;
        try {
            //ズーム中はMatrixの拡大率・オフセットを考慮して補正する
            if (baseMap.getZooming()) {
                //まずズーム拡大率を取得する
                double scale = baseMap.getMatrixScale();
                //元の縮尺をズーム拡大率で割ったものを変換時の縮尺とする
                double newScale = baseMap.getScale() / scale;
                //中心座標を取得
                DPoint center = baseMap.getCenter();
                //Matrixの左上
                DPoint lt = baseMap.D2L(new Point((int)baseMap.getMatrixOffsetX(),(int)baseMap.getMatrixOffsetY()));
                //Matrixにおける中心座標からの距離の差を取得
                double diffMatrixLeft = lt.x - center.x;
                double diffMatrixTop = lt.y - center.y;
                //距離の差を拡大率で割り、centerからの距離として足し戻す
                double conv_x = center.x + (lt.x - center.x) - diffMatrixLeft / scale;
                double conv_y = center.y + (lt.y - center.y) - diffMatrixTop / scale;
                DPoint conv = new DPoint(conv_x,conv_y);
                //仮想座標での変換
                convPoint = this.baseMap.virtualL2D(newScale, conv, point);

            } else {
                //変換処理(ズーム中でない時)
                convPoint = baseMap.L2D(point);
            }
        } catch (GAException e) {
            e.printStackTrace();
        }
        return convPoint;
    }

    /*--------------------------------------敷設図 Destroy--------------------------------------*/
    /**
     * 破棄を行う。
     */
    @Override
    public void destroy() throws DestroyFailedException {
        // Destroying only recycles the held bitmap, so the overlay can still be drawn with a new
        // image.
        this.clearImage();
    }

    /**
     * 破棄されているかの判断を行う。
     */
    @Override
    public boolean isDestroyed() {
        //何もしない
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch event unconsumed.
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //ベースマップが無ければ飛ばす
        if (baseMap != null){
            // The overlay image is painted before the children, so the child view lies on top.
            // Without a base map, neither is painted.
            draw(canvas);
            //親のdraw
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // The layout bounds passed in are ignored, and every child receives this view's full size.
        int count = this.getChildCount();
        for(int j = 0; j < count; j++) {
            View v = this.getChildAt(j);
            v.layout(0,0,this.getWidth(),this.getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent call records this view's own measured size, and each child is then measured
        // with the same specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = this.getChildCount();
        for(int i = 0 ; i < count ; i++) {
            View v = this.getChildAt(i);
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
