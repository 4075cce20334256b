/*
 * Template list row that inflates its layout once at construction and implements Checkable by
 * forwarding the checked state to the row's rad_Selection radio button. A ListView in a choice
 * mode can drive selection through setChecked, which also swaps the text and background colors so
 * the chosen row stands out.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;

/**
 * テンプレートリストアイテムカスタムクラス.<br><br>
 * テンプレートリストアイテムの作成処理を行います。
 */
public class CustomTemplateItemView extends FrameLayout implements Checkable {
    /**
     * Set in initialize, which every constructor calls, so it is non-null by the time isChecked or
     * setChecked runs.
     */
    private RadioButton mRadioButton;

    public CustomTemplateItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public CustomTemplateItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomTemplateItemView(Context context) {
        super(context);
        initialize();
    }

    /**
     * アイテムビュー初期化処理.<br><br>
     * アイテムビュー作成後に一度実行してください。
     */
    private void initialize() {
        // アイテムビューインフレート
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null parent drops the layout root's layout_ attributes; addView then
        // gives the root default FrameLayout parameters.
        View view = inflater.inflate(R.layout.act_template_list_item, null);
        addView(view);

        // RadioButtonを取得
        mRadioButton = (RadioButton) findViewById(R.id.rad_Selection);
    }

    @Override
    public boolean isChecked() {
        return mRadioButton.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        mRadioButton.setChecked(checked);

        // テンプレートリスト文字色設定
        TextView text = findViewById(R.id.txt_TemplateName);
        int color = Color.BLACK;
        // Checked rows get white text on dark gray; unchecked rows get black text on a transparent
        // background.
        if(checked){
            color = Color.WHITE;
        }
        text.setTextColor(color);

        // テンプレートリスト背景色設定
        color = Color.TRANSPARENT;
        if(checked){
            color = Color.DKGRAY;
        }
        setBackgroundColor(color);
    }

    @Override
    public void toggle() {
    }
}
