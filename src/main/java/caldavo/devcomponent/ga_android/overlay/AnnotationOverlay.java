/*
 * Keeps a list of annotation items on a map overlay, draws one shared marker bitmap at each item's
 * screen point, and shows the callout view of each highlighted item as a child view. draw() works
 * out marker and callout positions, with offset applied, and attaches or detaches each callout so
 * that it matches the item's highlighted flag. onTouch records the finger-down point. On finger-up
 * with little movement, it hit-tests the items in list order against the marker box or an open
 * callout. The first hit is reported to the listener and highlighted when it allows a callout, and
 * every other item is unhighlighted with its view removed. The add and remove methods keep the
 * list and the attached children consistent.
 */
package caldavo.devcomponent.ga_android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import javax.security.auth.DestroyFailedException;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.XYPoint;

/**
 * ジオアクセスの注釈オーバーレイ機能を使用するクラスです。 このクラスは、注釈を表示する機能を提供します。
 * 配置するには、{@link AnnotationItem}のインスタンスを配置します。
 *
 * @see AnnotationItem
 */
public class AnnotationOverlay extends GAOverlay {
    // 注釈のマスタ画像
    protected Bitmap annotationImage = null;

    // 注釈マネージャのアイテム配列
    protected ArrayList<AnnotationItem> items = new ArrayList<AnnotationItem>();

    // タップを検知するための座標
    protected float lastTouchX = 0;
    /**
     * Set on ACTION_DOWN and compared on ACTION_UP to tell a tap from a drag.
     */
    protected float lastTouchY = 0;

    // 地図スクロールオフセット
    public XYPoint offset = null;

    // 注釈オーバーレイリスナーのイベント
    protected AnnotationOverlay.AnnotationOverlayListener listener = null;

    /**
     * 注釈オーバーレイを構築します。このオーバーレイをaddOverlayでBaseMapに追加します。
     *
     * @param context このUIのコンテキスト
     * @throws GAException オーバーレイの生成に失敗した場合、例外が発生します。
     */
    public AnnotationOverlay(Context context) throws GAException {
        super(context);
    }

    /**
     * 注釈オーバーレイのイベントを処理するリスナーを設定します。
     */
    public void setAnnotationOverlayListener(
            AnnotationOverlay.AnnotationOverlayListener listener) {
        // 注釈オーバーレイリスナーを設定する
        this.listener = listener;
    }

    /**
     * 注釈のマスターとなるイメージを設定します。
     *
     * @param annotationImage 注釈のベースとなる画像です。
     */
    public void setAnnotationImage(Bitmap annotationImage) {
        // アノテーションイメージを設定する
        // 存在するイメージはリサイクルする
        if (this.annotationImage != null && this.annotationImage != annotationImage)
            this.annotationImage.recycle();
        // The old bitmap is recycled unless it is the same instance, so the caller must not use it
        // afterwards. With null, no marker is drawn and the tap boxes fall back to 20x20.
        this.annotationImage = annotationImage;
    }

    /**
     * 注釈マネージャに格納されている指定位置のアイテムを取得します。
     *
     * @param index インデックス
     * @return 注釈アイテム
     * @throws GAException 例外が発生した場合、例外が発生します。
     */
    public AnnotationItem getAnnotation(int index) throws GAException {
        // 注釈アイテムを取得する
        AnnotationItem result = null;
        // An out-of-range index is passed to GAExceptionManager with code 1400703, and result
        // stays null on that path.
        if (index >= 0 && index < items.size()) {
            result = items.get(index);
        } else {
            // 引数の値が不正です。
            StackTraceElement errorPosition = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(errorPosition, new String[] { "index" },
                    1400703);
        }
        return result;
    }

    /**
     * 注釈マネージャに格納されている全てのアイテムを取得します。
     *
     * @return AnnotationItemの配列
     */
    public AnnotationItem[] getAnnotations() {
        // アノテーションアイテムの配列を取得する
        AnnotationItem[] result = new AnnotationItem[items.size()];
        // Copies the references into a new array, so changing the array leaves the list alone, but
        // the item objects are shared.
        for (int i = 0; i < items.size(); i++) {
            result[i] = items.get(i);
        }
        return result;
    }

    /**
     * 注釈マネージャに注釈アイテムを追加します。
     *
     * @param item 注釈アイテム
     * @throws GAException 例外が発生した場合、例外が発生します。
     */
    public void addAnnotation(AnnotationItem item) throws GAException {
        // アノテーションアイテムを追加する
        if (item != null) {
            // No duplicate check is made. The item then gets this overlay's context.
            items.add(item);

            // コンテキストを設定する
            item.context = getContext();
        } else {
            // 引数の値が不正です。
            StackTraceElement errorPosition = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(errorPosition,
                    new String[] { "item" }, 1400701);
        }
    }

