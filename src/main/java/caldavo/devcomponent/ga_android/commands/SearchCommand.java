/*
 * Runs a keyword place search on a background task and passes the raw result string to one
 * SearchListener. doSearch cancels any running task and starts a PISearchTask, which reads this
 * command's public fields at run time to configure a PISearchServiceConnector and picks the
 * address or landmark query by methodType. onResult then forwards the result. deactivate clears
 * the listener and cancels the task, so a result arriving afterwards is dropped.
 */
package caldavo.devcomponent.ga_android.commands;

import android.content.Context;

import caldavo.devcomponent.ga_android.connectors.PISearchServiceConnector;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;

/**
 * 地名検索を行うコマンドクラスです。
 */
public class SearchCommand extends DrawCommand implements
		BaseAsyncTask.AsyncTaskResultListener {

	/**
	 * 検索結果を受け取るインターフェースです。
	 */
	public interface SearchListener {
		/**
		 * 検索結果を受け取るメソッドです。
		 * 
		 * @param xml
		 *            　検索結果です。
		 */
		void receiveSearchResult(String xml);
	}

	private SearchListener listener = null;
	private PISearchTask task = null;
	private String message = "検索中…";
	/** 検索方法を取得または設定します。 */
	public GeoAccessEnum.PISearchServiceConnector_MethodType methodType = GeoAccessEnum.PISearchServiceConnector_MethodType.Address;
	/** ネームスペースを設定します。 */
	public String nameSpace = "xxx";
	/** URLを設定します。 */
	public String url = "xxx";
	/** 補完レベルを取得または設定します。 */
	public int matchLevel = 6;
	/** 入力した単語を先頭に含み、取得する候補の件数を設定します。 */
	public int sendCount = 10;
	/** 取得する候補の開始位置を設定します。 */
	public int pageView = 1;
	/** 待ち時間がある場合にダイアログを表示するかどうかを設定します。 */
	public boolean isShowDialog = true;

	/*
	 * (非 Javadoc)
	 * 
	 * @see caldavo.devcomponent.ga_android.commands.DrawCommand#deactivate()
	 */
	public void deactivate() {
		super.deactivate();
		listener = null;
		if (this.task != null) {
			this.task.cancel(true);
		}
		this.task = null;
	}

	/**
	 * 検索の結果を受け取るリスナーを設定するメソッドです。
	 * 
	 * @param listener
	 *            検索の結果を受け取るリスナーです。
	 */
	public void setSearchListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * 検索中に表示するメッセージを設定します。
	 * 
	 * @param message
	 *            表示するメッセージです。
	 */
	public void setDialogMessage(String message) {
		// Null or blank messages are ignored, and the previous text (initially the default) is
		// kept.
		if (message != null && message.trim().length() > 0) {
			this.message = message;
		}
	}

	/**
	 * 地名検索を行うメソッドです。
	 * 
	 * @param keyword
	 *            入力された文字列
	 */
	public void doSearch(final String keyword) {
		// The previous task is cancelled even when the new keyword is blank, so an empty input
		// also stops a pending search without starting another.
		if (this.task != null) {
			this.task.cancel(true);
		}

		if (keyword != null && keyword.trim().length() > 0) {
			// The isShowDialog flag goes in as the constructor's second argument, and this command
			// is registered as the result listener.
			this.task = new PISearchTask(this.commandTarget.getContext(),
					this.isShowDialog, this.message, this);
			this.task.execute(new String[] { keyword });
		}
	}

	private class PISearchTask extends BaseAsyncTask<String, Void, String> {

		public PISearchTask(Context context, boolean isCancel,
				CharSequence message, BaseAsyncTask.AsyncTaskResultListener listener) {
			super(context, isCancel, message, listener);
		}

		/**
		 * The public fields are read here on the worker thread, so changing them after doSearch
		 * can still affect a search that has not yet run. Address uses only matchLevel and
		 * Landmark uses sendCount and pageView; any other method type, or any exception, yields
		 * null.
		 */
		protected String doInBackground(String... params) {
			PISearchServiceConnector searchService = null;
			try {
				searchService = new PISearchServiceConnector();
				searchService.nameSpace = nameSpace;
				searchService.url = url;

				String keyword = params[0];
				switch (methodType) {
				case Address:
					return searchService.searchByAddress(keyword, matchLevel);
				case Landmark:
					return searchService.searchByLandmark(keyword, sendCount,
							pageView);
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask.
	 * AsyncTaskResultListener#onResult(caldavo.devcomponent.ga_android.utility
	 * .async.BaseAsyncTask)
	 */
	public void onResult(BaseAsyncTask<?, ?, ?> task) {
		// Without a listener the result is discarded. The cast holds because PISearchTask produces
		// a String, which may be null.
		if (this.listener != null) {
			String response = (String) task.getResult();
			this.listener.receiveSearchResult(response);
		}
	}
}
