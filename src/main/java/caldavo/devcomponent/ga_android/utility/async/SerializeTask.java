/*
 * Runs serialize() on a GAObjectBase passed as the first parameter on a background thread and
 * delivers the resulting string. The result is null if the argument is of another type or if
 * serialization fails.
 */
package caldavo.devcomponent.ga_android.utility.async;

import android.content.Context;

import caldavo.devcomponent.ga_android.application.GAObjectBase;

/**
 * <H2>シリアライズタスク</H2>
 * <p/>
 * シリアライズ処理を非同期で行うタスク
 */
public class SerializeTask
	extends BaseAsyncTask<Object, Void, String> {
	
	public SerializeTask(Context context,
						 boolean dialogShow,
						 CharSequence message,
						 AsyncTaskResultListener listener) {
		super(context, dialogShow, message, listener);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		try {
			
			Object object = params[0];
			
			if (object instanceof GAObjectBase) {
				return ((GAObjectBase) object).serialize();
			}
			
		} catch (InterruptedException e) {
			//中断された場合は何もしない
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
