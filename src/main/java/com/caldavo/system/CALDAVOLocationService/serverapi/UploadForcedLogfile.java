/*
 * Zips chosen log files from one directory and uploads the archive to the server's
 * UploadLogfile.aspx endpoint, returning the parsed JSON reply or null. Execute picks the files,
 * falling back to every ".log" file that getLogFileListes finds, then calls compress to write the
 * archive into that same directory, and posts it as a multipart form. The archive stays in the
 * directory after the upload, and the caller can remove it with DeleteFile.
 * DeleteFilesForDirectory and MoveFile are separate file helpers that share no state with the
 * upload path.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadForcedLogfile extends BaseWebService {
	private static final String TAG = UploadForcedLogfile.class.getSimpleName();

	/**
	 * Gson fills these fields by matching JSON keys of the same name; any key missing from the
	 * reply leaves its field null.
	 */
	public static class Response {
		public String ResultCode;
		public String ResultMessage;
	}

    public UploadForcedLogfile(String iApiUrl, String iPlsKey) {
    	this.ApiUrl = iApiUrl;
    	this.PlsKey = iPlsKey;
    }

    /**
     * Returns null when compression yields no archive, when the HTTP call returns null, or when
     * any exception occurs, including a null iFileNm or an unreadable directory. Otherwise it
     * returns the server's parsed reply.
     */
    public Response Execute(String iPath,List<String> iFiles,String iFileNm) throws Exception {
		Response reqResult = null;
    	try {
    		//指定ファイルがなければ全ログファイルRequest対象
    		if(iFiles == null || iFiles.size() <= 0){
    			iFiles = getLogFileListes(iPath);
    		}
			// The archive is created inside iPath itself. For example, iFileNm " forced " gives
			// iPath/forced.zip.
			String Filename = iFileNm.trim() + ".zip";
			File LogFile = null;

			//ログファイルの圧縮
			if(!compress(iPath,iFiles,Filename))
				return null;
			LogFile = new File(iPath, Filename);
			if(!LogFile.exists()){
				return null;
			}

			//MultipartEntity
			LOG.ProcessLog(TAG, "WEBサービス アップロード（ログファイル）", "", "PlsKey=" + this.PlsKey + ", iFilename=" + Filename + ", iLogfile1=" + LogFile.getAbsolutePath());
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("iPlsKey", new StringBody(this.PlsKey, ContentType.create("text/plain", Consts.UTF_8)));
			// The server receives the device's absolute path here, not just the zip name.
			reqEntity.addPart("iFilename", new StringBody(LogFile.getAbsolutePath(), ContentType.create("text/plain", Consts.UTF_8)));
			reqEntity.addPart("iLogfile1", new FileBody(LogFile));

			String reqResultString = this._HttpPost(this.ApiUrl + "UploadLogfile.aspx", reqEntity);
			if (reqResultString == null) return null;
			Gson gson = new Gson();
			reqResult = gson.fromJson(reqResultString, Response.class);
		}
		catch (Exception ex) {
			return null;
		}
		return reqResult;
	}
    /**
     * Writes one zip entry per listed name and skips names with no file behind them. For example,
     * ["a.log","b.log"] with b.log absent gives a zip holding only a.log. If no listed file
     * exists, the zip has no entries. I/O errors are rethrown to Execute.
     */
    private boolean compress(String path, List<String> iFiles, String filename) throws Exception {
    	
    	//転送ログファイルZIP圧縮
    	ZipOutputStream zipout = null;
    	byte[] buf = new byte[1024];
		try {
			zipout = new ZipOutputStream(new FileOutputStream(path + "/" + filename));
			for (int i = 0; i < iFiles.size(); i++ ) {
				//Fileが存在しなければ飛ばす
				File File = new File(path + "/" + iFiles.get(i));
				if(File.exists()){
					FileInputStream in = new FileInputStream(path + "/" + iFiles.get(i));
					try {
						// The entry name is the list string as given, so a name such as
						// "sub/x.log" keeps its subfolder inside the archive.
						ZipEntry entry = new ZipEntry(iFiles.get(i));
						zipout.putNextEntry(entry);
						int len;
						while ((len = in.read(buf)) != -1) {
							zipout.write(buf, 0, len);
						}
					} finally {
						in.close();
					}
					// The entry is closed only after the input stream has been released in the
					// finally block above, so a read failure leaves the entry open and propagates
					// out of the loop.
					zipout.closeEntry();
				}
			}
			zipout.close();
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (zipout != null) {
				try {
					zipout.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
    }
	/**
	 * A missing file does nothing, and the boolean result of delete is not checked.
	 */
	public void DeleteFile(String iFile) throws Exception {
		try {
			File File = new File(iFile);
			if(File.exists())File.delete();
		} catch (Exception ex) {
			throw ex;
		}
	}
	/**
	 * Only plain files directly in iDir are deleted; subdirectories are kept, and a failure on one
	 * file does not stop the rest. A missing iDir has nothing to delete.
	 */
	public void DeleteFilesForDirectory(String iDir) throws Exception {
		File directory  = new File(iDir);
		File[] innerFiles = directory.listFiles();
		if (innerFiles == null) return;
        for (File innerFile : innerFiles) {
			try {
	        	if(!innerFile.isDirectory() && innerFile.exists()){
	        		innerFile.delete();
	        	}
			} catch (Exception ex) {
			}
        }
	}
	/**
	 * Moves iBakPath to iPath/iBakNm when the source exists, creating iPath and any parents first.
	 * A missing source does nothing. The rename result is not raised as an error, so a failed move
	 * leaves the source in place without an exception.
	 */
	public void MoveFile(String iBakPath,String iPath,String iBakNm) throws Exception {
		try {

			File bakFile = new File(iBakPath);
			if(bakFile.exists()){
				 // 退避ディレクトリ無ければ作成
				File path = new File(iPath);
				if(!path.exists()){
					
					File dir = new File(iPath);
					dir.mkdirs();
				}
				 //ファイルの移動
				File File = new File(iBakPath);
				boolean moved = File.renameTo(new File(iPath + "/" + iBakNm));
				if (moved) File.delete();
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	//ログファイル一覧取得
	public List<String> getLogFileListes(String iPath) throws Exception {
		List<String> rst = new ArrayList<String>();
    	try{
	    	String sep = ".";
	    	String fDir = iPath;//フォルダ指定
	    	File directory  = new File(fDir);
	        for (File innerFile : directory .listFiles()) {
	        	if(innerFile.isFile()){
	        		String name = innerFile.getName();
	        		int idx = name.lastIndexOf(sep);
	        		if(idx != -1){
	        			if(name.substring(idx + 1).equals("log")){
	        				rst.add(name);
	        			}
	        		}
	        	}
	        }
    	}catch(Exception ex){
    		return rst;
    	}
        return  rst;
    }
}
