/*
 * Builds a small callout view out of up to three children, chosen by the type set: an image, a
 * single-line text label and a clickable image button. They are laid out in a row or a column. The
 * setters only store values; create() then builds the children and adds up the total size in
 * layoutWidth and layoutHeight. onLayout later reads those totals to center or align each child,
 * so every setter it depends on must be called before create(). A button click is passed on to the
 * listener with this layout as its argument. The inner AnnotationLabel draws white text and
 * reports its own padded size from Paint metrics.
 */
package caldavo.devcomponent.ga_android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.EnumSet;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

/**
 * 注釈のレイアウトを定義するクラスです。
 */
class AnnotationLayout extends ViewGroup implements View.OnClickListener {
    // レイアウトのサイズ
    private int layoutWidth = 5;
    /**
     * Both size fields start at the 5 px outer margin and only grow through the size helpers. They
     * hold the callout's real size only after create(), and onLayout and the getters both read
     * them.
     */
    private int layoutHeight = 5;

    // 注釈の形状
    private GeoAccessEnum.AnnotationItemLayout layout = GeoAccessEnum.AnnotationItemLayout.HORIZONTAL;

    /**
     * Children are created anew by create(), and only for the kinds present in type. onLayout uses
     * the same type tests, so it touches only children that create() built.
     */
    private ImageView annotationItemImageView = null;
    private AnnotationLabel label = null;
    private ImageButton annotationItemImageButton = null;

    // ボタンクリック時のリスナー
    private AnnotationLayoutListener listener = null;

    //ゲッター/セッターで設定するもの
    private Bitmap image = null;
    /**
     * Passed to Paint.setTextSize by the label, so the value is in pixels. It is used when
     * setTitleSize is never called.
     */
    private float titleSize = 20;
    private String title = null;
    private Bitmap buttonImage = null;
    /**
     * Defaults to message only. create() and onLayout always handle the kinds in the order image,
     * label, button.
     */
    private EnumSet<GeoAccessEnum.AnnotationItemType> type = EnumSet
            .of(GeoAccessEnum.AnnotationItemType.MESSAGE);
    private GAColor selectorColor;

    // コンテキスト
    private Context context = null;

    /**
     * コンストラクタ
     */
    AnnotationLayout(Context context) {
        super(context);
        this.context = context;
    }

    // 注釈の画像
    void setImage(Bitmap image) {
        this.image = image;
    }

    // ボタン画像
    void setButtonImage(Bitmap buttonImage) {
        this.buttonImage = buttonImage;
    }

    // メッセージテキストサイズ
    void setTitleSize(float size) {
        this.titleSize = size;
    }

    // メッセージテキスト
    void setTitle(String title) {
        this.title = title;
    }

    // リスナーのセット
    void setAnnotationLayoutListener(AnnotationLayoutListener listener) {
        this.listener = listener;
    }

    // レイアウト
    void setLayout(GeoAccessEnum.AnnotationItemLayout layout) {
        this.layout = layout;
    }

    // 選択されたときの色
    void setSelectorColor(GAColor selectorColor) throws GAException {
        // A null color is silently accepted only when the title equals the fixed string compared
        // below, so setTitle must come first for that case to apply. Any other null goes to
        // GAExceptionManager with the parameter name and code 1400700.
        if (selectorColor != null) {
            this.selectorColor = selectorColor;
        } else if (!"現在地".equals(title)) {
            // Frame 0 of a freshly made Throwable is this method, so the reported position is
            // setSelectorColor itself.
            StackTraceElement errorPosition = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(errorPosition, new String[] { "selectorColor" },
                    1400700);
        }
    }

    // 幅
    int getLayoutWidth() {
        // Before create() this returns the initial 5.
        return layoutWidth;
    }

    // 高さ
    int getLayoutHeight() {
        return layoutHeight;
    }

    // 表示種類
    void setType(EnumSet<GeoAccessEnum.AnnotationItemType> type) {
        // The set is stored as given, so later changes the caller makes to it also change what
        // create() and onLayout see.
        this.type = type;
    }

