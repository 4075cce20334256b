package caldavo.devcomponent.ga_android.utility.async;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import caldavo.devcomponent.ga_android.tile.NokiaMapCopyrightData;
import caldavo.devcomponent.ga_android.tile.NokiaMapsCopyrightInfo;
import caldavo.devcomponent.ga_android.utility.DRect;

/**
 * ノキアMAP企業情報ダウンローダ<br />
 * URLからjsonを取得し、企業情報にパースする
 */
public class NokiaMapsCopyrightDownloaderTask
	extends BaseAsyncTask<String, Integer, HashMap<String, NokiaMapsCopyrightInfo>> {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param listener 非同期通信の結果のリスナ
	 */
	public NokiaMapsCopyrightDownloaderTask(Context context,
										   AsyncTaskResultListener listener) {
		// Passes false and null, so no progress dialog is ever created for this task.
		super(context, false, null, listener);
	}

	/**
	 * 非同期通信を行う
	 * @param params 最初の要素にパラメータとしてURLを渡す
	 * @return ノキアマップの企業情報を返す
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected HashMap<String, NokiaMapsCopyrightInfo> doInBackground(String...params) {
		
		// Only the first parameter is used, and a null array or a null URL ends the task with null
		// before any connection is made.
		if (params == null || params[0] == null) {
			return null;
		}
		
		HashMap<String, NokiaMapsCopyrightInfo> copyrightMap = null;
		HttpClient httpclient = new DefaultHttpClient();
		
		try {
			//非同期通信を行うURLを設定
			String url = params[0];
			HttpGet req = new HttpGet(url);
			HttpResponse response;
			
			//通信実行
			response = httpclient.execute(req);
			
			//スレータスコード200の場合通信成功
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//出力先を設定
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos);
				
				//通信結果を出力先に送る
				response.getEntity().writeTo(bos);
				bos.flush();
				
				// toString() decodes the collected bytes with the platform default charset.
				String jsonString = baos.toString();
				
				//使用したストリームを開放
				bos.close();
				
				//企業情報を取得
				copyrightMap = parseJson(jsonString);
			}
			// The entity is consumed on non-200 responses as well, releasing its content before
			// the connection manager is shut down.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return copyrightMap;
	}

	/**
	 * jsonから企業情報を読み込む
	 * @param jsonString 非同期通信先にある企業情報が記述されたjson文字列
	 * @return 企業情報（途中で失敗した場合はそれまでに読み込んだ分）
	 */
	protected HashMap<String, NokiaMapsCopyrightInfo> parseJson(String jsonString) {
		
		HashMap<String, NokiaMapsCopyrightInfo> map = null;
		
		try {
			
			JSONObject json = new JSONObject(jsonString);
			Iterator<?> iteratorFirst = json.keys();
			
			//jsonの要素を全て走査する
			while ( iteratorFirst.hasNext() ) {
				
				//初回のみマップを生成
				if (map == null) {
					// The map is created only once the first key is seen, so an empty JSON object
					// {} yields null rather than an empty map.
					map = new HashMap<String, NokiaMapsCopyrightInfo>();
				}
				
				NokiaMapsCopyrightInfo info = new NokiaMapsCopyrightInfo();
				
				String key = (String) iteratorFirst.next();
				
				// Every top-level value must be an array; any other type throws here and ends
				// parsing, so only the keys already put are returned.
				JSONArray jsonArray = json.getJSONArray(key);
				
				int length = jsonArray.length();
				
				ArrayList<NokiaMapCopyrightData> dataList = null;
				
				//jsonから読み取るものがある場合、リストを生成
				if (length != 0) {
					dataList = new ArrayList<NokiaMapCopyrightData>();
				}
				
				//読み取るものがなくなるまでループ
				for (int i = 0; i < length; i++) {
					//jsonから企業デーたを取得
					NokiaMapCopyrightData data = getCopyrightData( (JSONObject) jsonArray.get(i) );
					// Entries that getCopyrightData rejects are skipped, so the list can be
					// shorter than the JSON array.
					if(data != null) {
						dataList.add(data);
					}
					// setList runs inside the loop, so the info for a key with an empty array
					// never gets a list set on it.
					info.setList(dataList);
				}
				
				map.put(key, info);
			}
			return map;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		return map;
	}

	/**
	 * 企業情報の読み込み
	 * @param json パースを行うjson
	 * @return 企業情報
	 */
	private NokiaMapCopyrightData getCopyrightData(JSONObject json) {
		
		//json無し
		if (json == null) {
			return null;
		}
		
		//初期化
		NokiaMapCopyrightData data = new NokiaMapCopyrightData();
		
		//走査する要素をjsonから追加
		Iterator<?> iteratorFirst = json.keys();
		
		try {
			
			while ( iteratorFirst.hasNext() ) {
				
				String key = (String) iteratorFirst.next();
				// Keys are compared in lower case, so "MinLevel" and "minlevel" both set the min
				// level; keys matching none of the branches are ignored.
				String keyLower = key.toLowerCase(Locale.getDefault());
				
				if (keyLower.compareTo("minlevel") == 0) {
					data.setMinLevel(json.getInt(key));
					
				} else if (keyLower.compareTo("maxlevel") == 0) {
					data.setMaxLevel(json.getInt(key));
					
				} else if (keyLower.compareTo("label") == 0) {
					data.setLabel(json.getString(key));
					
				} else if (keyLower.compareTo("alt") == 0) {
					data.setAlt(json.getString(key));
					
				} else if (keyLower.compareTo("boxes") == 0) {
					data.setBoxes(getBoxes(json.getJSONArray(key)));
				}
			}
			
			return data;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any bad value, such as a non-numeric min level, discards the whole entry by returning
		// null.
		return null;
	}

	/**
	 * 企業情報からボックスを取得
	 * @param jsonArray パースを行うjsonArray
	 * @return Boxのリスト
	 */
	private ArrayList<DRect> getBoxes(JSONArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}
		
		try {
			int length = jsonArray.length();
			ArrayList<DRect> dRectList = null;
			
			//jsonから読み取るものがある場合、リストを生成
			if (length != 0) {
				dRectList = new ArrayList<DRect>();
			}
			
			//読み取るものがなくなるまでループ
			for( int i = 0; i < length; i++ ) {
			// Each box is an inner array of four numbers read as bottom, left, top, right. For
			// example, [35.0, 139.0, 36.0, 140.0] gives bottom 35, left 139, top 36 and right 140,
			// each narrowed to float.
			JSONArray jsonArrayResult = jsonArray.getJSONArray(i);
			
			DRect dRect = new DRect();
			dRect.bottom = (float) jsonArrayResult.getDouble(0);
			dRect.left = (float) jsonArrayResult.getDouble(1);
			dRect.top = (float) jsonArrayResult.getDouble(2);
			dRect.right = (float) jsonArrayResult.getDouble(3);
			
			dRectList.add(dRect);
			
			}
			
			return dRectList;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A malformed box makes the whole list null instead of returning the boxes read before it.
		return null;
	}
}
