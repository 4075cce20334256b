/*
 * ListView that, in sortable mode, lets the user drag a row after a long press and reports
 * positions to a DragListener, which does the reordering. ACTION_DOWN stores a copy of the event.
 * The long click then calls startDrag, which draws the row under that point into a bitmap shown in
 * a separate overlay window through WindowManager. Each ACTION_MOVE moves the overlay,
 * auto-scrolls near the edges and updates the target. ACTION_UP ends the drag and lets the
 * listener request a redraw, while cancel or outside ends it without asking. Helpers also color
 * rows by schedule status and checkbox state.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.caldavo.system.CALDAVOLocationService.R;

import java.util.List;

/**
 * ドラッグソート可能なListView.
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {

    /**
     * ドラッグリスナー
     */
    public interface DragListener {
        /**
         * ドラッグ開始時に呼び出されるリスナーメソッド.
         * @param position ドラッグ開始ポジション
         * @return ドラッグ開始可能の時はtrue、不可能の時はfalse
         */
        boolean onBeforeStartDrag(int position);

        /**
         * ドラッグ開始時に呼び出されるリスナーメソッド.
         * @param position ドラッグ開始ポジション
         * @return ドラッグ後のポジション
         */
        int onStartDrag(int position);

        /**
         * ドラッグ中に呼び出されるリスナーメソッド.
         * @param from 起点となっているポジション
         * @param to 現在指定されているポジション
         * @return 新しい移動先ポジション
         */
        int onDuringDrag(int from, int to);

        /**
         * ドラッグ終了時に呼び出されるリスナーメソッド.
         * @param from 起点となっているポジション
         * @param to 現在指定されているポジション
         * @return ListViewに描画の変更を通知する場合にはtrue、通知しない場合はfalse
         */
        boolean onStopDrag(int from, int to);
    }

    /**
     * ドラッグリスナーを実装した汎用的なクラス.
     */
    public static class SimpleDragListener implements DragListener {
        /**
         * The default listener passes positions through unchanged, so the drag starts at the
         * pressed row and the target follows the finger.
         */
        public boolean onBeforeStartDrag(int position) {
            return false;
        }

        public int onStartDrag(int position) {
            return position;
        }

        public int onDuringDrag(int from, int to) {
            return to;
        }

        /**
         * Asks for a redraw when to is valid, or when from is valid and differs; from 2 and to 2
         * give true through to >= 0, while from -1 and to -1 give false.
         */
        public boolean onStopDrag(int from, int to) {
            return (from != to  && from >= 0) || to >= 0;
        }
    }

    private static final String TAG = "SortableListView";
    private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Pixels the list shifts per move event in the outer (fast) and inner (slow) edge zones of
     * duringDrag.
     */
    private static final int SCROLL_SPEED_FAST = 25;
    private static final int SCROLL_SPEED_SLOW = 8;

    private boolean mSortable = false;
    private boolean mDragging = false;
    private DragListener mDragListener = new SimpleDragListener();
    /**
     * By default the drag image sits on half-transparent white, and setBackgroundColor replaces
     * it.
     */
    private int mBitmapBackgroundColor = Color.argb(128, 255, 255, 255);
    private Bitmap mDragBitmap = null;
    private ImageView mDragImageView = null;
    /**
     * Kept as a private copy because startDrag and its first duringDrag call read these
     * coordinates after the original event has been dispatched.
     */
    private MotionEvent mActionDownEvent;
    private WindowManager.LayoutParams mLayoutParams = null;

    /**
     * Adapter positions of the drag source and the current target; they keep their values after a
     * drag until the next startDrag or setPositionClear.
     */
    private int mPositionFrom = INVALID_POSITION;
    private int mPositionTo = INVALID_POSITION;

    public SortableListView(Context context) {
        super(context);
        // Registers itself so that the ListView's own long-press detection starts a drag.
        setOnItemLongClickListener(this);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(this);
    }

    /**
     * ドラッグリスナーを設定する。
     */
    public void setDragListener(DragListener listener){
        this.mDragListener = listener;
    }

    /**
     * ソートモードを設定する。
     * リストをソートするかどうか設定してください。ソートモードの際、長押しでドラッグできるようになります。
     * @param sortable ソートモードにする場合はtrue、そうではない場合はfalse
     */
    public void setSortable(boolean sortable) {
        this.mSortable = sortable;
    }

    /**
     * ドラッグ中に表示されるギミックの背景を設定する。
     * Viewの背景を参考にしています。
     * @param color 背景色
     */
    @Override
    public void setBackgroundColor(int color) {
        // Overrides without calling super, so it never changes the list's own background; it only
        // sets the overlay color used by the next startDrag.
        this.mBitmapBackgroundColor = color;
    }

    /**
     * ソートモードを取得する。
     * @return ソートモードならtrue
     */
    public boolean getSortable() {
        return mSortable;
    }

    /**
     * ドラッグポジションを初期化する。
     */
    public void setPositionClear(){
        mPositionFrom = INVALID_POSITION;
        mPositionTo   = INVALID_POSITION;
    }
    // MotionEvent回りをヘルパーメソッド化
    private int eventToPosition(MotionEvent e) {
        return pointToPosition((int)e.getX(), (int)e.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSortable) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            // ACTION_DOWN and unhandled cases reach super, so scrolling and long-press detection
            // keep working; only a move or release during an active drag is consumed.
            case MotionEvent.ACTION_DOWN:  storeMotionEvent(event);    break;
            case MotionEvent.ACTION_UP:    if (stopDrag(event, true)) {return true;} break;
            case MotionEvent.ACTION_MOVE:  if (duringDrag(event)){return true;} break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:if (stopDrag(event, false)) return true; break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false when no drag starts leaves the long press unconsumed.
        return startDrag();
    }

    private void storeMotionEvent(MotionEvent event){
        if(mActionDownEvent != null){
            mActionDownEvent.recycle();
        }
        // The previous copy is recycled first, so at most one stored event is held.
        mActionDownEvent = MotionEvent.obtainNoHistory(event);
    }

    private boolean startDrag() {
        if (!mSortable) {
            return false;
        }
        // Source and target both start at the row under the stored down point; a negative value
        // means no row is there, so no drag begins.
        final int itemnum = mPositionFrom = mPositionTo = eventToPosition(mActionDownEvent);
        if (itemnum < 0) {
            return false;
        }
        final DragListener listener = mDragListener;
        mDragging = true;
        Log.v(TAG, "startDrag mDragging" +  mDragging);
        // The adapter position is converted to a child index among the visible rows before that
        // row is drawn into a bitmap of its size.
        final View item = getChildByIndex(itemnum);
        final Canvas canvas = new Canvas();
        final WindowManager windowManager = getWindowManager();
        mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), DRAG_BITMAP_CONFIG);
        canvas.setBitmap(mDragBitmap);
        item.draw(canvas);

        // Removes an overlay left from an earlier drag, so only one is attached to the window.
        if (null != mDragImageView)
            windowManager.removeView(mDragImageView);

        if (null == mLayoutParams)
            initLayoutParams();

        mDragImageView = new ImageView(getContext());
        mDragImageView.setBackgroundColor(mBitmapBackgroundColor);
        mDragImageView.setImageBitmap(mDragBitmap);
        windowManager.addView(mDragImageView, mLayoutParams);

        // The listener may map the start row to a different source position.
        if (null != listener)
            mPositionFrom = listener.onStartDrag(itemnum);

        // One move step with the down event places the overlay and sets the target at once; its
        // true result consumes the long click.
        return duringDrag(mActionDownEvent);
    }

    private boolean duringDrag(MotionEvent event) {
        if(!mDragging || mDragImageView == null){
            return false;
        }
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        final int height = getHeight();
        final int middleBox = height / 2;
        final int topScrollArea = height / 4;
        final int bottomScrollArea = height / 9;

        // スクロール速度
        int mvSpeed = 0;
        // ロングタップ判定
        if ((event.getEventTime() - event.getDownTime()) < 500L){
            mvSpeed = 0;
        }
        else{
            // With a height of 900, the fast zone is y below 100 or above 800 and the slow zone is
            // y below 225 or above 675; within 500 ms of the down event no scrolling happens.
            if (y < topScrollArea) {
                if (y < bottomScrollArea) {
                    mvSpeed = -SCROLL_SPEED_FAST;
                } else {
                    mvSpeed = -SCROLL_SPEED_SLOW;
                }
            } else if (y > (height - topScrollArea)) {
                if (y > (height - bottomScrollArea)) {
                    mvSpeed = SCROLL_SPEED_FAST;
                } else {
                    mvSpeed = SCROLL_SPEED_SLOW;
                }
            }
        }
        if (mvSpeed != 0) {
            // Scrolls relative to the row at the vertical middle; if that point hits a divider or
            // gap, it probes lower by the divider height plus 64 px.
            int pos = pointToPosition(0, middleBox);
            if (pos == INVALID_POSITION) {
                pos = pointToPosition(0, middleBox + getDividerHeight() + 64);
            }
            final View v = getChildByIndex(pos);
            if (v != null) {
                // A row top of 300 with speed 25 becomes 275, so the rows move up and later items
                // come into view.
                setSelectionFromTop(pos, v.getTop() - mvSpeed);
            }
        }

        if (mDragImageView.getHeight() < 0) {
            mDragImageView.setVisibility(View.INVISIBLE);
        } else {
            mDragImageView.setVisibility(View.VISIBLE);
        }
        // Raw screen Y is used because the overlay is a separate window placed from the top-left;
        // its x keeps the value set in initLayoutParams.
        updateLayoutParams((int)event.getRawY());
        getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);

        final DragListener listener = mDragListener;
        if (listener != null) {
            // The previous target is passed as from, and pointToPosition can return
            // INVALID_POSITION between rows, so the stored target can become -1.
            mPositionTo = listener.onDuringDrag(mPositionTo, pointToPosition(x, y));
        }

        return true;
    }

    private boolean stopDrag(MotionEvent event, boolean postion) {
        if(!mDragging){
            return false;
        }
        Log.v(TAG, "stopDrag");
        // Only a release consults the listener; cancel and outside end the drag without reporting
        // positions.
        if (postion) {
            final DragListener listener = mDragListener;
            // A listener that returns true asks for the list to be redrawn.
            if (listener != null && listener.onStopDrag(mPositionFrom, mPositionTo)) {
                invalidateViews();
            }
        }
        mDragging = false;

        // Returns true only when an overlay was removed, consuming the event; the stored down
        // event is recycled here and replaced at the next ACTION_DOWN.
        if (null != mDragImageView) {
            getWindowManager().removeView(mDragImageView);
            mDragImageView = null;
            mDragBitmap = null;
            mActionDownEvent.recycle();
            mActionDownEvent = null;
            return true;
        }
        return false;
    }

    private View getChildByIndex(int pos) {
        return getChildAt(pos - getFirstVisiblePosition());
    }

    protected WindowManager getWindowManager(){
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    protected void initLayoutParams(){
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.height = LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable let touches pass through the overlay to the list;
        // no-limits allows placement partly off screen, and the translucent format keeps the
        // background alpha.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.windowAnimations = 0;
        mLayoutParams.x = getLeft();
        mLayoutParams.y = getTop();
    }

    protected void updateLayoutParams(int pointerY) {
        // Places the drag image 32 px above the finger's raw Y.
        mLayoutParams.y = pointerY - 32;
    }

    protected void initCheckBox() {
        try {
            // Indexes direct children by i, so only attached rows are reached; once i passes the
            // last child, the null view throws and the empty catch ends the loop.
            for(int i = 0; i < this.getCount(); i++){
                View view = getChildAt(i);
                CheckBox checkBox = view.findViewById(R.id.checkbox_Change);
                checkBox.setChecked(false);
            }
        } catch(Exception e) {
        }
    }

    protected void setCheckBoxBackgroundResource(List<ActScheduleList.ScheduleData> scheduleList) {
        try{
            // Treats i as an adapter position paired with scheduleList.get(i), so the list must be
            // in adapter order; rows that are not on screen give null and are skipped.
            for(int i = 0; i < this.getCount(); i++){
                View view = getChildByIndex(i);
                if(view != null){
                    CheckBox checkBox = view.findViewById(R.id.checkbox_Change);
                    setCheckBoxBackgroundResource(view, checkBox, scheduleList.get(i));
                }
            }
        }
        catch(Exception e){
        }
    }

    protected void setCheckBoxBackgroundResource(View view, CheckBox checkBox, ActScheduleList.ScheduleData data){
        try{
            //　未処理 (表)
            int color_Org = Color.rgb(255, 192, 0);
            // Padding is read before the background change and reapplied after it, because a
            // background drawable can replace a view's padding; a left padding of 10 gives
            // 10,16,10,16 when checked and 10,10,10,10 when not.
            int padding = view.getPaddingLeft();
            if(checkBox.isChecked()){
                // Checked rows get a bordered drawable and unchecked rows a solid color: status
                // "1" orange, "2" to "4" gray, anything else white; a null Status throws inside
                // the try and leaves the view unchanged.
                if(data.Status.equals("1")){
                    view.setBackgroundResource(R.drawable.chk_border_orange);
                } else if(data.Status.equals("2")){
                    //　配信済み (裏)
                    view.setBackgroundResource(R.drawable.chk_border_gray);
                } else if(data.Status.equals("3")){
                    //　受信済み (裏)
                    view.setBackgroundResource(R.drawable.chk_border_gray);
                } else if(data.Status.equals("4")){
                    //　(裏)
                    view.setBackgroundResource(R.drawable.chk_border_gray);
                } else {
                    view.setBackgroundResource(R.drawable.chk_border_white);
                }
                view.setPadding(padding, padding + 6, padding, padding + 6);
            } else {
                //　未処理 (表)
                if(data.Status.equals("1")){
                    view.setBackgroundColor(color_Org);
                } else if(data.Status.equals("2")){
                    //　配信済み (裏)
                    view.setBackgroundColor(Color.GRAY);
                } else if(data.Status.equals("3")){
                    //　受信済み (裏)
                    view.setBackgroundColor(Color.GRAY);
                } else if(data.Status.equals("4")){
                    //　(裏)
                    view.setBackgroundColor(Color.GRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
                view.setPadding(padding, padding, padding, padding);
            }
        }catch(Exception e){
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Recycles a stored down event still held when no drag has ended and released it.
        if(mActionDownEvent != null){
            mActionDownEvent.recycle();
        }
        super.finalize();
    }
}