    /**
     * 注釈マネージャから注釈アイテムを削除します。このオーバーレイをBaseMapに追加した後に呼び出すと、マップから注釈が削除されます。
     *
     * @param item 注釈アイテム
     * @throws GAException 例外が発生した場合、例外が発生します。
     */
    public void removeAnnotation(AnnotationItem item) throws GAException {
        // アノテーションアイテムを削除する
        if (item != null) {
            // draw attaches an item's layout only while the item is highlighted, so only then is
            // there a child view to remove.
            if (item.getHighlighted()) {
                // 一度Viewを消す
                removeView(item.getAnnotationLayout());
            }
            // Clearing the flag means the item starts without an open callout if it is added
            // again.
            item.setHighlighted(false);

            // リストから削除する
            items.remove(item);
        } else {
            // 引数の値が不正です。
            StackTraceElement errorPosition = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(errorPosition,
                    new String[] { "item" }, 1400701);
        }
    }

    /**
     * 注釈マネージャから追加された注釈アイテムをすべて削除します。このオーバーレイをBaseMapに追加した後に呼び出すと、マップから注釈が削除されます。
     */
    public void removeAllAnnotation() {
        // Does the same cleanup as removeAnnotation for each item before the list is emptied.
        for (AnnotationItem item : items) {
            if (item.getHighlighted()) {
                // 一度Viewを消す
                removeView(item.getAnnotationLayout());
            }
            item.setHighlighted(false);
        }

        // リストを空にする
        items.clear();
    }