    /**
     * レイアウトを生成する
     */
    void create() {
        // Reset to the 5 px outer margin before adding parts. The size helpers only ever add to
        // these fields, so without this reset a second call would keep growing the size. The
        // parts of an earlier call are removed for the same reason.
        removeAllViews();
        layoutWidth = 5;
        layoutHeight = 5;

        // 注釈の画像
        if (type.contains(GeoAccessEnum.AnnotationItemType.IMAGE)) {
            // image must be non-null whenever IMAGE is in type, because its width and height are
            // read here and again in onLayout.
            annotationItemImageView = new ImageView(context);
            annotationItemImageView.setImageBitmap(image);
            switch (layout) {
                case VERTICAL: // サイズ計算
                    addVerticalSize(image.getWidth(), image.getHeight());
                    break;
                case HORIZONTAL:
                    // Horizontal example: a 30x30 image gives width 5 + 35 = 40 and height max(5,
                    // 40) = 40. A label 50 wide and 24 high then makes the width 95 while the
                    // height stays 40.
                    addHorizontalSize(image.getWidth(), image.getHeight());
                    break;
            }
            this.addView(annotationItemImageView);
        }

        // 注釈のメッセージ
        if (type.contains(GeoAccessEnum.AnnotationItemType.MESSAGE)) {
            label = new AnnotationLabel(context);
            // setText ignores null, so a null title leaves the label empty and only its padding is
            // measured.
            label.setText(title);
            label.setSize(titleSize);
            switch (layout) {
                case VERTICAL: // サイズ計算
                    // Label sizes are floats cut down to int here, while onLayout uses the float
                    // values, so placement can differ from the reserved size by less than a pixel.
                    addVerticalSize((int) label.getLabelWidth(), (int) label.getLabelHeight());
                    break;
                case HORIZONTAL:
                    addHorizontalSize((int) label.getLabelWidth(), (int) label.getLabelHeight());
                    break;
            }
            this.addView(label);
        }

        // 注釈のボタン
        if (type.contains(GeoAccessEnum.AnnotationItemType.BUTTON)) {
            annotationItemImageButton = new ImageButton(context);
            annotationItemImageButton.setImageBitmap(buttonImage);
            // A click reaches onClick, which calls the listener with this layout.
            annotationItemImageButton.setOnClickListener(this);
            // 選択されたときの状態を設定する。
            StateListDrawable imgButton = new StateListDrawable();
            // While pressed, the selector color is drawn behind the button image. The empty state
            // list matches every state, so it has to be added after the pressed entry, because
            // StateListDrawable uses the first entry that matches. selectorColor must be set
            // whenever BUTTON is in type.
            imgButton.addState(new int[] {android.R.attr.state_pressed},
                    new ColorDrawable(selectorColor.getAndroidColor()));
            imgButton.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
            annotationItemImageButton.setBackgroundDrawable(imgButton);
            switch (layout) {
                case VERTICAL: // サイズ計算
                    // The extra 20 px on each axis gives the button's box room around its image.
                    // onLayout uses the same +20 when it sets the button's bounds.
                    addVerticalSize(buttonImage.getWidth() + 20, buttonImage.getHeight() + 20);
                    break;
                case HORIZONTAL:
                    addHorizontalSize(buttonImage.getWidth() + 20, buttonImage.getHeight() + 20);
                    break;
            }
            this.addView(annotationItemImageButton);
        }
    }

    //水平にサイズを追加
    private void addHorizontalSize(int width, int height) {
        this.layoutWidth += width + 5;
        // Widths add up with a 5 px gap after each part, and the height becomes the tallest part
        // plus 10, which is 5 px above and 5 px below.
        if (this.layoutHeight < height + 10) this.layoutHeight = height + 10;
    }

    //垂直にサイズを追加
    private void addVerticalSize(int width, int height) {
        // Heights add up with 5 px gaps, and the width becomes the widest part plus 10.
        this.layoutHeight += height + 5;
        if (this.layoutWidth < width + 10) this.layoutWidth = width + 10;
    }

    // コールアウトの下のボタンのイベント
    @Override
    public void onClick(View view) {
        // With no listener set, the click is ignored.
        if (listener != null) {
            listener.annotationButtonOnClick(this);
        }
    }

    // レイアウト
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 次の要素を配置する位置
        int nextLeft = 5;
        // The cursor starts at the same 5 px margin that create() assumed, and each placed part
        // moves it along the layout axis.
        int nextTop = 5;

        // 注釈の画像
        if (type.contains(GeoAccessEnum.AnnotationItemType.IMAGE)) {
            int left = 5;
            int top = 5;
            switch (layout) {
                case VERTICAL:
                    // Centers the image across the other axis. For example, in the horizontal case
                    // a layoutHeight of 40 and an image height of 30 give top 5.
                    left = (int) ((double) layoutWidth / 2 - (double) image.getWidth() / 2);
                    // The next part starts after the image plus its 5 px margin and a 5 px gap, so
                    // image size + 10.
                    nextTop = image.getHeight() + 5 + 5;
                    break;
                case HORIZONTAL:
                    top = (int) ((double) layoutHeight / 2 - (double) image.getHeight() / 2);
                    nextLeft = image.getWidth() + 5 + 5;
                    break;
            }
            annotationItemImageView.layout(left, top, left + image.getWidth(), top + image.getHeight());
        }

