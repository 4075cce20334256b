/*
 * Uploads the attached images of one location along with a JSON description of them, and keeps the
 * M_LOCATION_ATTACH table in step with what the server accepted. SelectUnSentKey finds locations
 * that still have unsent rows. For one of those locations, SelectUnSent builds ImageList items
 * whose Path and AttachFilename point at the image files that Execute reads. Execute posts them to
 * UploadLocationImage.aspx. Insert writes the server's returned list as sent rows, and UpdateSent
 * flags given images as sent inside one transaction. Each database method opens its own ComSQLite
 * connection and closes it before returning.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadLocationAttach extends BaseWebService {
	private static final String TAG = UploadLocationAttach.class.getSimpleName();
//Response構造
	public static class Response {
		public String ResultCode;
		public String ResultMessage;
		public List<ComImage.ImageList> list;
	}

	/**
	 * Only these four fields go into the JSON metadata, so Path and any other ImageList fields
	 * stay on the device.
	 */
	public static class RequestData {
		public Integer ImageNo = null;
		public String ImageTitle = null;
		public String PhotographyDatetime = null;
		public String AttachFilename = null;

	}

	public static class Request {
		public List<RequestData> JsonImageList;
	}
	
    public UploadLocationAttach(String iApiUrl, String iPlsKey) {
    	this.ApiUrl = iApiUrl;
    	this.PlsKey = iPlsKey;
    }

    /**
     * Any failure is logged and rethrown, while a null HTTP result returns null. The metadata part
     * lists every image, but file parts are added only for images whose file exists.
     */
    public Response Execute(String iLocationId, List<ComImage.ImageList> iImgList) throws Exception {
		try {
			Response reqResult = null;

			//MultipartEntity
			LOG.ProcessLog(TAG, "WEBサービス アップロード（地点情報（添付画像））", "", "PlsKey=" + this.PlsKey + ", iLocationId=" + iLocationId);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			//画像情報
			List<RequestData> writejsonItems = new ArrayList<RequestData>();

			for (ComImage.ImageList iLiset : iImgList){
				RequestData o = new RequestData();
				o.ImageNo = iLiset.ImageNo;
				o.ImageTitle = iLiset.ImageTitle;
				o.PhotographyDatetime = iLiset.PhotographyDatetime;
				o.AttachFilename = iLiset.AttachFilename;
				writejsonItems.add(o);
			}

			Request req = new Request();
			req.JsonImageList = writejsonItems;

			Gson gson = new Gson();
			// Gson leaves out null fields by default, so an image with, say, no ImageTitle has no
			// ImageTitle key in iIMAGE_LIST.
			String jsonString = gson.toJson(req);

			reqEntity.addPart("iIMAGE_LIST", new StringBody(jsonString,  ContentType.create("application/json", Consts.UTF_8)));
			reqEntity.addPart("iPlsKey", new StringBody(this.PlsKey, ContentType.create("text/plain", Consts.UTF_8)));
			reqEntity.addPart("iLocationId", new StringBody(iLocationId, ContentType.create("text/plain", Consts.UTF_8)));

			// File parts are numbered only for files that exist, so the numbers do not follow list
			// positions. For example, with three images where the second file is missing, iImage1
			// carries the first and iImage2 carries the third.
			int cnt = 1;
			for (ComImage.ImageList iLiset : iImgList){
				File o = new File(iLiset.Path, iLiset.AttachFilename);
				if(o.exists()){
					reqEntity.addPart("iImage" +  String.valueOf(cnt), new FileBody(o));
					cnt += 1;
				}
			}

			String reqResultString = this._HttpPost(this.ApiUrl + "UploadLocationImage.aspx", reqEntity);
			if (reqResultString == null) return null;
			reqResult = gson.fromJson(reqResultString, Response.class);
			return reqResult;
		}
		catch(Exception ex){
			Log.e(TAG, "message", ex);
			throw ex;
		}
    }

	/**
	 * Writes one row per image in the server reply, replacing any row with the same key. Each row
	 * gets RegistState "0" and SendFlag "1", which is the state SelectUnSentKey and SelectUnSent
	 * filter out. The statements run without a transaction, so a failure partway keeps the rows
	 * already written.
	 */
	public void Insert(Context iContext, String iLocationId, Response iResult) throws Exception {
		SQLiteDatabase db = null;
		try {
			ComSQLite ComSQLite = new ComSQLite(iContext);
			db = ComSQLite.getWritableDatabase();
			// A reply without a list makes this loop throw, and the exception is rethrown to the
			// caller.
			for (ComImage.ImageList o : iResult.list) {
				//ATTACH
				String setSQL = "INSERT OR REPLACE INTO\n" +
						"    M_LOCATION_ATTACH\n" +
						"(\n" +
						"    LocationId\n" +
						",   ImageNo\n" +
						",   ImageTitle\n" +
						",   PhotographyDatetime\n" +
						",   AttachFilename\n" +
						",   RegistState\n" +
						",   SendFlag\n" +
						")\n" +
						"VALUES\n" +
						"(\n" +
						"    ?\n" +
						",   ?\n" +
						",   ?\n" +
						",   ?\n" +
						",   ?\n" +
						",   ?\n" +
						",   ?\n" +
						")";
				// ImageNo is bound as text through String.valueOf, so a null ImageNo is stored as
				// the string "null".
				db.execSQL(setSQL, new String[]{
						iLocationId
						,String.valueOf(o.ImageNo)
						,o.ImageTitle
						,o.PhotographyDatetime
						,o.AttachFilename
						,"0"
						,"1"
				});
			}
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	public static class SelectKey {
		public String LocationId = null;
	}
	/**
	 * Returns each LocationId once, in ascending order, for rows with RegistState other than "0"
	 * and SendFlag "0". Rows written by Insert or UpdateSent never match. An empty table gives an
	 * empty list.
	 */
	public List<SelectKey> SelectUnSentKey(Context iContext) throws Exception {
		List<SelectKey> rc = new ArrayList<SelectKey>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			ComSQLite ComSQLite = new ComSQLite(iContext);
			db = ComSQLite.getReadableDatabase();
			String getSQL = "" +
					" SELECT\n" +
					"    LocationId\n" +
					"FROM\n" +
					"    M_LOCATION_ATTACH\n" +
					"WHERE\n" +
					"    RegistState <> ?\n" +
					"AND SendFlag = ?\n" +
					"GROUP BY\n" +
					"    LocationId\n" +
					"ORDER BY\n" +
					"    LocationId;";
			cursor = db.rawQuery(getSQL, new String[]{
					"0"
					, "0"
			});


			int valLocationId = cursor.getColumnIndex("LocationId");
			while (cursor.moveToNext()) {
				SelectKey o = new SelectKey();
				o.LocationId = cursor.getString(valLocationId);
				rc.add(o);
			}
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return rc;
	}
	public List<ComImage.ImageList> SelectUnSent(Context iContext, String iLocationId) throws Exception {
		// This lookup runs before the try, so a failure here is thrown before any database
		// connection is opened.
		ApplicationInfo app = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0);
		List<ComImage.ImageList> rc = new ArrayList<ComImage.ImageList>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			ComSQLite ComSQLite = new ComSQLite(iContext);
			db = ComSQLite.getReadableDatabase();
			String getSQL = "" +
					" SELECT *\n" +
					"FROM\n" +
					"    M_LOCATION_ATTACH\n" +
					"WHERE\n" +
					"    LocationId = ?\n" +
					"AND RegistState <> ?\n" +
					"AND SendFlag = ?\n" +
					"ORDER BY\n" +
					"    LocationId\n" +
					" ,  ImageNo;";
			// The trimmed id is used for the query, while the untrimmed iLocationId is used below
			// to build the file path.
			cursor = db.rawQuery(getSQL, new String[]{
					iLocationId.trim()
					,"0"
					, "0"
			});

			int valImageNo = cursor.getColumnIndex("ImageNo");
			int valImageTitle = cursor.getColumnIndex("ImageTitle");
			int valPhotographyDatetime = cursor.getColumnIndex("PhotographyDatetime");
			int valAttachFilename = cursor.getColumnIndex("AttachFilename");
			while (cursor.moveToNext()) {
				ComImage.ImageList o = new ComImage.ImageList();
				o.ImageNo = cursor.getInt(valImageNo);
				o.ImageTitle = cursor.getString(valImageTitle);
				o.PhotographyDatetime = cursor.getString(valPhotographyDatetime);
				o.AttachFilename = cursor.getString(valAttachFilename);
				// For example, location id "L001" gives a Path of dataDir + "/PHOTO/LOC/L001", and
				// Execute then reads Path/AttachFilename from there.
				o.Path = app.dataDir + "/PHOTO/LOC/" + iLocationId;
				rc.add(o);
			}
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return rc;
	}
	/**
	 * Sets RegistState "0" and SendFlag "1" for each image of iLisetList under iLocationId. A
	 * compiled statement is rebound for every row, and all updates commit together or none do. An
	 * empty list commits nothing, and rows matching no key are ignored by SQLite.
	 */
	public void UpdateSent(Context iContext, String iLocationId, List<ComImage.ImageList> iLisetList,List<ComImage.ImageList> iLisets) throws Exception {
		SQLiteDatabase db = null;
		SQLiteStatement Upstmt = null;
		try {
			ComSQLite ComSQLite = new ComSQLite(iContext);
			db = ComSQLite.getWritableDatabase();
			db.beginTransaction();

			String UPSQL = "UPDATE M_LOCATION_ATTACH\n" +
					" SET RegistState = ?\n" +
					",\t   SendFlag = ?\n" +
					" WHERE LocationId = ?\n" +
					" AND   ImageNo = ?";

			Upstmt = db.compileStatement(UPSQL);

			for (int i = 0; i < iLisetList.size(); i++) {
				ComImage.ImageList o = iLisetList.get(i);

				Upstmt.bindString(1,"0");
				Upstmt.bindString(2,"1");
				Upstmt.bindString(3,iLocationId);
				// A null ImageNo throws here, which skips setTransactionSuccessful, so the updates
				// already executed are rolled back.
				Upstmt.bindString(4,o.ImageNo.toString());

				Upstmt.execute();
			}
			db.setTransactionSuccessful();
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			if (Upstmt != null) {
				Upstmt.close();
			}
			if (db != null && db.isOpen()) {
				// endTransaction commits only when setTransactionSuccessful was reached, and
				// otherwise rolls back every update made in this call.
				db.endTransaction();
				db.close();
			}
		}

	}
}
