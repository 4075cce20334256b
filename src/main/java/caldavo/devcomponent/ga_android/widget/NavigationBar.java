/*
 * Builds a bar 30 dip high with a gradient background, a centered caption and optional left and
 * right buttons, each showing either text or an icon. Each setter rebuilds its part from scratch:
 * it removes the previous wrapper layout, then, unless the input is null or blank, adds a new
 * full-size LinearLayout whose gravity places the child. Clicks on either side go to one
 * NavigationBarListener, read at click time. Pixel conversion casts the context to Activity, so
 * construction with any other context throws ClassCastException, since initialize already converts
 * sizes.
 */
package caldavo.devcomponent.ga_android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NavigationBar extends FrameLayout {
    /**
     * Bar height in dip; getLayerDrawable also uses it, converted to pixels, to place the button
     * mask layer.
     */
    protected static final int dipSize = 30;
    /** The layout object for displaying captio */
    private LinearLayout captionLayout = null;
    /** The layout object for displaying left button */
    private LinearLayout leftButtonLayout = null;
    /** The layout object for displaying right button */
    private LinearLayout rightButtonLayout = null;
    /** The caption object */
    private TextView captionView = null;
    /** The left button object */
    private Button leftButton = null;
    /** The right button object */
    private Button rightButton = null;
    /** The left image button object */
    private ImageButton leftImageButton = null;
    /** The right image button object */
    private ImageButton rightImageButton = null;
    /**
     * The listener object to listen the click event
     */
    private NavigationBarListener listener = null;

    /**
     * The listener interface for receiving click events. This is an interface
     * for listening navigation bar button events on map.
     */
    public interface NavigationBarListener {
        /**
         * The invoked method when click left button
         * 
         * @param navigationBar
         *            The navigation bar object
         */
        public void onClickLeftButton(NavigationBar navigationBar);

        /**
         * The invoked method when click right button
         * 
         * @param navigationBar
         *            The navigation bar object
         */
        public void onClickRightButton(NavigationBar navigationBar);
    }

    /**
     * Create the navigation bar
     * 
     * @param context
     */
    public NavigationBar(Context context) {
        super(context);
        // Only size and background are set here; caption and buttons appear after their setters
        // run.
        initialize();
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Set the click event listener
     * 
     * @param listener
     *            The listener object
     */
    public void setNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    void initialize() {
        // set size
        int pixel = convertToPixel(dipSize);
        // Width fills the parent; on a density-1.5 screen the 30 dip height becomes 45 pixels.
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, pixel));
        // set background of gradient
        int colorList[] = { 0xFFDDDDDD, 0xFF000000 };
        // Light grey at the top fades to black at the bottom; the gradient radius applies only to
        // radial gradients, so with LINEAR_GRADIENT it does not change the result.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colorList);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientRadius((float) (Math.PI * 1.5));
        gradientDrawable
                .setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // set background of border line
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        // 0x40000000 is black at alpha 0x40, about 25% opacity, drawn as a darkening overlay.
        shapeDrawable.getPaint().setColor(0x40000000);
        // merge background
        Drawable[] drawables = { gradientDrawable, shapeDrawable };
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // The overlay starts half the height down, 22 pixels for a 45-pixel bar by integer
        // division, so only the lower half is darkened.
        layerDrawable.setLayerInset(1, 0, pixel / 2, 0, 0);
        setBackgroundDrawable(layerDrawable);
    }

    /**
     * Set the title
     * 
     * @param title
     *            The caption
     */
    public void setTitle(String title) {
        // Each call discards the previous caption wrapper, so captions never stack; unlike the
        // button setters, a null or blank title still builds an empty caption.
        if (captionLayout != null) {
            removeView(captionLayout);
        }

        captionLayout = new LinearLayout(getContext());
        captionLayout.setOrientation(LinearLayout.VERTICAL);
        // A full-size wrapper with CENTER gravity centers the caption over the whole bar,
        // independent of the buttons.
        captionLayout.setGravity(Gravity.CENTER);
        captionLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // FrameLayout draws children in add order, so a caption added after the buttons is drawn
        // above them.
        addView(captionLayout);
        captionView = new TextView(getContext());
        captionView.setText(title);
        captionView
                .setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        captionView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        captionView.setTextColor(0xFFFFFFFF);
        // Size is in dip so the text scales with density like the bar height.
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Shadow colour 0x00000000 has zero alpha, so no shadow is visible.
        captionView.setShadowLayer(2, 1, 2, 0x00000000);
        captionLayout.addView(captionView);
    }

    /**
     * Set the text of left button
     * 
     * @param title
     *            The text of button
     */
    public void setLeftButtonTitle(String title) {
        // The old wrapper is removed before the input check, so passing null or blank text clears
        // whichever left button, text or icon, was shown.
        if (leftButtonLayout != null) {
            removeView(leftButtonLayout);
        }

        // trim() makes titles such as "  " count as empty.
        if (title == null || title.trim().length() <= 0) {
            return;
        }

        leftButtonLayout = new LinearLayout(getContext());
        leftButtonLayout.setOrientation(LinearLayout.VERTICAL);
        // LEFT | CENTER_VERTICAL pins the button to the left edge, centered in the bar's height.
        leftButtonLayout.setGravity(Gravity.LEFT
                | Gravity.CENTER_VERTICAL);
        leftButtonLayout.setPadding(convertToPixel(4), 0, 0, 0);
        // The wrapper fills the whole bar, so its gravity, not the FrameLayout, decides where the
        // button sits.
        addView(leftButtonLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        leftButton = new Button(getContext());
        // getStateListDrawable builds new drawables on each call, so each button gets its own
        // background.
        leftButton.setBackgroundDrawable(getStateListDrawable());
        leftButton.setText(title);
        leftButton.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        leftButton.setTextColor(0xFFFFFFFF);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        leftButton.setShadowLayer(2, 1, 2, 0);
        // At density 1.5 this is 12 pixels left and right and 6 above and below.
        leftButton.setPadding(convertToPixel(8), convertToPixel(4),
                convertToPixel(8), convertToPixel(4));
        // Height is fixed at 22 dip, leaving 4 dip above and below inside the 30-dip bar; width
        // follows the text.
        leftButtonLayout.addView(leftButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                convertToPixel(22) ) );

        // The listener field is read on each click, so a listener set after this call still
        // receives the event.
        leftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickLeftButton(NavigationBar.this);
                }
            }
        });
    }

    /**
     * Set icon image of left button
     * 
     * @param bitmap
     *            The icon image of button
     */
    public void setLeftButtonImage(Bitmap bitmap) {
        // Shares leftButtonLayout with the text form, so this call replaces a text button, and a
        // null bitmap removes the left button entirely.
        if (leftButtonLayout != null) {
            removeView(leftButtonLayout);
        }

        if (bitmap == null) {
            return;
        }

        leftButtonLayout = new LinearLayout(getContext());
        leftButtonLayout.setOrientation(LinearLayout.VERTICAL);
        leftButtonLayout.setGravity(Gravity.LEFT
                | Gravity.CENTER_VERTICAL);
        leftButtonLayout.setPadding(convertToPixel(4), 0, 0, 0);
        addView(leftButtonLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // The icon button is a fixed 22 by 22 dip square with 4 dip side margins; at density 1.5
        // the 33-pixel square minus 12 pixels of padding per side leaves 9 pixels across for the
        // bitmap.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
               convertToPixel(22), convertToPixel(22) );
        layoutParams.setMargins(convertToPixel(4), 0, convertToPixel(4), 0);

        leftImageButton = new ImageButton(getContext());
        leftImageButton.setBackgroundDrawable(getStateListDrawable());
        leftImageButton.setImageBitmap(bitmap);
        leftImageButton.setPadding(convertToPixel(8), convertToPixel(4),
                convertToPixel(8), convertToPixel(4));
        leftButtonLayout.addView(leftImageButton, layoutParams);

        // As with the text button, the listener is looked up at click time.
        leftImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickLeftButton(NavigationBar.this);
                }
            }
        });
    }

    /**
     * Set the text of right button
     * 
     * @param title
     *            The text of button
     */
    public void setRightButtonTitle(String title) {
        // Mirrors setLeftButtonTitle with right gravity and right-side padding, and reports clicks
        // through onClickRightButton.
        if (rightButtonLayout != null) {
            removeView(rightButtonLayout);
        }

        if (title == null || title.trim().length() <= 0) {
            return;
        }

        rightButtonLayout = new LinearLayout(getContext());
        rightButtonLayout.setOrientation(LinearLayout.VERTICAL);
        rightButtonLayout.setGravity(Gravity.RIGHT
                | Gravity.CENTER_VERTICAL);
        // Padding sits on the right so the button stays 4 dip inside the right edge.
        rightButtonLayout.setPadding(0, 0, convertToPixel(4), 0);
        addView(rightButtonLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        rightButton = new Button(getContext());
        rightButton.setBackgroundDrawable(getStateListDrawable());
        rightButton.setText(title);
        rightButton.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        rightButton.setTextColor(0xFFFFFFFF);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rightButton.setShadowLayer(2, 1, 2, 0);
        rightButton.setPadding(convertToPixel(8), convertToPixel(4),
                convertToPixel(8), convertToPixel(4));
        rightButtonLayout.addView(rightButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                convertToPixel(22) ) );

        // Both right-button forms call onClickRightButton, so the listener cannot tell text from
        // icon.
        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRightButton(NavigationBar.this);
                }
            }
        });
    }

    /**
     * Set icon image of right button
     * 
     * @param bitmap
     *            The icon image of button
     */
    public void setRightButtonImage(Bitmap bitmap) {
        // Mirrors setLeftButtonImage; the text and icon forms of the right button replace each
        // other through rightButtonLayout.
        if (rightButtonLayout != null) {
            removeView(rightButtonLayout);
        }

        if (bitmap == null) {
            return;
        }

        rightButtonLayout = new LinearLayout(getContext());
        rightButtonLayout.setOrientation(LinearLayout.VERTICAL);
        rightButtonLayout.setGravity(Gravity.RIGHT
                | Gravity.CENTER_VERTICAL);
        rightButtonLayout.setPadding(0, 0, convertToPixel(4), 0);
        addView(rightButtonLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                convertToPixel(22), convertToPixel(22) );
        // Margins are 4 dip on both sides, while the wrapper padding applies only on the right.
        layoutParams.setMargins(convertToPixel(4), 0, convertToPixel(4), 0);

        rightImageButton = new ImageButton(getContext());
        rightImageButton.setBackgroundDrawable(getStateListDrawable());
        rightImageButton.setImageBitmap(bitmap);
        rightImageButton.setPadding(convertToPixel(8), convertToPixel(4),
                convertToPixel(8), convertToPixel(4));
        rightButtonLayout.addView(rightImageButton, layoutParams);

        rightImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRightButton(NavigationBar.this);
                }
            }
        });
    }

    /**
     * Convert to dip size
     * 
     * @param v
     *            the size to specify
     * @return The optimum size
     */
    int convertToDip(int v) {
        // Divides by density and truncates: 45 pixels at density 1.5 gives 30, while 44 gives 29.
        Activity activity = (Activity) getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int) (v / metrics.density);
    }

    /**
     * Convert to pixel size
     * 
     * @param v
     *            the size to specify
     * @return The optimum size
     */
    int convertToPixel(int v) {
        // Multiplies by density and truncates toward zero: 22 dip is 33 pixels at density 1.5 and
        // 29 at 1.33; display metrics are queried again on every call.
        Activity activity = (Activity) getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int) (v * metrics.density);
    }

    /**
     * Create the state list drawable
     * 
     * @return The state list drawable
     */
    private StateListDrawable getStateListDrawable() {
        // A StateListDrawable uses the first matching entry, and the empty state set matches any
        // state, so the pressed entry must be added first.
        StateListDrawable sld = new StateListDrawable();

        sld.addState(new int[] { android.R.attr.state_pressed },
                getLayerDrawable(true));
        sld.addState(new int[] {}, getLayerDrawable(false));

        return sld;
    }

    /**
     * Create the gradation layer drawable
     * 
     * @param state
     *            active navigation bar button
     * @return The gradation layer drawable
     */
    private LayerDrawable getLayerDrawable(boolean state) {
        // pixel is the bar height and paddingPixel the 4-dip inset used for corners and layer
        // insets.
        int pixel = convertToPixel(dipSize);
        int paddingPixel = convertToPixel(4);

        // Layer 0, a dark-to-light rounded gradient, shows only in the margins left by the inset
        // layers above it, so it reads as a border.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xCC222222, 0xCCEEEEEE });
        gradientDrawable.setCornerRadius(paddingPixel);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientRadius((float) (Math.PI * 1.5));
        gradientDrawable
                .setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // Pressed buttons use solid 0xFFFFB711 for both upper layers; released ones get a
        // light-to-dark face and a 25% black mask.
        int frontColor = state ? 0xFFFFB711 : 0xCCEEEEEE;
        int backColor = state ? 0xFFFFB711 : 0xCC222222;
        int maskColor = state ? 0xFFFFB711 : 0x40000000;
        int colorList[] = { frontColor, backColor };

        GradientDrawable frontDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colorList);
        frontDrawable.setCornerRadius(paddingPixel);
        frontDrawable.setShape(GradientDrawable.RECTANGLE);
        frontDrawable.setGradientRadius((float) (Math.PI * 1.5));
        frontDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        GradientDrawable maskDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colorList);
        // setColor replaces the gradient colours with a flat fill of maskColor, and no corner
        // radius is set for this layer.
        maskDrawable.setShape(GradientDrawable.RECTANGLE);
        maskDrawable.setColor(maskColor);

        Drawable[] drawables = { gradientDrawable, frontDrawable, maskDrawable };
        LayerDrawable layerDrawable = new LayerDrawable(drawables);

        // The face layer is inset half of paddingPixel on every side, 3 pixels at density 1.5,
        // exposing layer 0 as a 2-dip border.
        layerDrawable.setLayerInset(1, paddingPixel / 2, paddingPixel / 2,
                paddingPixel / 2, paddingPixel / 2);
        // The mask starts (pixel - 8) / 2 from the top, where 8 is raw pixels: at density 1.5 that
        // is (45 - 8) / 2 = 18, so on a 33-pixel-high text button it covers the bottom 12 pixels
        // (33 - 18 - 3).
        layerDrawable.setLayerInset(2, paddingPixel / 2, (pixel - 8) / 2,
                paddingPixel / 2, paddingPixel / 2);

        return layerDrawable;
    }
}
