/*
 * Downloads the text at a URL on a background thread and hands it to the listener as a string, or
 * null on failure. doInBackground issues an HTTP GET and, when the status is 200, reads the body
 * line by line as UTF-8. The finally block shuts the client's connection manager down on every
 * path, and the progress dialog and listener callback come from the base task.
 */
package caldavo.devcomponent.ga_android.utility.async;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <H2>InputStreamダウンローダクラス</H2>
 * 非同期通信でInputStreamからデータをDownloadする。<br />
 * URLからテキストコンテンツを取得して文字列として結果に格納する。
 */
public class InputStreamDownloaderTask
	extends BaseAsyncTask<String, Void, String> {

	// //////////////////////////////////////////////////////////
	// ///Variables
	public Bundle			bundle = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param dialogShow ダイアログの表示を行うかどうか
	 * @param message 表示するメッセージ
	 * @param listener 非同期通信の結果のリスナ
	 */
	public InputStreamDownloaderTask(Context context, 
										   boolean dialogShow, 
										   CharSequence message,
										   AsyncTaskResultListener listener) {
		super(context, dialogShow, message, listener);
	}

	/**
	 * 非同期通信処理を行う
	 * @param params 最初の要素にURLを格納
	 * @return 取得した文字列、通信に失敗した場合はnull
	 */
	@Override
	protected String doInBackground(String... params) {

		//読み込みを打ち切るフラグ
		boolean error = false;
		
		HttpClient httpclient = new DefaultHttpClient();
		try {
			
			// 渡されたパラメータからURLのみ取得
			String url = params[0];
			
			//アクセスするURL先を設定
			HttpGet req = new HttpGet(url);
			HttpResponse response;
			
			//通信実行
			response = httpclient.execute(req);
			
			//スレータスコード200の場合通信成功
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//文字としてデータをReadする
				BufferedReader inputStreamReader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "utf-8"));
				
				StringBuffer strBuf = new StringBuffer(1000);
				String line = null;
				
				//現在時刻（ミリ秒）
				long startTime = System.currentTimeMillis();
				
				//一行ずつ読み込み、strBufに連結する
				while( (line = inputStreamReader.readLine()) != null && !error ){
					// Each line gets a '\n' appended, so the result always ends with a newline and
					// CRLF endings become LF: "a\r\nb" returns "a\nb\n".
					strBuf.append(line).append('\n');
					//現在時刻（ミリ秒）- 開始時刻 > タイムアウト時間 の場合、読み込みを打ち切る
					if(System.currentTimeMillis() - startTime > 60000){
						// The 60000 ms limit is checked only after a line arrives, so a single
						// blocking read is not cut short; once the limit is exceeded, the loop
						// stops and null is returned.
						error = true;
					}
				}
				
				//使用したリソースを開放
				inputStreamReader.close();
				
				//タイムアウトで読み込みを打ち切った場合、nullを返す
				if (error) {
					return null;
				}
				
				//読み込んだデータを文字列にして返す
				return strBuf.toString();
			}

		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		//通信エラーの場合、nullを返す
		return null;
	}

}
