package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Context;
import android.content.Intent;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

public class ComProgressBar {

	// クラス名（ログ用）
	private final static String TAG = "ComProgressBar";
	
	// スレッド実行停止フラグ
	private static volatile boolean StopFlag = false;
	
	// 表示フラグ
	private static boolean DispFlag = false;

	/**
	 * プログレスバー表示
	 * 
	 * @param context 当処理を呼んでいるアクティビティのコンテキスト
	 * @return なし
	 * @throws なし
	 */	
	public static void Start(Context context){
		LOG.ProcessLog(TAG,"Start", "", "");

		// Set before startActivity so the waiting loop in ActProgressBar sees true when it starts.
		StopFlag = true;	// スレッド実行フラグをたてる
		DispFlag = false;	// 表示フラグを倒す

		// プログレスバーのインテントを起動
		Intent intent = new Intent(context, ActProgressBar.class);
		context.startActivity(intent);
	}

	/**
	 * スレッド実行フラグ取得
	 * 
	 * @param なし
	 * @return boolean スレッド実行中：true 実行終了：false
	 * @throws なし
	 */
	public static boolean getStopFlag(){
		return StopFlag;
	}

	/**
	 * 表示フラグ設定
	 * 
	 * @param flag true:表示 false:非表示
	 * @return なし
	 * @throws なし
	 */
	public static void setDispFlag(boolean flag){
		DispFlag = flag;
	}

	/**
	 * プログレスバー終了
	 * 
	 * @param なし
	 * @return なし
	 * @throws なし
	 */
	public static void End(){
		try{
			LOG.ProcessLog(TAG,"End", "", "");
			// Calling End without Start, or a second time, returns at once without waiting.
			if (!StopFlag){
				return;
			}	
			
			// 1秒待ってからスレッド実行フラグを倒す
			Thread.sleep(1000);
			// The sleep above blocks the caller's thread. With ActProgressBar polling every
			// second, the screen closes up to about two seconds after End is called.
			StopFlag = false;
			
		}catch(Exception e){
			LOG.ErrorLog(TAG,"End", e);
		}
	}
}