        // 注釈のメッセージ
        int left2 = nextLeft;
        // left2 and top2 carry the position after the label over to the button. With no label they
        // stay where the image left the cursor.
        int top2 = nextTop;
        if (type.contains(GeoAccessEnum.AnnotationItemType.MESSAGE)) {
            int labelLeft = nextLeft;
            int labelTop = nextTop;
            switch (layout) {
                case VERTICAL:
                    labelLeft = (int) ((double) layoutWidth / 2 - (double) this.label.getLabelWidth() / 2);
                    top2 = (int) (nextTop + (this.label.getLabelHeight() + 5));
                    break;
                case HORIZONTAL:
                    // A label 24 high in a layoutHeight of 40 gets labelTop 20 - 12 = 8.
                    labelTop = (int) ((double) layoutHeight / 2 - (double) this.label.getLabelHeight() / 2);
                    // With a 30 px image and a 50 px label, the button starts at 40 + 50 + 5 = 95,
                    // which matches the width added up in create().
                    left2 = (int) (nextLeft + (this.label.getLabelWidth() + 5));
                    break;
            }
            this.label.layout(labelLeft, labelTop, (int) (labelLeft + this.label.getLabelWidth()),
                    (int) (labelTop + this.label.getLabelHeight()));
        }

        // 注釈のボタン
        if (type.contains(GeoAccessEnum.AnnotationItemType.BUTTON)) {
            switch (layout) {
                case VERTICAL:
                    // The vertical button is right-aligned, ending 5 px inside layoutWidth, and
                    // sits just below the label.
                    left2 = layoutWidth - 5 - (buttonImage.getWidth() + 20);
                    // A 2 px top padding moves the image down slightly inside the enlarged box.
                    annotationItemImageButton.setPadding(0, 2, 0, 0);
                    annotationItemImageButton.layout(left2, top2, left2 + 20 + buttonImage.getWidth(),
                            top2 + 20 + buttonImage.getHeight());
                    break;
                case HORIZONTAL:
                    // The button box is centered on the vertical axis. The inner division is
                    // integer division, so an odd box height is rounded down first.
                    top2 = (int) ((double) layoutHeight / 2 - (buttonImage.getHeight() + 20) / 2);
                    annotationItemImageButton.setPadding(0, 2, 0, 0);
                    annotationItemImageButton.layout(left2, top2, left2 + 20 + buttonImage.getWidth(),
                            top2 + 20 + buttonImage.getHeight());
                    break;
            }
        }
    }

    // 計測
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // まず自分のサイズを測る
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 子の大きさを測る
        int childcount = this.getChildCount();
        // Each child is measured with this view's own specs, unchanged. The children's real bounds
        // come from onLayout.
        for (int i = 0; i < childcount; i++) {
            View child = this.getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Draws one line of text. Its reported size is used both to reserve space in create() and to
     * set its bounds in onLayout.
     */
    private class AnnotationLabel extends View
    {
        private String text = "";
        private float size = 10;
        private Paint textPaint;

        AnnotationLabel(Context context) {
            super(context);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        void setText(String text) {
            if(text != null) {
                this.text = text;
            }
            this.invalidate();
        }
        void setSize(float size)
        {
            this.size = size;
            // Invalidates so that a visible label redraws with the new size.
            this.invalidate();
        }
        float getLabelWidth()
        {
            textPaint.setTextSize(size);
            // The 10 px added to the measured text width is the label's horizontal padding.
            return textPaint.measureText(this.text) + 10;
        }
        float getLabelHeight()
        {
            textPaint.setTextSize(size);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The height is 5 px of padding, the font's top extent (negative above the baseline,
            // hence abs), its bottom extent, and another 5 px of padding.
            float baseLine = 5 + Math.abs(fm.top);
            return baseLine + Math.abs(fm.bottom) + 5;
        }
        @Override
        protected void onDraw(Canvas canvas) {
            textPaint.setColor(Color.WHITE);

            // Calling getLabelWidth also sets the paint's text size, which the font metrics and
            // drawText below depend on. x centers the padded width, so in a view exactly that wide
            // the text starts at 0.
            float textWidth = (float)((double)this.getWidth() / 2 - (double)this.getLabelWidth() / 2);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The baseline is the view's center minus half of ascent plus descent (ascent is
            // negative), which centers the glyphs vertically.
            float textHeight = (float)((double)this.getHeight() / 2 - (double)(fm.ascent + fm.descent) / 2);
            canvas.drawText(text, textWidth, textHeight, textPaint);
        }
    }

    /**
     * 注釈レイアウトのイベントリスナーです。
     */
    interface AnnotationLayoutListener {
        /**
         * コールアウトのボタンが押下された時にコールされるメソッドです。
         */
        void annotationButtonOnClick(AnnotationLayout button);
    }
}
