/*
 * Uploads a photo record's latitude, longitude and attached images, together with a JSON
 * description of those images, to UploadPhotoImage.aspx. It then stores the server's reply in
 * T_PHOTO and T_PHOTO_ATTACH. Execute builds the multipart form from ImageList items whose Path
 * and AttachFilename locate each file. Insert takes that reply, and the PhotoId the server returns
 * becomes the key for every row written. Insert opens its own ComSQLite connection and closes it
 * before returning.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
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

public class UploadPhotoAttach extends BaseWebService {
	private static final String TAG = UploadPhotoAttach.class.getSimpleName();

	/**
	 * PhotoId is the identifier the server returns, and Insert keys every row it writes by this
	 * value, not by the id that was sent.
	 */
	public static class Response {
		public String ResultCode;
		public String ResultMessage;
		public String PhotoId;
		public List<ComImage.ImageList> list;
	}

	public static class RequestData {
		public Integer ImageNo = null;
		public String ImageTitle = null;
		public String PhotographyDatetime = null;
		public String AttachFilename = null;

	}

	public static class Request {
		public List<RequestData> JsonImageList;
	}

    public UploadPhotoAttach(String iApiUrl, String iPlsKey) {
    	this.ApiUrl = iApiUrl;
    	this.PlsKey = iPlsKey;
    }

    /**
     * Logs and rethrows any failure, while a null HTTP result returns null. iPhotoId is sent as
     * given, so it may be empty for a photo the server has not seen yet.
     */
    public Response Execute(String iPhotoId, double iLatitude, double iLongitude, List<ComImage.ImageList> iImgList) throws Exception {
		try {
			Response reqResult = null;
			//MultipartEntity
			LOG.ProcessLog(TAG, "WEBサービス アップロード（写真情報（添付画像））", "", "PlsKey=" + this.PlsKey + ", iPhotoId=" + iPhotoId + ", iLatitude=" + String.valueOf(iLatitude) + ", iLongitude=" + String.valueOf(iLongitude));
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
			String jsonString = gson.toJson(req);

			reqEntity.addPart("iIMAGE_LIST", new StringBody(jsonString,  ContentType.create("application/json", Consts.UTF_8)));
			reqEntity.addPart("iPlsKey", new StringBody(this.PlsKey, ContentType.create("text/plain", Consts.UTF_8)));
			reqEntity.addPart("iPhotoId", new StringBody(iPhotoId, ContentType.create("text/plain", Consts.UTF_8)));
			// Coordinates are sent as Double.toString text. For example, 35.5 becomes "35.5".
			reqEntity.addPart("iLatitude", new StringBody(Double.toString(iLatitude), ContentType.create("text/plain", Consts.UTF_8)));
			reqEntity.addPart("iLongitude", new StringBody(Double.toString(iLongitude), ContentType.create("text/plain", Consts.UTF_8)));

			// Numbering counts only existing files. With images 1 to 3 where file 2 is missing,
			// iImage1 is image 1 and iImage2 is image 3.
			int cnt = 1;
			for (ComImage.ImageList iLiset : iImgList){
				File o = new File(iLiset.Path, iLiset.AttachFilename);
				if(o.exists()){
					reqEntity.addPart("iImage" +  String.valueOf(cnt), new FileBody(o));
					cnt += 1;
				}
			}

			String reqResultString = this._HttpPost(this.ApiUrl + "UploadPhotoImage.aspx", reqEntity);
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
	 * Writes the reply without a transaction, so a failure partway keeps the rows already written.
	 * A null PhotoId or list in the reply throws, and the exception is rethrown to the caller.
	 */
	public void Insert(Context iContext, String iPhotoId, double iLatitude, double iLongitude, Response iResult) throws Exception {
		SQLiteDatabase db = null;
		try {
			ComSQLite ComSQLite = new ComSQLite(iContext);
			db = ComSQLite.getWritableDatabase();

			// The T_PHOTO row is written only when no iPhotoId was sent, using the server-assigned
			// PhotoId. When an id was sent, the existing photo row is left as it is.
			if (iPhotoId == null || iPhotoId.length() <= 0) {
				String setPhoto = "INSERT OR REPLACE INTO\n" +
						"    T_PHOTO\n" +
						"(\n" +
						"    PhotoId\n" +
						",   Latitude\n" +
						",   Longitude\n" +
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
						")";
				db.execSQL(setPhoto, new String[]{
						iResult.PhotoId.trim()
						, String.valueOf(iLatitude)
						, String.valueOf(iLongitude)
						, "0"
						, "1"
				});
			}

			for (ComImage.ImageList o : iResult.list) {
				//ATTACH
				String setSQL = "INSERT OR REPLACE INTO\n" +
						"    T_PHOTO_ATTACH\n" +
						"(\n" +
						"    PhotoId\n" +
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
				// Rows are marked RegistState "0" and SendFlag "1". INSERT OR REPLACE overwrites
				// any earlier row that has the same key.
				db.execSQL(setSQL, new String[]{
						iResult.PhotoId.trim()
						, String.valueOf(o.ImageNo)
						, o.ImageTitle
						, o.PhotographyDatetime
						, o.AttachFilename
						, "0"
						, "1"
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
}
