/*
 * Holds one boolean flag, false until set, read and changed only through its getter and setter.
 */
package com.caldavo.system.CALDAVOLocationService.common;

/**
 * 画面終了フラグ（別画面から終了を指示するために保持する）
 */
public class ActivityFinishFlg {

	/** 終了フラグ */
	private boolean mFinishFlg = false;

	public boolean getFinishFlg() {
		return mFinishFlg;
	}

	public void setFinishFlg(boolean finishFlg) {
		mFinishFlg = finishFlg;
	}
}
