/*
 * Downloads company master data from the DownloadCompany endpoint and writes it to the local
 * M_COMPANY table. Execute sends the key and a download date as a URL-encoded GET, and Gson builds
 * a Response holding a COMPANY list. Insert then writes each ResponseData as one row through a
 * single compiled INSERT OR REPLACE inside one transaction. Insert opens and closes its own
 * connection, so the two methods share only the list passed between them.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

public class DownloadCompany extends BaseWebService {
	private final static String TAG = DownloadCompany.class.getSimpleName();

	/**
	 * Field names must match the JSON keys for Gson to fill them. All values arrive as text;
	 * Latitude, Longitude and LoginFailureCount are converted to numbers only in Insert.
	 */
	public static class ResponseData {
		public String CompanyId = null ;		//企業ID
		public String CompanyName = null ;		//企業名
		public String CompanyKana = null ;		//企業名カナ
		public String ZipCode = null ;		//郵便番号
		public String Address1 = null ;		//住所1
		public String Address2 = null ;		//住所2
		public String TelNo = null ;		//電話番号
		public String FaxNo = null ;		//FAX番号
		public String MailAddress = null ;		//メールアドレス
		public String UserName = null ;		//代表者名
		public String Note = null ;		//備考
		public String Latitude = null ;		//緯度
		public String Longitude = null ;		//経度
		public String LoginFailureCount = null ;		//ログイン失敗回数
	}
	/**
	 * COMPANY stays null when the reply lacks that key, and Insert calls size() on the list it
	 * receives, so callers check it first.
	 */
	public static class Response {
		public String ResultCode = null ;	//処理結果コード
		public String ResultMessage = null ;		//処理結果メッセージ
		public String DownloadDate = null ;		//ダウンロード日時
		public List<ResponseData> COMPANY = null ;
	}
	/**
	 * コンストラクター
	 */
	public DownloadCompany(String iAppiUrl , String iPlsKey){
		// Kept in the inherited fields that Execute reads; ApiUrl must already end with a
		// separator, since the page name is appended directly.
		ApiUrl = iAppiUrl ;
		PlsKey = iPlsKey ;
	}
	/*----------------------------------------------------------*/
	/*  WEBサービス ダウンロード（企業情報）をコールします
	/*----------------------------------------------------------*/
	public Response Execute(String iDownloadDate)throws Exception {
		Response logic = null ;
		try {
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（企業情報）", "", "PlsKey=" + PlsKey + ", iDownloadDate=" + iDownloadDate);

			// GETリクエストを実行します
			String json = _HttpGet(ApiUrl + "DownloadCompany.aspx?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8") + "&iDownloadDate=" +  URLEncoder.encode(iDownloadDate, "UTF-8"));
			// A null from the GET returns null without parsing; a null key or date makes
			// URLEncoder.encode throw before the request is sent.
			if (json == null) {
				return null;
			}

			/*----------------------------*/
			/* JSONからオブジェクトに変換 */
			/*----------------------------*/
			// JsonからResponseクラスのオブジェクトを生成💡
			Gson gson = new Gson();
			// Missing keys leave fields null and unknown keys are ignored, so the caller must
			// check ResultCode itself.
			logic = gson.fromJson(json, Response.class);
		} catch(Exception ex) {
			Log.e(TAG, "message", ex);
			throw ex;
		}
		return logic;
	}

	// ★★★ SQLite登録処理
	public void Insert(Context ctx, List<DownloadCompany.ResponseData> iResponseData) throws Exception {
		SQLiteDatabase db = null ;
		SQLiteStatement stmt = null ;
		try {
			// SQLiteDatabaseオブジェクトを取得
			ComSQLite comSQLite = new ComSQLite(ctx);
			// Each call gets its own connection, closed in finally; the transaction begun next
			// makes the whole list commit or roll back together.
			db = comSQLite.getWritableDatabase(); // 書き込み可能

			//データの取り扱いをbeginTransactionに任せることによってインサート時間が改善されます。
			db.beginTransaction();

			// Fourteen placeholders in the same order as the fourteen columns; a row that collides
			// on a unique or primary key is replaced instead of failing the batch.
			String SQL = "INSERT OR REPLACE INTO" 	// →インサートにOR REPLACEを使用して一意な項目以外はREPLACEします。
					+ "\n    M_COMPANY"				// マスタ：企業
					+ "\n("
					+ "\n     CompanyId"                     //企業ID
					+ "\n,    CompanyName"                   //企業名
					+ "\n,    CompanyKana"                   //企業名カナ
					+ "\n,    ZipCode"                       //郵便番号
					+ "\n,    Address1"                      //住所1
					+ "\n,    Address2"                      //住所2
					+ "\n,    TelNo"                         //電話番号
					+ "\n,    FaxNo"                         //FAX番号
					+ "\n,    MailAddress"                   //メールアドレス
					+ "\n,    UserName"                      //代表者名
					+ "\n,    Note"                          //備考
					+ "\n,    Latitude"                      //緯度
					+ "\n,    Longitude"                     //経度
					+ "\n,    LoginFailureCount"             //ログイン失敗回数

					+ "\n)"
					+ "\nVALUES"
					+ "\n("
					+ "\n    ?"                         //①企業ID
					+ "\n,   ?"                         //②企業名
					+ "\n,   ?"                         //③企業名カナ
					+ "\n,   ?"                         //④郵便番号
					+ "\n,   ?"                         //⑤住所1
					+ "\n,   ?"                         //⑥住所2
					+ "\n,   ?"                         //⑦電話番号
					+ "\n,   ?"                         //⑧FAX番号
					+ "\n,   ?"                         //⑨メールアドレス
					+ "\n,   ?"                         //⑩代表者名
					+ "\n,   ?"                         //⑪備考
					+ "\n,   ?"                         //⑫緯度
					+ "\n,   ?"                         //⑬経度
					+ "\n,   ?"                         //⑭ログイン失敗回数
					+ "\n)";

			// SQL文をコンパイルします。（コンパイルして使い回すことで性能が向上）
			stmt = db.compileStatement(SQL);

			/*---------------------------------*/
			/* SQLite登録処理					*/
			/*---------------------------------*/
			for (int i=0; i < iResponseData.size(); i++) {
				DownloadCompany.ResponseData data = iResponseData.get(i);

				// Bind indexes start at 1 and follow the circled numbers in the SQL, so a new
				// column must be added at the same position in both places.
				int Col = 1 ;

				// CompanyId and CompanyName go to bindString as received, while the optional text
				// fields below pass through parseNull first.
				stmt.bindString(Col++, data.CompanyId);                     //①企業ID
				stmt.bindString(Col++, data.CompanyName);                   //②企業名
				stmt.bindString(Col++, parseNull(data.CompanyKana));        //③企業名カナ
				stmt.bindString(Col++, parseNull(data.ZipCode));            //④郵便番号
				stmt.bindString(Col++, parseNull(data.Address1));           //⑤住所1
				stmt.bindString(Col++, parseNull(data.Address2));           //⑥住所2
				stmt.bindString(Col++, parseNull(data.TelNo));              //⑦電話番号
				stmt.bindString(Col++, parseNull(data.FaxNo));              //⑧FAX番号
				stmt.bindString(Col++, parseNull(data.MailAddress));        //⑨メールアドレス
				stmt.bindString(Col++, parseNull(data.UserName));           //⑩代表者名
				// Note goes through ComOther.convRepstringToNewLine before binding; it is the only
				// field converted this way.
				stmt.bindString(Col++, ComOther.convRepstringToNewLine(data.Note)); //⑪備考
				// The coordinates are bound as doubles. A null string throws NullPointerException
				// and non-numeric text throws NumberFormatException, and either one aborts the
				// batch.
				stmt.bindDouble(Col++, Double.parseDouble(data.Latitude));  //⑫緯度
				stmt.bindDouble(Col++, Double.parseDouble(data.Longitude)); //⑬経度
				// The failure count becomes an integer through Long.parseLong, with the same abort
				// on bad text.
				stmt.bindLong(Col++, Long.parseLong( data.LoginFailureCount ) );         // ⑭ログイン失敗回数            

				// SQL文の実行
				stmt.executeInsert();
			}

			//トランザクションの成功をマークします。
			//これをコールしない場合、トランザクションはロールバックされます。
			db.setTransactionSuccessful();	// ★★★ トランザクション正常終了
		}catch (Exception e) {
			// Rethrown after logging; setTransactionSuccessful was skipped, so the rows already
			// inserted are rolled back in finally.
			Log.e(TAG, "message", e);
			throw e;
		}finally {
			if (stmt != null) {
				stmt.close();
			}
			// endTransaction commits only if the success mark above was set.
			if (db != null && db.isOpen()) {
				//トランザクションの終了をマークします。
				//マークされたトランザクションを成功した場合はコミットし、失敗した場合はロールバックされます。
				db.endTransaction();
				db.close();
			}
		}
	}
}
