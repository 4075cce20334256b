package jp.lanteno.android.componentlibrary.widget;

import java.util.Calendar;

/**
 * <p>
 * UI コンポーネント {@link UITimePicker} の分の刻みを差し替える補助クラスの基底です。
 * </p>
 */
public abstract class UITimePickerController {

	/** 分の刻み（分） */
	protected int unit = 1;

	/** 分スピナーの最終インデックス（差し替え前は 0） */
	protected int maxIdx;

	/**
	 * Minute labels for the given step: "00".."59" for 1, "00","10",.."50" for 10.
	 */
	protected String[] createMinItems(int unit) {
		String[] items = new String[60 / unit];
		for (int i = 0; i < items.length; i++) {
			items[i] = String.format("%02d", i * unit);
		}
		return items;
	}

	public abstract void overrideTimePicker(UITimePicker picker, Calendar calendar);
}
