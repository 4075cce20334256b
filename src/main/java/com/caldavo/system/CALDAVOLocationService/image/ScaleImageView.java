/*
 * Displays one image through a Matrix so it can be pinch-zoomed and dragged, and reports taps and
 * horizontal swipes to the hosting Context, which must implement OnScaleImageViewListener. On each
 * layout, setFrame fits the image to the view and sets the zoom-out limit. zoomTo scales about a
 * point within mMinScale..mMaxScale, and cutting then clamps or centers the translation so the
 * image stays over the view. In onTouchEvent, two fingers change the scale, and one finger either
 * pans a wider-than-view image or becomes a tap or swipe that is reported when the last finger
 * lifts. Setting a new image rebuilds the matrix and discards any zoom.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends AppCompatImageView implements View.OnTouchListener {

    private int mWidth;	        //画像表示サイズ(幅)
    private int mHeight; 	    //画像表示サイズ(高さ)
    private int mIntrinsicWidth;	//画像の実サイズ(幅)
    private int mIntrinsicHeight;	//画像の実サイズ(高さ)
    private float mScale; 		//拡大縮小処理のスケーリング値
    /**
     * Shared by setFrame, zoomTo, cutting and panning; every change takes effect through
     * setImageMatrix.
     */
    private Matrix mMatrix; 	//拡大縮小処理の行列

    //拡大縮小処理の一時保存用行列
    private final float[] mMatrixValues = new float[9];
    //タッチ操作用変数
    private int mPrevMoveX; //前回移動時のX座標
    private int mPrevMoveY; //前回移動時のY座標

    private float mPrevDistance; //前回のタッチ間の距離
    private boolean isScaling; 	//拡大縮小中か否か

    /**
     * setFrame lowers this to the fitted scale when the image had to shrink; zoomTo never goes
     * below it.
     */
    private float mMinScale = 1.0f;  //表示時のリサイズ値(最小)
    private float mMaxScale = 8.0f;  //画像の最大拡大率

    private Context mContext;

    private OnScaleImageViewListener ScaleImageViewListener = null;
    /**
     * Decided while the finger moves, then reported and cleared only when the last finger lifts.
     */
    private boolean TouchFlag = false;
    private boolean SwipeFlag = false;
    private float DownPointX = 0;
    private float DownPointY = 0;

    /**
     * Horizontal distance from the touch-down X to the latest X, positive when the finger moves
     * left; passed to onSwipeImage.
     */
    private float MovePoint = 0;

    String TAG = ScaleImageView.class.getSimpleName();

    public interface OnScaleImageViewListener {
        public void onSwipeImage(MotionEvent event, float move_point);
        public void onTouchImage();
    }

    //***********************************
    //  public
    //***********************************

    //コンストラクタ
    public ScaleImageView(Context context) {
        super(context);
        mContext = context;
        initialize();
    }
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initialize();
        // initialize resets the matrix, and a bitmap of the same size causes no layout of its
        // own, so one is asked for to fit the new image in setFrame.
        requestLayout();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initialize();
    }

    //----------------------------------------------------------------------
    //機能：初期化
    //補足：
    //----------------------------------------------------------------------
    private void initialize() {
        // The MATRIX scale type makes the view draw by the image matrix alone, so all fitting and
        // zooming is done here by hand.
        setScaleType(ImageView.ScaleType.MATRIX);
        mMatrix = new Matrix();
        Drawable d = getDrawable();
        if(d != null){
            mIntrinsicWidth = d.getIntrinsicWidth();
            mIntrinsicHeight = d.getIntrinsicHeight();
            setOnTouchListener(this);
        }
        // The cast throws ClassCastException unless the Context given to the constructor
        // implements OnScaleImageViewListener.
        ScaleImageViewListener = (OnScaleImageViewListener) mContext;
    }
    @Override
    //----------------------------------------------------------------------
    //機能：setFrameメソッド
    //補足：表示サイズに合わせて画像を配置する
    //----------------------------------------------------------------------
    protected boolean setFrame (int l, int t, int r, int b) {
        try {
            mWidth = r-l;
            mHeight = b-t;
            mMatrix.reset();

            int dx = 0, dy = 0;

            // Fits the width first and falls back to the height. For example, a 4000x3000 image in
            // a 1080x1920 view gives 1080/4000 = 0.27, and 0.27*3000 = 810 fits in 1920, so 0.27
            // is kept.
            mScale = mWidth/ (float)mIntrinsicWidth;
            if(mScale * mIntrinsicHeight > mHeight){
                //縦の実サイズが合わない場合は縦にあわせる
                mScale = mHeight / (float)mIntrinsicHeight;
                mMatrix.postScale(mScale, mScale);
                dx = (r - mWidth) / 2;
            } else {
                mMatrix.postScale(mScale, mScale);
                dy = (b - mHeight) / 2;
            }
            // An image fitted below 1.0 takes its fitted scale as the zoom-out limit, so it can
            // still be zoomed in.
            mMinScale = Math.min(mScale, 1.0f);
            //平行移動
            mMatrix.postTranslate(dx, dy);
            //行列セット
            setImageMatrix(mMatrix);
            zoomTo(mScale, mWidth/2, mHeight/2);
            // cutting centers whatever is smaller than the view; in the example above, the
            // 810-pixel-high image ends 555 pixels from the top.
            cutting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.setFrame(l, t, r, b);
    }

    //*********************************
    //  private
    //*********************************

    //----------------------------------------------------------------------
    //機能：行列の値取得
    //補足：
    //----------------------------------------------------------------------
    protected float getValue(Matrix matrix, int whichValue) {
        // Fills the shared nine-value buffer, so the result is valid only until the next call.
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }
    //----------------------------------------------------------------------
    //機能：現在の拡大率取得
    //補足：
    //----------------------------------------------------------------------
    protected float getScale() {
        return getValue(mMatrix, Matrix.MSCALE_X);
    }
    //----------------------------------------------------------------------
    //機能：X方向の移動量取得
    //補足：
    //----------------------------------------------------------------------
    public float getTranslateX() {
        return getValue(mMatrix, Matrix.MTRANS_X);
    }
    //----------------------------------------------------------------------
    //機能：Y方向の移動量取得
    //補足：
    //----------------------------------------------------------------------
    protected float getTranslateY() {
        return getValue(mMatrix, Matrix.MTRANS_Y);
    }

    //----------------------------------------------------------------------
    //機能：最小・最大拡大率への切替
    //補足：
    //----------------------------------------------------------------------
    protected void maxZoomTo(int x, int y ) {

        // Toggles the zoom. When the current scale is more than 0.1 above the minimum, it zooms
        // back to the minimum; otherwise it zooms to the maximum. Both targets are passed as
        // factors of the current scale, e.g. 8.0/0.27 from a fitted 0.27.
        if(mMinScale != getScale() &&
                (getScale()-mMinScale)>0.1f) {
            zoomTo(mMinScale/getScale(), x, y);
        } else {
            zoomTo(mMaxScale/getScale(), x, y);
        }
    }

    //----------------------------------------------------------------------
    //機能：指定位置を中心に拡大縮小
    //補足：
    //----------------------------------------------------------------------
    public void zoomTo(float scale_value, int x, int y) {

        // scale_value multiplies the current scale. With the current scale at a 0.27 minimum, a
        // pinch factor of 0.98 would give 0.2646, so it is ignored.
        if( getScale() * scale_value < mMinScale ) {
            return;
        }
        // Factors below 1.0 skip this check, so an image above mMaxScale can still shrink.
        if( scale_value >= 1.0f && getScale() * scale_value > mMaxScale ) {
            return;
        }

        float[] mv = new float[10];
        mMatrix.getValues(mv);

        if ( mv[0] != scale_value || mv[4] != scale_value ) {
            mMatrix.postScale(scale_value, scale_value);
        }
        // postScale works about the origin, so this shift puts the view center back where it was.
        // For example, with a 1080-pixel width and factor 2, the image moves left by 540.
        mMatrix.postTranslate(-(mWidth*scale_value-mWidth)/2,
                -(mHeight*scale_value-mHeight)/2);

        // Then moves the focus point x, y toward the center by its offset from the center times
        // the factor.
        mMatrix.postTranslate(-(x-mWidth/2)*scale_value, 0);
        mMatrix.postTranslate(0, -(y-mHeight/2)*scale_value);

        setImageMatrix(mMatrix);
    }

    //----------------------------------------------------------------------
    //機能：画像が表示領域から外れないよう位置を補正
    //補足：
    //----------------------------------------------------------------------
    public void cutting() {

        int width = (int) (mIntrinsicWidth * getScale());
        int height = (int) (mIntrinsicHeight * getScale());

        //左端
        if (getTranslateX() < -(width - mWidth)) {
            mMatrix.postTranslate(-(getTranslateX() + width - mWidth), 0);
        }
        //右端
        if (getTranslateX() > 0) {
            mMatrix.postTranslate(-getTranslateX(), 0);
        }
        //上部
        if (getTranslateY() < -(height - mHeight)) {
            mMatrix.postTranslate(0, -(getTranslateY() + height - mHeight));
        }
        //下部
        if (getTranslateY() > 0) {
            mMatrix.postTranslate(0, -getTranslateY());
        }
        //画像のwidthがviewのwidthより小さい場合
        if (width < mWidth) {
            mMatrix.postTranslate((mWidth - width) / 2, 0);
        }
        //画像のheightがviewのheightより小さい場合
        if (height < mHeight) {
            mMatrix.postTranslate(0, (mHeight - height) / 2);
        }
        setImageMatrix(mMatrix);
    }

    //----------------------------------------------------------------------
    //機能：2点間の距離
    //補足：
    //----------------------------------------------------------------------
    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    //----------------------------------------------------------------------
    //機能：表示領域の対角線の長さ
    //補足：
    //----------------------------------------------------------------------
    private float dispDistance() {
        // Diagonal of the view, about 2203 for 1080x1920. Pinch distance changes are divided by
        // it, so the zoom step is relative to the view size.
        return (float) Math.sqrt( mWidth*mWidth + mHeight*mHeight );
    }
    //----------------------------------------------------------------------
    //機能：onTouchEvent
    //補足：押下時も移動時と同じ判定処理を行う
    //----------------------------------------------------------------------
    public boolean onTouchEvent(MotionEvent event) {

        int tCnt = event.getPointerCount();
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            // The DOWN cases break out of the switch, so the move handling below also runs on
            // touch-down. With one finger, the offset from DownPoint is then 0, and the touch
            // starts as a tap.
            case 0x105: {

                //2本指の時
                if( tCnt >= 2 ) {

                    //タッチ間の距離を求めて保存
                    mPrevDistance = distance(event.getX(0), event.getX(1),
                            event.getY(0), event.getY(1));

                    //拡大縮小処理を開始
                    isScaling = true;
                }
                //1本指の時
                else {
                    //指の現在位置を保存
                    mPrevMoveX = (int) event.getX();
                    mPrevMoveY = (int) event.getY();
                    DownPointX = (int) event.getX();
                    DownPointY = (int) event.getY();
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case 0x106: {

                // A pointer-up with other fingers still down does nothing; only the last lift
                // reports the tap or swipe and ends scaling.
                if ( event.getPointerCount() <= 1 ) {
                    //画像タッチ
                    if (TouchFlag)
                        ScaleImageViewListener.onTouchImage();
                    //スワイプによる左右のスクロール
                    if (SwipeFlag)
                        ScaleImageViewListener.onSwipeImage(event, MovePoint);

                    isScaling = false; 	//拡大縮小処理を中止
                    TouchFlag = false;
                    SwipeFlag = false;
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                break;

            default:
                return true;
        }

        //2本指の時
        if( tCnt >= 2 && isScaling) {

            //2点間の距離
            float newDistance = distance(event.getX(0), event.getX(1),
                    event.getY(0), event.getY(1));		//2点間の距離
            // Takes the change in finger distance as a fraction of the diagonal, adds 1, then
            // squares it. Spreading the fingers 44 pixels on a 2203-pixel diagonal gives 1.02
            // squared, about 1.04, applied about the view center rather than between the fingers.
            float scale = (newDistance - mPrevDistance) / dispDistance();

            mPrevDistance = newDistance;	//次回の為に今回の距離を保存
            scale += 1;
            scale *= scale;
            zoomTo(scale, mWidth/2, mHeight/2);
            cutting();
            TouchFlag = false;
            SwipeFlag = false;
        }
        //1本指の時
        else if (!isScaling){
            //タッチ判定
            // Once the image is wider than the view, a vertical move pans it and is no tap.
            if (-10< DownPointX-event.getX() && DownPointX-event.getX()< 10
                    && ((int) (mIntrinsicWidth * getScale()) <= mWidth
                        || (-10< DownPointY-event.getY() && DownPointY-event.getY()< 10))){
                // A move within 9 pixels of the down point in X (strict bounds of 10) is a tap
                // candidate, e.g. down at 500 and now at 505. The early return keeps such small
                // moves from panning or swiping.
                TouchFlag = true;
                return true;
            }else {
                TouchFlag = false;
            }

            // When the image is no wider than the view, one-finger moves are swipes, not pans.
            // mPrevMoveX stays at the down point here, so MovePoint is the total X distance; e.g.
            // down at 500 and now at 300 gives 200.
            if ((int) (mIntrinsicWidth * getScale()) <= mWidth){
                MovePoint = (mPrevMoveX - event.getX());
                SwipeFlag = true;
                return true;
            }else {
                SwipeFlag = false;
            }
            //指の移動量を求める
            int dx = mPrevMoveX - (int) event.getX();
            int dy = mPrevMoveY - (int) event.getY();
            mPrevMoveX = (int) event.getX();
            mPrevMoveY = (int) event.getY();

            //移動量分だけ画像を移動
            mMatrix.postTranslate(-dx, -dy);

            //画像が画面から離れないように切り取る

            cutting();

        }
        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returns the base class's touch handling; under View dispatch, this class's onTouchEvent
        // is called only when that returns false.
        return super.onTouchEvent(event);
    }
}
