/*
 * Reports to the server that messages were opened, using T_MESSAGE rows as an outbox. Update marks
 * one row opened by setting SendOpenFlag or ReplyOpenFlag to "1", together with RegistState "1"
 * and SendFlag "0". SelectUnSent collects all rows in that state, and Execute posts them as JSON.
 * UpdateSent then sets RegistState "0" and SendFlag "1" on each row so it is not reported again.
 * Within these classes, only Update puts a row into the state SelectUnSent reads.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.TextUtils;

public class SendOpenMessage extends BaseWebService
{
    /**
     * Log tag for Log.e and LOG.ProcessLog.
     */
    private final static String TAG = SendOpenMessage.class.getSimpleName();
    /**
     * Stores the base address and key in inherited fields. The base must end with its path
     * separator, since the page name is appended directly.
     */
    public SendOpenMessage(String serverUrl, String sPlsKey)
    {
        ApiUrl = serverUrl;
        PlsKey = sPlsKey;
    }

    /**
     * JSON envelope whose field name MESSAGE becomes the top-level key sent to the server.
     */
    public static class Request
    {
        public List<RequestData> MESSAGE = null;
    }

    /**
     * Same fields as SendMessage.RequestData. All of them are posted, but only SendUserId,
     * SendDatetime, ReplyUserId and SendReceiveFlag drive the database updates here.
     */
    public static class RequestData
    {
        public String SendUserId = null;
        public String SendUserName = null;
        public String SendDatetime = null;
        public String SendTelNo = null;
        public String Subject = null;
        public String Body = null;
        public String AttachOnOff = null;
        public String AttachFilename = null;
        public String ReplyType = null;
        public String SendOpenFlag = null;
        public String ReplyUserId = null;
        public String ReplyUserName = null;
        public String ReplyDatetime = null;
        public String ReplyTelNo = null;
        public String ReplyComment = null;
        public String ReplyOpenFlag = null;
        public String ReplyOnOff = null;
        public String ReplyFlag = null;
        public String SendReceiveFlag = null;
        public String RegistState = null;

    }

    /**
     * The reply carries only a result code and message, with no rows, so UpdateSent works from
     * RequestData, the same type that was posted.
     */
    public static class Response
    {
        public String ResultCode = null;
        public String ResultMessage = null;
    }

    /**
     * Same request flow as SendMessage.Execute, but posted to the SendOpenMessage page. Returns
     * null when _HttpPost returns null, and logs and rethrows any exception.
     */
    public Response Execute(List<SendOpenMessage.RequestData> list) throws Exception
    {
        Response res = null;
        try {
            LOG.ProcessLog(TAG, "WEBサービス メッセージ開封通知", "", "PlsKey=" + PlsKey);

            // POSTパラメータ作成
            String postUrl = ApiUrl + "SendOpenMessage.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

            SendOpenMessage.Request postData = new SendOpenMessage.Request();
            postData.MESSAGE = list;
            Gson gsonp = new Gson();
            String jsonp = gsonp.toJson(postData);
            //Content-Typeを"text/plain"にしたStringBodyを作成して追加
            ContentType ct = ContentType.create("text/plain", Consts.UTF_8);
            MultipartEntityBuilder postReqBuilder = MultipartEntityBuilder.create();
            // The JSON travels in a single multipart text field named MESSAGE, declared as UTF-8
            // text/plain.
            postReqBuilder.addPart("MESSAGE", new StringBody(jsonp, ct));

            // HTTPリクエスト送信
            String defaultClient = _HttpPost(postUrl, postReqBuilder.build());
            // A null result from _HttpPost returns null without parsing.
            if(defaultClient == null)
            {
                return res;
            }

            Gson gson = new Gson();
            res = gson.fromJson(defaultClient, Response.class);
        } catch (Exception ex) {
            Log.e(TAG, "message", ex);
            throw ex;
        }
        return res;
    }


    /**
     * Marks one message as opened and queues it for reporting, using a single UPDATE with no
     * transaction. SendReceiveFlag "2" sets ReplyOpenFlag; any other value sets SendOpenFlag. That
     * second case matches on ReplyUserId when one is given; otherwise it matches rows still at
     * SendOpenFlag "0" with ReplyOnOff "1". If no row matches, nothing changes and no error is
     * raised.
     */
    public void Update(Context context, SendOpenMessage.RequestData data) throws Exception
    {
        SQLiteDatabase db = null;
        try {
            ComSQLite sqLite = new ComSQLite(context);
            db = sqLite.getWritableDatabase();

            String sql;
            String[] parmas;
            // SendReceiveFlag must be non-null; equals on a null field throws before any SQL runs.
            if(data.SendReceiveFlag.equals("2"))
            {
                sql =
                    "UPDATE\n" +
                    "    T_MESSAGE\n" +
                    "SET\n" +
                    "    ReplyOpenFlag = ?\n" +
                    ",   RegistState = ?\n" +
                    ",   SendFlag = ?\n" +
                    "WHERE\n" +
                    "    SendUserId = ?\n" +
                    "AND SendDatetime = ?\n" +
                    "AND ReplyUserId = ?;";
                // Example: SendUserId "u1", SendDatetime " t " and ReplyUserId "r1" update the row
                // keyed (u1, t, r1), because of the trims, to ReplyOpenFlag 1, RegistState 1 and
                // SendFlag 0.
                parmas = new String[]
                        {
                            "1" // ReplyOpenFlag
                        ,   "1" // RegistState
                        ,   "0" // SendFlag
                        ,   data.SendUserId.trim()
                        ,   data.SendDatetime.trim()
                        ,   data.ReplyUserId.trim()
                        };
            }
            else
            {
                // ReplyUserId is trimmed before the emptiness test, so a value of only spaces
                // takes the else branch, and a null ReplyUserId throws here.
                if( !TextUtils.isEmpty(data.ReplyUserId.trim()) )
                {
                    sql =
                        "UPDATE\n" +
                        "    T_MESSAGE\n" +
                        "SET\n" +
                        "    SendOpenFlag = ?\n" +
                        ",   RegistState = ?\n" +
                        ",   SendFlag = ?\n" +
                        "WHERE\n" +
                        "    SendUserId = ?\n" +
                        "AND SendDatetime = ?\n" +
                        "AND ReplyUserId = ?;";
                    parmas = new String[]
                            {
                                "1" // SendOpenFlag
                            ,   "1" // RegistState
                            ,   "0" // SendFlag
                            ,   data.SendUserId.trim()
                            ,   data.SendDatetime.trim()
                            ,   data.ReplyUserId.trim()
                            };
                }
                else
                {
                    // Without a reply user, the match falls back to rows not yet opened
                    // (SendOpenFlag "0") that have ReplyOnOff "1". An already-opened row is
                    // therefore neither changed nor queued again.
                    sql =
                        "UPDATE\n" +
                        "    T_MESSAGE\n" +
                        "SET\n" +
                        "    SendOpenFlag = ?\n" +
                        ",   RegistState = ?\n" +
                        ",   SendFlag = ?\n" +
                        "WHERE\n" +
                        "    SendUserId = ?\n" +
                        "AND SendDatetime = ?\n" +
                        "AND SendOpenFlag = ?\n" +
                        "AND ReplyOnOff   = ?;";
                    parmas = new String[]
                            {
                                "1" // SendOpenFlag
                            ,   "1" // RegistState
                            ,   "0" // SendFlag
                            ,   data.SendUserId.trim()
                            ,   data.SendDatetime.trim()
                            ,   "0"
                            ,   "1"
                            };
                }
            }
            // Runs at once and commits on its own; the finally block closes the connection.
            db.execSQL(sql, parmas);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if( db != null )
            {
                if( db.isOpen() )
                {
                    db.close();
                }
            }
        }
    }

    /**
     * Returns every row with RegistState "1" and SendFlag "0", oldest SendDatetime first, whatever
     * its SendReceiveFlag. Opens marked by either branch of Update are therefore reported
     * together. When nothing matches, the list is empty.
     */
    public List<SendOpenMessage.RequestData> SelectUnSent(Context context) throws Exception
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SendOpenMessage.RequestData> sendList = null;
        try {
            ComSQLite sqLite = new ComSQLite(context);
            db = sqLite.getReadableDatabase();

            String sql =
                    " SELECT *\n" +
                    "FROM\n" +
                    "    T_MESSAGE\n" +
                    "WHERE\n" +
                    "    RegistState = ?\n" +
                    "AND SendFlag = ?\n" +
                    "ORDER BY\n" +
                    "    SendDatetime;";

            // The arguments fill the placeholders in order: RegistState "1", SendFlag "0".
            cursor = db.rawQuery(sql, new String[]{"1", "0"});
            sendList = new ArrayList<RequestData>();
            while (cursor.moveToNext()) {
                SendOpenMessage.RequestData data = new SendOpenMessage.RequestData();
                data.SendUserId = cursor.getString(cursor.getColumnIndex("SendUserId"));
                data.SendUserName = cursor.getString(cursor.getColumnIndex("SendUserName"));
                data.SendDatetime = cursor.getString(cursor.getColumnIndex("SendDatetime"));
                data.SendTelNo = cursor.getString(cursor.getColumnIndex("SendTelNo"));
                data.Subject = cursor.getString(cursor.getColumnIndex("Subject"));
                data.Body = cursor.getString(cursor.getColumnIndex("Body"));
                data.AttachOnOff = cursor.getString(cursor.getColumnIndex("AttachOnOff"));
                data.AttachFilename = cursor.getString(cursor.getColumnIndex("AttachFilename"));
                data.ReplyType = cursor.getString(cursor.getColumnIndex("ReplyType"));
                data.SendOpenFlag = cursor.getString(cursor.getColumnIndex("SendOpenFlag"));
                data.ReplyUserId = cursor.getString(cursor.getColumnIndex("ReplyUserId"));
                data.ReplyUserName = cursor.getString(cursor.getColumnIndex("ReplyUserName"));
                data.ReplyDatetime = cursor.getString(cursor.getColumnIndex("ReplyDatetime"));
                data.ReplyTelNo = cursor.getString(cursor.getColumnIndex("ReplyTelNo"));
                data.ReplyComment = cursor.getString(cursor.getColumnIndex("ReplyComment"));
                data.ReplyOpenFlag = cursor.getString(cursor.getColumnIndex("ReplyOpenFlag"));
                data.ReplyOnOff = cursor.getString(cursor.getColumnIndex("ReplyOnOff"));
                data.ReplyFlag = cursor.getString(cursor.getColumnIndex("ReplyFlag"));
                data.SendReceiveFlag = cursor.getString(cursor.getColumnIndex("SendReceiveFlag"));
                data.RegistState = cursor.getString(cursor.getColumnIndex("RegistState"));
                // Same text conversion as in SendMessage.SelectUnSent before the rows are posted.
                data.Body = ComOther.convNewLineToRepstring(data.Body);
                data.ReplyComment = ComOther.convNewLineToRepstring(data.ReplyComment);
                sendList.add(data);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // The cursor and then the connection are closed whether or not reading finished.
            if( cursor != null )
            {
                if( !cursor.isClosed() )
                {
                    cursor.close();
                }
            }
            if( db != null )
            {
                if( db.isOpen() )
                {
                    db.close();
                }
            }
        }
        return sendList;
    }

    /**
     * Marks each reported row as done in one transaction by setting RegistState "0" and SendFlag
     * "1", a state SelectUnSent excludes. Rows are matched on SendUserId, SendDatetime and
     * ReplyUserId, so every entry needs all three non-null. A failure on any entry rolls back the
     * whole batch.
     */
    public void UpdateSent(Context context, List<RequestData> list) throws Exception
    {
        SQLiteDatabase db = null;
        SQLiteStatement sqLiteStatement = null;
        try
        {
            ComSQLite sqLite = new ComSQLite(context);
            db = sqLite.getWritableDatabase();
            db.beginTransaction();
            String sql =
                    "UPDATE\n" +
                    "    T_MESSAGE\n" +
                    "SET\n" +
                    "    RegistState = ?\n" +
                    ",   SendFlag = ?\n" +
                    "WHERE\n" +
                    "    SendUserId = ?\n" +
                    "AND SendDatetime = ?\n" +
                    "AND ReplyUserId = ?;";
            // Compiled once and reused; each pass rebinds all five positions before executing.
            sqLiteStatement = db.compileStatement(sql);

            for (int i = 0; i < list.size(); i++)
            {
                SendOpenMessage.RequestData data = list.get(i);
                sqLiteStatement.bindString(1, "0");
                sqLiteStatement.bindString(2, "1");
                sqLiteStatement.bindString(3, data.SendUserId.trim());
                sqLiteStatement.bindString(4, data.SendDatetime.trim());
                sqLiteStatement.bindString(5, data.ReplyUserId.trim());
                // execute is used because this is an UPDATE; an entry that matches no row is
                // passed over without error.
                sqLiteStatement.execute();
            }

            // Commit point, reached only after every entry has been updated.
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if( sqLiteStatement != null )
            {
                sqLiteStatement.close();
            }
            // endTransaction runs only while the connection is open, then the connection is
            // closed.
            if( db != null )
            {
                if( db.isOpen() )
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
}
