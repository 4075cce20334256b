package caldavo.devcomponent.ga_android.utility.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * <H2>非同期処理の基礎ベースクラス</H2>
 */
public abstract class BaseAsyncTask<Param, Progress, Result>
	extends AsyncTask<Param, Progress, Result> {

	/**
	 * 非同期処理のリスナインターフェース
	 */
	public interface AsyncTaskResultListener {
		/**
		 * 非同期処理の結果のリスナ
		 * @param caller 非同期処理
		 */
		public void onResult(BaseAsyncTask<?, ?, ?> caller);
	}

	/** 通信中のダイアログ表示フラグ */
	private boolean dialogShow = false;
	/** 通信中に表示するメッセージ */
	private CharSequence message = null;
	/** 非同期通信の結果 */
	private Result result = null;
	/** コンテキスト */
	protected Context context = null;
	/** プログレスダイアログ */
	private ProgressDialog progressDialog;
	/** 非同期通信の結果を受け取るリスナ */
	private AsyncTaskResultListener listener = null;


	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public BaseAsyncTask(Context context) {
		super();
		this.context = context;
		// progressDialog belongs to this task only. Constructing a task starts it with no dialog.
		progressDialog = null;
	}
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param dialogShow ダイアログの表示を行うかどうか
	 * @param message 表示するメッセージ
	 * @param listener 非同期通信の結果のリスナ
	 */
	public BaseAsyncTask(Context context, boolean dialogShow, CharSequence message,
						 AsyncTaskResultListener listener) {
		this(context);
		this.dialogShow = dialogShow;
		this.message = message;
		this.listener = listener;
	}

	/**
	 * 非同期通信の結果を返す
	 * @return 非同期通信の結果
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * コンテキストを返す
	 * @return コンテキスト
	 */
	protected Context getContext() {
		return context;
	}
	
	/**
	 * プログレスダイアログの取得
	 * @return プログレスダイアログ
	 */
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	
	@Override
	protected void onPreExecute() {
		// ダイアログを表示
		if (dialogShow) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(message);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {
					// Held-down keys (repeat count above zero) and the search key are consumed. A
					// single press of any other key passes through. The dialog is also not
					// cancelable.
					boolean consume = (event.getRepeatCount() > 0);
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						consume = true;
					}
					return consume;
				}
			});
			progressDialog.show();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The listener is cleared on cancel, so a cancelled task never reports a result.
		listener = null;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// 結果を保持
		this.result = result;

		// 結果を通知する
		if (listener != null) {
			listener.onResult(this);
		}
		// The listener is cleared so it is called at most once and the task stops holding a
		// reference to it.
		listener = null;
	}
}