    /**
     * Runs only once the overlay has a base map. Items whose point cannot be turned into a screen
     * point are skipped.
     */
    @Override
    public void draw(Canvas canvas) {
        // このメソッドは、オーバーレイの描画を行います。
        if (this.baseMap != null) {
            try {
                // Android キャンバスにアノテーション項目を描画する
                int ox = 0;
                int oy = 0;

                // オフセット座標を取得
                if (offset != null) {
                    // The offset moves markers and callouts together. onTouch adds it as well, so
                    // the hit boxes follow the drawing.
                    ox = offset.x;
                }
                if (offset != null) {
                    oy = offset.y;
                }

                // 項目がある場合のみ処理
                if (items.size() != 0) {
                    // 各アイテムの画像を描画する
                    for (AnnotationItem item : items) {
                        // アイテムの表示座標を求める
                        Point p = this.getPoint(item.getPoint());

                        // 座標が取得できなかった場合（画面外）は処理しない
                        if (p == null)
                            continue;

                        // 表示座標にアノテーションイメージを描画する
                        if (annotationImage != null) {
                            // The marker is centered on the point. For example, p = (100, 200)
                            // with a 40x40 image and zero offset draws at (80, 180).
                            canvas.drawBitmap(annotationImage, (float) (p.x
                                            - (double) annotationImage.getWidth() / 2 + ox),
                                    (float) (p.y - (double) annotationImage.getHeight() / 2 + oy),
                                    this.paint);
                        }

                        View layout = item.getAnnotationLayout();
                        if (layout != null) {
                            // アノテーションの描画が必要な場合は直接描画はせず表示する
                            boolean isExist = false;
                            // Checks whether the callout is already a child, so that addView and
                            // removeView run only when its state changes.
                            int childCount = this.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = this.getChildAt(i);
                                if (child.equals(layout)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            float x = (p.x + ox), y = (p.y + oy);
                            // レイアウトの表示位置
                            int left = (int) (x + 20), top = (int) y;
                            int right = layout.getRight(), bottom = layout.getBottom();
                            if (item.getHighlighted()) {
                                // テールがあるなら描画する
                                if (item.ballonImage != null) {
                                    // The tail's bottom sits on the marker's top edge. With p.y
                                    // 300, a 40 px marker and a 60 px tail, h = 300 - 20 - 60 =
                                    // 220. The tail is drawn at x, the callout starts 20 px to its
                                    // right at top 220, and its size comes from the item.
                                    float h = (float) (p.y - (this.annotationImage == null ? 0 : (double) this.annotationImage.getHeight() / 2) - item.ballonImage.getHeight() + oy);
                                    canvas.drawBitmap(item.ballonImage, x, h, this.paint);
                                    top = (int) h;
                                    right = left + item.getLayoutWidth();
                                    bottom = top + item.getLayoutHeight();
                                }
                                else {
                                    // Without a tail, the view keeps its current width and height
                                    // and moves to the new position.
                                    right = left + layout.getWidth();
                                    bottom = top + layout.getHeight();
                                }

                                // レイアウトに表示位置をセット
                                if (layout.getLeft() != left ||
                                        layout.getTop() != top ||
                                        layout.getRight() != right ||
                                        layout.getBottom() != bottom) {
                                    // Relayout happens only when the bounds change, not on every
                                    // frame.
                                    layout.layout(left, top, right, bottom);
                                }

                                // 表示していないのなら追加する
                                if (!isExist) {
                                    addView(layout);
                                }
                            }
                            else {
                                // 今は隠れてる場合は表示されてる場所から削除
                                if (isExist) {
                                    // The item is not highlighted, so an attached callout is
                                    // detached.
                                    removeView(layout);
                                }
                            }
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // An out-of-memory error stops the rest of this frame's drawing and asks for a
                // garbage collection.
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 基底のイベントは捨てる
        switch (event.getAction()) {
            // ACTION_DOWN only records the point, and the method returns false.
            case MotionEvent.ACTION_DOWN:
                // 座標を取得する
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                boolean tapped = false;
                try {
                    // 指を離したか、選択したか
                    float ux = event.getX();
                    float uy = event.getY();
                    // 移動幅が小さい場合は選択とみなす
                    float diffx = Math.abs(lastTouchX - ux);
                    float diffy = Math.abs(lastTouchY - uy);
                    // A finger-up within 20 px of the down point on both axes counts as a tap. A
                    // larger move, and every other action, ends with false.
                    if (diffx <= 20 && diffy <= 20) {
                        // 幅を取得する
                        int ox = (offset == null) ? 0 : offset.x;
                        int oy = (offset == null) ? 0 : offset.y;
                        // The tap box is the marker size, or 20x20 when no marker image is set.
                        int xw = (this.annotationImage == null) ? 20 : this.annotationImage.getWidth();
                        int xh = (this.annotationImage == null) ? 20 : this.annotationImage.getHeight();

                        // 選択されたアイテム
                        AnnotationItem selectItem = null;

                        // 各アイテムが選択されたか判定する
                        for (AnnotationItem item : items) {
                            // アイテムの表示座標を求める
                            Point p = baseMap.L2D(item.getPoint());

                            // Layout bounds are those last set by draw, and they are compared with
                            // the raw touch point.
                            View layout = item.getAnnotationLayout();
                            boolean insideClickLayout = false;
                            if (layout != null
                                    && layout.getLeft() <= ux && layout.getRight() >= ux
                                    && layout.getTop() <= uy && layout.getBottom() >= uy) {
                                // レイアウトをタップしたなら選択
                                insideClickLayout = true;
                            }
                            // 座標が取得できなかった場合（画面外）は処理しない
                            if (p == null) {
                                // Items with no screen point are skipped even if the touch lies
                                // inside their old layout bounds.
                                continue;
                            }

                            // 注釈画像の範囲内、または表示中のレイアウトをタップしたか
                            if (!(p.x - (double) xw / 2 + ox <= ux
                                    && ux <= p.x + (double) xw / 2 + ox
                                    && p.y - (double) xh / 2 + oy <= uy
                                    && uy <= p.y + (double) xh / 2 + oy)
                                    && (!insideClickLayout || !item.getHighlighted())) {
                                // レイアウト、もしくは領域内では無いため処理しない
                                continue;
                            }

                            // Reached when the touch is inside the marker box, or inside the open
                            // callout of a highlighted item. For example, a 40 px marker at (100,
                            // 200) with zero offset accepts x 80 to 120 and y 180 to 220. The
                            // listener is called before any highlight changes.
                            if (listener != null) {
                                this.listener.didTapAnnotation(this, item);
                            }

                            // コールアウトを表示するか
                            item.setHighlighted(item.canShowCallout);
                            // The highlight follows canShowCallout, so an item without a callout
                            // is selected but shows nothing. The first matching item in list order
                            // wins.
                            selectItem = item;
                            tapped = true;

                            // 一致したのでこれ以上要らない
                            break;
                        }

                        // 選択された注釈以外は Highlighted 状態を解除し、吹き出しを削除する
                        for (AnnotationItem alongAnnotItem : items) {
                            // Every item except the selected one is unhighlighted and its callout
                            // detached, or every item when nothing was hit. So a tap on an empty
                            // spot closes any open callout.
                            if (!alongAnnotItem.equals(selectItem)) {
                                //一度Viewを消す
                                if (alongAnnotItem.getHighlighted())
                                    removeView(alongAnnotItem.getAnnotationLayout());
                                alongAnnotItem.setHighlighted(false);
                            }
                        }
                        // The redraw lets draw attach and position the selected item's callout.
                        invalidate();

                        return tapped;
                    }

                } catch (GAException e) {
                    // A GAException ends the tap handling early. tapped tells whether an item was
                    // already chosen, and the unhighlight pass and the redraw are skipped.
                    e.printStackTrace();
                    return tapped;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    public void destroy() throws DestroyFailedException {
        // このメソッドは、このオブジェクトが使用しているメモリなどを開放します。
        super.destroy();
        // After the base cleanup the marker bitmap is recycled, and the field is cleared so that a
        // later draw skips the marker.
        if (this.annotationImage != null) this.annotationImage.recycle();
        this.annotationImage = null;
    }

    /**
     * 注釈オーバーレイのコールバックを受け取る場合実装すべきリスナークラスです。 オーバーレイに対してsetAnnotationOverlayListenerメソッドで設定します。
     */
    public interface AnnotationOverlayListener {
        /**
         * 注釈がタップされた場合にコールされるリスナーメソッドです。
         *
         * @param manager AnnotationOverlayオブジェクト
         * @param item クリックされたアノテーションアイテム
         */
        void didTapAnnotation(AnnotationOverlay manager, AnnotationItem item);
    }
}
