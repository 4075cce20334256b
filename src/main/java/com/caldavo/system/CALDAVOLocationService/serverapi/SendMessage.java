/*
 * Sends locally stored outgoing messages to the server and records the server's reply in the
 * T_MESSAGE SQLite table. Insert writes a message with RegistState "3" and SendFlag "0".
 * SelectUnSent reads back rows with SendReceiveFlag "1" and those two values, ordered by
 * SendDatetime, and Execute posts that list as JSON and parses the answer. UpdateSent then
 * replaces the matching rows with the returned ones, stamped RegistState "0" and SendFlag "1", so
 * they drop out of the next SelectUnSent. Each database method opens its own ComSQLite connection
 * and closes it before returning.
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

public class SendMessage extends BaseWebService
{
    /**
     * Log tag for Log.e and LOG.ProcessLog, taken from the simple class name so it follows a
     * rename.
     */
    private final static String TAG = SendMessage.class.getSimpleName();
    /**
     * Stores the server base address and key in fields inherited from BaseWebService. Execute
     * appends the page name directly to ApiUrl, so the base must already end with its path
     * separator.
     */
    public SendMessage(String serverUrl, String sPlsKey)
    {
        ApiUrl = serverUrl;
        PlsKey = sPlsKey;
    }

    /**
     * Outgoing JSON envelope. Gson serialises by field name, so MESSAGE becomes the top-level key,
     * as in {"MESSAGE":[{...},{...}]}, and renaming the field changes what the server receives.
     */
    public static class Request
    {
        public List<RequestData> MESSAGE = null;
    }

    /**
     * One message as sent to the server. Each field name is both a JSON key and, in SelectUnSent,
     * the T_MESSAGE column it is read from. Insert needs every field except RegistState to be
     * non-null, because each value is trimmed or passed straight to bindString, and both throw on
     * null.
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
        /**
         * Filled by SelectUnSent from the table; Insert does not read it and stores "3" instead.
         */
        public String RegistState = null;

    }

    /**
     * Parsed server reply. ResultCode and ResultMessage are copied from the JSON and not inspected
     * in this class, and MESSAGE holds the rows the server returns, the type UpdateSent takes.
     */
    public static class Response
    {
        public String ResultCode = null;
        public String ResultMessage = null;
        public List<ResponseData> MESSAGE = null;
    }

    /**
     * Same fields as RequestData, read from the reply JSON. UpdateSent trims or binds every field
     * except RegistState, so a key missing from the reply leaves a null that makes UpdateSent
     * throw.
     */
    public static class ResponseData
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
     * Posts the given rows in one request and returns the parsed reply, or null when _HttpPost
     * yields null. Any exception is logged under TAG and rethrown unchanged, so callers see the
     * original failure. A null list is serialised as {} because Gson omits null fields by default,
     * and an empty list is sent as {"MESSAGE":[]}.
     */
    public Response Execute(List<SendMessage.RequestData> list) throws Exception
    {
        Response res = null;
        try {
            // Records the call and key through the LOG helper before any network work starts.
            LOG.ProcessLog(TAG, "WEBサービス メッセージ送信", "", "PlsKey=" + PlsKey);

            // POSTパラメータ作成
            String postUrl = ApiUrl + "SendMessage.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

            // Wraps the list in the envelope so the posted JSON carries the MESSAGE key.
            SendMessage.Request postData = new SendMessage.Request();
            postData.MESSAGE = list;
            Gson gsonp = new Gson();
            String jsonp = gsonp.toJson(postData);
            //Content-Typeを"text/plain"にしたStringBodyを作成して追加
            ContentType ct = ContentType.create("text/plain", Consts.UTF_8);
            MultipartEntityBuilder postReqBuilder = MultipartEntityBuilder.create();
            // The whole JSON array travels as a single multipart text field, also named MESSAGE,
            // declared as UTF-8 text/plain.
            postReqBuilder.addPart("MESSAGE", new StringBody(jsonp, ct));

            // HTTPリクエスト送信
            String defaultClient = _HttpPost(postUrl, postReqBuilder.build());
            // A null result from _HttpPost ends the call early with null instead of handing null
            // to Gson.
            if(defaultClient == null)
            {
                return res;
            }

            Gson gson = new Gson();
            // Maps the reply onto Response by field name. Unknown keys are ignored and missing
            // ones stay null.
            res = gson.fromJson(defaultClient, Response.class);
        } catch (Exception ex) {
            Log.e(TAG, "message", ex);
            throw ex;
        }
        return res;
    }

    /**
     * Saves one message as pending in its own transaction. The row gets RegistState "3" and
     * SendFlag "0", the values SelectUnSent filters on; the caller's RegistState is not used.
     * Because the statement is INSERT OR REPLACE, a row that clashes with an existing key replaces
     * it instead of failing.
     */
    public void Insert(Context context, SendMessage.RequestData data) throws Exception
    {
        SQLiteDatabase db = null;
        SQLiteStatement stm = null;
        try {
            ComSQLite sqLite = new ComSQLite(context);
            db = sqLite.getWritableDatabase();
            // Nothing is committed unless setTransactionSuccessful is reached. On any exception,
            // endTransaction in finally rolls the insert back.
            db.beginTransaction();

            String sql =
                "INSERT OR REPLACE INTO\n" +
                    "    T_MESSAGE\n" +
                    "(\n" +
                    "    SendUserId\n" +
                    ",   SendUserName\n" +
                    ",   SendDatetime\n" +
                    ",   SendTelNo\n" +
                    ",   Subject\n" +
                    ",   Body\n" +
                    ",   AttachOnOff\n" +
                    ",   AttachFilename\n" +
                    ",   ReplyType\n" +
                    ",   SendOpenFlag\n" +
                    ",   ReplyUserId\n" +
                    ",   ReplyUserName\n" +
                    ",   ReplyDatetime\n" +
                    ",   ReplyTelNo\n" +
                    ",   ReplyComment\n" +
                    ",   ReplyOpenFlag\n" +
                    ",   ReplyOnOff\n" +
                    ",   ReplyFlag\n" +
                    ",   SendReceiveFlag\n" +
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
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ",   ?\n" +
                    ")";
            // The 21 placeholders are bound by position in the column order above. Adding a column
            // means changing the column list, the placeholder list and every bind index below.
            stm = db.compileStatement(sql);

            // Text values are trimmed before storage, so later matches on SendUserId and
            // SendDatetime compare without stray spaces.
            stm.bindString(1, data.SendUserId.trim());
            stm.bindString(2, data.SendUserName.trim());
            stm.bindString(3, data.SendDatetime.trim());
            stm.bindString(4, data.SendTelNo.trim());
            stm.bindString(5, data.Subject.trim());
            // Body goes through convRepstringToNewLine before it is stored; SelectUnSent applies
            // convNewLineToRepstring when reading it for sending.
            stm.bindString(6, ComOther.convRepstringToNewLine(data.Body.trim()));
            // Flag fields are bound as given, without trimming.
            stm.bindString(7, data.AttachOnOff);
            stm.bindString(8, data.AttachFilename.trim());

            stm.bindString(9, data.ReplyType);
            stm.bindString(10, data.SendOpenFlag);
            stm.bindString(11, data.ReplyUserId.trim());
            stm.bindString(12, data.ReplyUserName.trim());
            stm.bindString(13, data.ReplyDatetime.trim());
            stm.bindString(14, data.ReplyTelNo.trim());
            stm.bindString(15, ComOther.convRepstringToNewLine(data.ReplyComment.trim()));
            stm.bindString(16, data.ReplyOpenFlag);

            stm.bindString(17, data.ReplyOnOff);
            stm.bindString(18, data.ReplyFlag);
            stm.bindString(19, data.SendReceiveFlag);
            // Fixed state for a new outgoing row: RegistState "3" and SendFlag "0". Together with
            // a caller-supplied SendReceiveFlag of "1", this is exactly the combination
            // SelectUnSent returns.
            stm.bindString(20, "3");
            stm.bindString(21, "0");

            stm.executeInsert();

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // The statement is closed first. endTransaction runs only while the connection is
            // still open, and the connection is closed afterwards.
            if( stm != null )
            {
                stm.close();
            }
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

    /**
     * Returns every row with SendReceiveFlag "1", RegistState "3" and SendFlag "0", oldest
     * SendDatetime first, as RequestData ready for Execute. When the query succeeds and nothing
     * matches, the list is empty rather than null. NULL columns come back as null strings.
     */
    public List<SendMessage.RequestData> SelectUnSent(Context context) throws Exception
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SendMessage.RequestData> sendList = null;
        try {
            ComSQLite sqLite = new ComSQLite(context);
            db = sqLite.getReadableDatabase();

            String sql =
                " SELECT *\n" +
                    "FROM\n" +
                    "    T_MESSAGE\n" +
                    "WHERE\n" +
                    "    SendReceiveFlag = ?\n" +
                    "AND RegistState = ?\n" +
                    "AND SendFlag = ?\n" +
                    "ORDER BY\n" +
                    "    SendDatetime;";

            // The arguments fill the three placeholders in order: SendReceiveFlag "1", RegistState
            // "3", SendFlag "0".
            cursor = db.rawQuery(sql, new String[]{"1", "3", "0"});
            sendList = new ArrayList<RequestData>();
            while (cursor.moveToNext()) {
                SendMessage.RequestData data = new SendMessage.RequestData();
                // Columns are looked up by name, so each one must exist in T_MESSAGE. SendFlag is
                // used only in the filter and has no field here.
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
                // Body and ReplyComment pass through convNewLineToRepstring before sending, while
                // Insert and UpdateSent use convRepstringToNewLine when storing.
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
            // The cursor and then the database are closed in finally whether or not the loop
            // finished, so the connection is released even if a column lookup throws.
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
     * Applies the server's returned rows in one transaction. It first deletes every row for each
     * returned SendUserId and SendDatetime, then inserts the returned version with RegistState "0"
     * and SendFlag "1". A row queued with "3"/"0" therefore ends in the new state and no longer
     * matches SelectUnSent. An empty list changes nothing, and a null list throws.
     */
    public void UpdateSent(Context context, List<SendMessage.ResponseData> list) throws Exception
    {
        SQLiteDatabase db = null;
        SQLiteStatement sqLiteStatement = null;
        try
        {
            ComSQLite sqLite = new ComSQLite(context);
            db = sqLite.getWritableDatabase();
            db.beginTransaction();

            {
                // Deleting by sender and time alone removes every row for that pair, whatever its
                // other columns hold, so only the server's copy remains after the inserts below.
                for (int i = 0; i < list.size(); i++)
                {
                    String sql =
                            "DELETE\n" +
                            "FROM\n" +
                            "    T_MESSAGE\n" +
                            "WHERE\n" +
                            "    SendUserId = ?\n" +
                            "AND SendDatetime = ?;";
                    String[] parmas = new String[]
                    {
                        list.get(i).SendUserId.trim()
                    ,   list.get(i).SendDatetime.trim()
                    };
                    // Each delete runs inside the open transaction, so a later failure also undoes
                    // these deletes.
                    db.execSQL(sql, parmas);
                }
            }

            {
                String sql =
                "INSERT OR REPLACE INTO\n" +
                "    T_MESSAGE\n" +
                "(\n" +
                "    SendUserId\n" +
                ",   SendUserName\n" +
                ",   SendDatetime\n" +
                ",   SendTelNo\n" +
                ",   Subject\n" +
                ",   Body\n" +
                ",   AttachOnOff\n" +
                ",   AttachFilename\n" +
                ",   ReplyType\n" +
                ",   SendOpenFlag\n" +
                ",   ReplyUserId\n" +
                ",   ReplyUserName\n" +
                ",   ReplyDatetime\n" +
                ",   ReplyTelNo\n" +
                ",   ReplyComment\n" +
                ",   ReplyOpenFlag\n" +
                ",   ReplyOnOff\n" +
                ",   ReplyFlag\n" +
                ",   SendReceiveFlag\n" +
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
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ",   ?\n" +
                ")";
                // Compiled once and reused for every row; each pass rebinds all 21 positions
                // before executeInsert.
                sqLiteStatement = db.compileStatement(sql);

                for (int i = 0; i < list.size(); i++)
                {
                    SendMessage.ResponseData data = list.get(i);
                    // Same binding order and trimming as Insert. A missing field in any returned
                    // row makes trim or bindString throw, which rolls back the whole batch,
                    // including the deletes.
                    sqLiteStatement.bindString(1, data.SendUserId.trim());
                    sqLiteStatement.bindString(2, data.SendUserName.trim());
                    sqLiteStatement.bindString(3, data.SendDatetime.trim());
                    sqLiteStatement.bindString(4, data.SendTelNo.trim());
                    sqLiteStatement.bindString(5, data.Subject.trim());
                    sqLiteStatement.bindString(6, ComOther.convRepstringToNewLine(data.Body.trim()));
                    sqLiteStatement.bindString(7, data.AttachOnOff);
                    sqLiteStatement.bindString(8, data.AttachFilename.trim());

                    sqLiteStatement.bindString(9, data.ReplyType);
                    sqLiteStatement.bindString(10, data.SendOpenFlag);
                    sqLiteStatement.bindString(11, data.ReplyUserId.trim());
                    sqLiteStatement.bindString(12, data.ReplyUserName.trim());
                    sqLiteStatement.bindString(13, data.ReplyDatetime.trim());
                    sqLiteStatement.bindString(14, data.ReplyTelNo.trim());
                    sqLiteStatement.bindString(15, ComOther.convRepstringToNewLine(data.ReplyComment.trim()));
                    sqLiteStatement.bindString(16, data.ReplyOpenFlag);

                    sqLiteStatement.bindString(17, data.ReplyOnOff);
                    sqLiteStatement.bindString(18, data.ReplyFlag);
                    sqLiteStatement.bindString(19, data.SendReceiveFlag);
                    // Returned rows are stored with RegistState "0" and SendFlag "1". Neither this
                    // class's SelectUnSent nor the RegistState "1" / SendFlag "0" query in
                    // SendOpenMessage matches that combination.
                    sqLiteStatement.bindString(20, "0");
                    sqLiteStatement.bindString(21, "1");
                    sqLiteStatement.executeInsert();
                }
            }

            // Commit point, reached only after every delete and insert has succeeded.
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // The statement is closed before the transaction ends, and the transaction ends before
            // the connection is closed.
            if( sqLiteStatement != null )
            {
                sqLiteStatement.close();
            }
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
