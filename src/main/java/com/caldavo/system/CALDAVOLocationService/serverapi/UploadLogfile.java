/*
 * Zips a caller-supplied list of log files from one directory and uploads the archive to
 * UploadLogfile.aspx, returning the parsed reply or null. Execute calls compress to build
 * iPath/<name>.zip, posts it as a multipart form, and then removes that zip in a finally block.
 * Every listed file must exist: a missing one makes compress throw, and Execute turns that into
 * null.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadLogfile extends BaseWebService {
	private static final String TAG = UploadLogfile.class.getSimpleName();

    public static class Response {
        public String ResultCode;
        public String ResultMessage;
    }

    public UploadLogfile(String iApiUrl, String iPlsKey) {
    	this.ApiUrl = iApiUrl;
    	this.PlsKey = iPlsKey;
    }

    /**
     * Returns null on a null HTTP result or on any exception, including a null iFileNm or iFiles.
     * An empty iFiles uploads a zip with no entries.
     */
    public Response Execute(String iPath,List<String> iFiles,String iFileNm) throws Exception {
    	
        Response reqResult = null;
    	File Logfile = null;
    	
        try {
        	String Filename = iFileNm.trim() + ".zip";
        	

        	//ログファイルの圧縮
          	if(compress(iPath,iFiles,Filename) == false){
            	return null;
        	}
          	
            //ファイルの検索
          	Logfile = new File(iPath, Filename);

            //MultipartEntity
    	    LOG.ProcessLog(TAG, "WEBサービス アップロード（ログファイル）",
        		   "", "PlsKey=" + this.PlsKey
        		      + ", iFilename=" + Filename
        		      + ", iLogfile1=" + Logfile.getAbsolutePath());
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("iPlsKey", new StringBody(this.PlsKey, ContentType.create("text/plain", Consts.UTF_8)));
            reqEntity.addPart("iFilename", new StringBody(Logfile.getAbsolutePath(), ContentType.create("text/plain", Consts.UTF_8)));
            reqEntity.addPart("iLogfile1", new FileBody(Logfile));
            
            String reqResultString = this._HttpPost(this.ApiUrl + "UploadLogfile.aspx", reqEntity);
            if (reqResultString == null) return null;
            Gson gson = new Gson();
            reqResult = gson.fromJson(reqResultString, Response.class);
        }
        catch (Exception ex) {
            return null;
        }
        finally{
        	if (Logfile != null) {
        		DeleteFile(Logfile.getAbsolutePath());
        	}
        }
        return reqResult;
	}

    /**
     * Streams each listed file into its own entry in 1024-byte chunks. The first file that cannot
     * be opened or read stops the whole archive, and the exception is rethrown.
     */
    private boolean compress(String path, List<String> iFiles, String filename) throws Exception {
    	
    	//転送ログファイルZIP圧縮
    	ZipOutputStream zipout = null;
    	FileInputStream in = null;
    	byte[] buf = new byte[1024];
		try {
			zipout = new ZipOutputStream(new FileOutputStream(path + "/" + filename));
			for (int i = 0; i < iFiles.size(); i++ ) {
				in = new FileInputStream(path + "/" + iFiles.get(i));
				ZipEntry entry = new ZipEntry(iFiles.get(i));
				zipout.putNextEntry(entry);
				int len;
				while ((len = in.read(buf)) != -1) {
					zipout.write(buf, 0, len);
				}
				in.close();
				in = null;
				zipout.closeEntry();
			}
			zipout.close();
			zipout = null;
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
			if (zipout != null) {
				try { zipout.close(); } catch (IOException e) { }
			}
		}
		return true;
    }
    
	private void DeleteFile(String iFile) throws Exception {
		try {

			File File = new File(iFile);
			if(File.exists()){
				File.delete();
			}

		} catch (Exception ex) {
			throw ex;
		}
	}
}
