/*
 * Loads the attached-image list off the UI thread and then draws it. doInBackground calls
 * ComImage.getInstance().GetImageList(), and onPostExecute, back on the UI thread, calls
 * DrawImageList on the same singleton. Each step logs its own exception and swallows it.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.os.AsyncTask;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

//**********************************************************************
//機能：添付画像リスト表示スレッド
//補足：添付画像リストの表示を行う
//**********************************************************************
public class AsyncDrawImageList extends AsyncTask<Void, Void, Boolean> {
	//Debug TAG
	private static final String TAG = AsyncDrawImageList.class.getSimpleName();
	
    //***********************************
    //  AsyncTask
    //***********************************

	@Override
	protected void onPreExecute(){
		// Runs on the UI thread before doInBackground and only logs the start.
		try {
	    	LOG.FunctionLog(	TAG,
					    		"添付画像リスト表示スレッド",
					    		"",
					    		"start");
			
		} catch (Exception e) {
	    	LOG.ErrorLog(	TAG,	
					    		"添付画像リスト表示スレッド",
					    		e);
		}
	}

	@Override
	protected Boolean doInBackground(Void... nothing) {
		
		try {
	        //画像データの取得
	    	LOG.ProcessLog(	TAG,		
		    						"添付画像データの取得",
		    						"",
		    						"");
	    	// A false return or any exception ends the task with false.
	    	if(!ComImage.getInstance().GetImageList())
	    		return false;
		}
		catch (Exception e) {
	    	LOG.ErrorLog(	TAG,	
					    		"添付画像リスト表示スレッド",
					    		e);
	    	return false;
		}
    	return true;
    }

	
    @Override
    protected void onPostExecute(Boolean result) {
		try {
	    	//画像リスト表示
	    	LOG.ProcessLog(	TAG,
								"画像リスト表示",
								"",
								"");
	    	// Runs for both true and false results, because the Boolean passed in is never read.
	    	ComImage.getInstance().DrawImageList();
	    	
	    	LOG.FunctionLog(	TAG,
					    		"添付画像リスト表示スレッド",
					    		"",
					    		"end");
			
		} catch (Exception e) {
	    	LOG.ErrorLog(	TAG,	
					    		"添付画像リスト表示スレッド",
					    		e);
		}
    }

}
