package com.ELTEVAN.common;

/**
 * 遅延代入ラッパクラス（lazy evaluation）
 *
 * @param <T> ラップするクラス
 */
public abstract class Lazy<T> {

    /**
     * 実体を保持するフィールド。
     */
    private volatile T mValue;
    private final Object mSync = new Object();

    /**
     * 実体を返します。 未生成時のみ生成します。 複数スレッドで競合することはありません。
     *
     * @return 実体
     */
    public T get() {
        // A null from init is not kept, so init runs again on the next call.
        if (mValue == null) {
            synchronized (mSync) {
                if (mValue == null) {
                    mValue = init();
                }
            }
        }

        return mValue;
    }

    /**
     * 実体を生成します。
     *
     * @return 実体
     */
    protected abstract T init();

    /**
     * 値を持っているかどうかを返します。
     *
     * @return mValueがあればtrue そうでなければfalse
     */
    public boolean hasValue() {
        // True only once get has stored a non-null result.
        return !(mValue == null);
    }
}
