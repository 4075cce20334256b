/*
 * Runs the screen for adding, changing or removing one item line of a pickup/delivery schedule,
 * identified by business date, schedule number and management number passed as intent extras.
 * onCreate only reads those extras and starts asyncInitializing, which on a worker thread loads
 * the stored row into mDetailData and builds mItemAdapter from the item master, then builds the
 * layout on the UI thread. The Entry and Delete buttons each start a task that writes the change
 * locally through UploadScheduleItem, sends it to the web service and marks it as sent when the
 * service answers "0", then closes the screen with RESULT_OK. Both tasks read mDetailData and the
 * views, so they depend on asyncInitializing having finished and setLayout having wired the
 * buttons.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem.RequestData;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 登録修正画面
 */
public class ActEditItem extends BaseActivity implements OnDialogClickListener, View.OnClickListener
{
    /** 画面モード */
    private String mMode = null;

    /** 業務日付 */
    private String mBusinessDate = null;

    /** 集荷配送番号 */
    private String mScheduleNo = null;

    /** 管理NO */
    private String mManagementNo = null;

    /** 項目アダプタ */
    private SimpleAdapter mItemAdapter = null;

    /** 集配表明細表示情報クラス */
    public static class DetailData
    {
        /**
         * Every field starts as an empty string, so when getScheduleItemData finds no matching row
         * the returned object carries these empty values instead of nulls.
         */
        String businessDate = "";
        String scheduleNo = "";
        String managementNo = "";
        /**
         * "2" when the delivery toggle is checked, "1" otherwise, as set in getInputData;
         * setLayout treats any value other than "2" as pickup.
         */
        String workType = "";
        String itemName = "";
        /**
         * Kept as text; setLayout normalises it for display and clamps it to the range 0 to 99.
         */
        String mount = "";
        /**
         * "1" when the done toggle is checked, "0" otherwise.
         */
        String completionFlag = "";

    }

    /** 集配明細データ */
    private DetailData mDetailData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // These base-class values are assigned before super.onCreate so they are already in
            // place while the base class's onCreate runs.
            TAG = ActEditItem.class.getSimpleName();
            SCREEN_ID = "PLSA05042";
            SCREEN_TYPE = "SUB";
            super.onCreate(savedInstanceState);

            // パラメータを取得
            mMode = getIntent().getStringExtra("Mode");
            // getStringExtra returns null for an absent extra; a null or empty management number
            // makes getScheduleItemData build a blank new-row record instead of querying.
            mBusinessDate = getIntent().getStringExtra("BusinessDate");
            mScheduleNo = getIntent().getStringExtra("ScheduleNo");
            mManagementNo = getIntent().getStringExtra("ManagementNo");

            // 非同期にて初期処理を実行する
            asyncInitializing task = new asyncInitializing();
            // No content view is set here; setLayout calls setContentView only after loading
            // finishes, so the screen's views exist only from that point.
            task.execute();
        }
        catch(Exception e)
        {
            // Failures are only logged, and the activity stays open.
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();

            // 全てのドローワブルのコールバックをクリア
            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
            // Walks the root layout to clear drawable callbacks after the base class has run its
            // own teardown.
            ComOther.cleanupView(findViewById(R.id.lay_edit_item));
        }
        catch(Exception e)
        {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every close goes through here, whether from Cancel or from a successful entry or delete,
        // so the shared transition helper's close animation always applies.
        ActivityTransition.overridePendingTransition(this, 5);
    }

    /**
     * Results from other activities are ignored on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onOKClick(String Message)
    {
        super.onOKClick(Message);
    }

    @Override
    public void onCancelClick(String Message)
    {
        super.onCancelClick(Message);
    }

    @Override
    public void onActionbarBackClick()
    {
        super.onActionbarBackClick();
    }

    @Override
    public void onSendReportClick(String Message)
    {
        super.onSendReportClick(Message);
    }

    @Override
    public void onRebootClick(String Message)
    {
        super.onRebootClick(Message);
    }

    /**
     * Handles all three action buttons; setLayout registers this activity as their listener, and
     * Delete only when the mode is not "1".
     */
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
            /** 登録 */
            case R.id.btn_Entry:
                // [OPERATE_LOG]
                LOG.ProcessLog(TAG, "ボタン押下", "", "「登録」ボタン");
                // 非同期にて集荷・配送内容の登録処理を行う
                asyncEntry task = new asyncEntry();
                // A new task object is created on each press because an AsyncTask instance can
                // only be executed once.
                task.execute();
                break;
            /** 削除 */
            case R.id.btn_Delete:
                // [OPERATE_LOG]
                LOG.ProcessLog(TAG, "ボタン押下", "", "「削除」ボタン");
                // 非同期にて集荷・配送内容の削除処理を行う
                asyncDelete task2 = new asyncDelete();
                task2.execute();
                break;
                /** キャンセル */
            case R.id.btn_Cancel:
                // [OPERATE_LOG]
                LOG.ProcessLog(TAG, "ボタン押下", "", "「キャンセル」ボタン");
                // RESULT_CANCELED lets the caller tell a cancel apart from the RESULT_OK that the
                // entry and delete tasks set.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }
        catch (Exception e)
        {
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
    }

    /**
     * Builds the spinner list in three parts: a blank first row, then the current item if its
     * management number is missing from M_ITEM, then every M_ITEM row ordered by management
     * number. Example: current item "A9" not in the master, master holding "A1" and "A2", gives
     * positions 0 blank, 1 A9, 2 A1, 3 A2. Called from asyncInitializing on its worker thread.
     */
    public SimpleAdapter getItemAdapter(Context context, String managementNo, String ItemName, String workType) throws Exception
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            final List<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

            // 先頭にブランク行追加
            HashMap<String, String> data = new HashMap<String, String>();
            // The blank row sits at position 0, which is both the default selection for new rows
            // and the fallback that getPosition returns when nothing matches.
            data.put("ManagementNo", "");
            data.put("ItemName", "");
            data.put("WorkType", "");
            dataList.add(data);

            // Opened here and closed in the finally block along with any open cursor, whether the
            // method returns or throws.
            db = new ComSQLite(context).getReadableDatabase();

            // 現在の管理NOがマスターに存在するかをチェック
            if(!TextUtils.isEmpty(managementNo))
            {
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT").append("\n");
                sql.append("    Count(*) As Kensu").append("\n");
                sql.append("FROM").append("\n");
                sql.append("    M_ITEM").append("\n");
                sql.append("WHERE").append("\n");
                sql.append("    ManagementNo = ?;");

                cursor = db.rawQuery(sql.toString(),
                        new String[] { managementNo});

                // Stays 0 if the count query returns no row, which is then treated as not in the
                // master.
                long kensu = 0;
                if (cursor.moveToNext())
                {
                    kensu = cursor.getLong(cursor.getColumnIndex("Kensu"));
                }

                // マスターに存在しない場合は現在の項目を追加
                if(kensu <= 0)
                {
                    // Keeps the item currently stored on the schedule line selectable even when
                    // the master no longer lists it, so getPosition can still find it in edit
                    // mode.
                    data = new HashMap<String, String>();
                    data.put("ManagementNo", managementNo);
                    data.put("ItemName", ItemName);
                    data.put("WorkType", workType);
                    dataList.add(data);
                }

                // Closed before the variable is reused for the second query, because the finally
                // block only closes the last cursor assigned.
                cursor.close();
                cursor = null;
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT").append("\n");
            sql.append("    ManagementNo").append("\n");
            sql.append(",   ItemName").append("\n");
            sql.append(",   WorkType").append("\n");
            sql.append("FROM").append("\n");
            sql.append("    M_ITEM").append("\n");
            sql.append("ORDER BY").append("\n");
            sql.append("    ManagementNo ASC;");

            // カーソルを取得、ArrayListに詰める
            cursor = db.rawQuery(sql.toString(), null);
            while (cursor.moveToNext())
            {
                data = new HashMap<String, String>();
                data.put("ManagementNo", cursor.getString(cursor.getColumnIndex("ManagementNo")));
                data.put("ItemName", cursor.getString(cursor.getColumnIndex("ItemName")));
                data.put("WorkType", cursor.getString(cursor.getColumnIndex("WorkType")));

                dataList.add(data);

                data = null;
            }

            // アダプタにセット
            SimpleAdapter adapter = new SimpleAdapter(context,
                    dataList,
                    R.layout.act_schedule_edit_item_spinner,
                    new String[] { "ItemName", "ManagementNo", "WorkType" },
                    new int[] { R.id.txt_ItemName, R.id.txt_ManagementNo, R.id.txt_WorkType });


            // The drop-down list uses its own row layout, separate from the closed spinner's
            // layout.
            adapter.setDropDownViewResource(R.layout.act_schedule_edit_item_dropdown_item);

            return adapter;
        }
        catch (Exception e)
        {
            // Rethrown unchanged; asyncInitializing catches it and logs it.
            throw e;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if(db != null && db.isOpen())
            {
                db.close();
            }
        }
    }

    /**
     * For an empty or null management number it returns defaults for a new line without touching
     * the database: delivery "2", quantity "0", not done "0". Otherwise it reads the row matching
     * all three keys; if none matches, the result keeps DetailData's empty strings, so workType ""
     * later shows as pickup in setLayout.
     */
    public DetailData getScheduleItemData(Context context, String businessDate, String scheduleNo, String ManagementNo) throws Exception
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        DetailData data = new DetailData();

        if(TextUtils.isEmpty(ManagementNo))
        {
            try
            {
                data.businessDate = businessDate;
                data.scheduleNo = scheduleNo;
                data.managementNo = "";
                data.workType = "2";
                data.itemName = "";
                data.mount = "0";
                data.completionFlag = "0";

                return data;
            }
            catch(Exception e)
            {
                throw e;
            }
        }

        try
        {

            // Only reached for an existing line; the database and cursor are closed in the finally
            // block.
            db = new ComSQLite(context).getReadableDatabase();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT").append("\n");
            sql.append("    BusinessDate").append("\n");
            sql.append(",   ScheduleNo").append("\n");
            sql.append(",   ManagementNo").append("\n");
            sql.append(",   WorkType").append("\n");
            sql.append(",   ItemName").append("\n");
            sql.append(",   Mount").append("\n");
            sql.append(",   CompletionFlag").append("\n");
            sql.append("FROM").append("\n");
            sql.append("\t  T_SCHEDULE_ITEM").append("\n");
            sql.append("WHERE").append("\n");
            sql.append("    BusinessDate = ?").append("\n");
            sql.append("AND ScheduleNo = ?").append("\n");
            sql.append("AND ManagementNo = ?");

            // カーソルを取得、データに詰める
            cursor = db.rawQuery(sql.toString(), new String[] { businessDate, scheduleNo, ManagementNo} );
            // Only the first row is used; the three keys are expected to identify a single line.
            if (cursor.moveToNext())
            {
                data.businessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
                data.scheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
                data.managementNo = cursor.getString(cursor.getColumnIndex("ManagementNo"));
                data.workType = cursor.getString(cursor.getColumnIndex("WorkType"));
                data.itemName = cursor.getString(cursor.getColumnIndex("ItemName"));
                data.mount = cursor.getString(cursor.getColumnIndex("Mount"));
                data.completionFlag = cursor.getString(cursor.getColumnIndex("CompletionFlag"));
            }
            return data;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if(db != null && db.isOpen())
            {
                db.close();
            }
        }
    }

    /**
     * Counts lines of the current business date and schedule that already use the chosen
     * management number, leaving out the line being edited (mManagementNo) and lines with
     * RegistState "3", the state this screen sends for removed lines. Example: editing "A1" and
     * choosing "A2" while an "A2" line exists with state "1" gives a count of 1 and true; choosing
     * "A1" again is excluded by the "!=" clause and gives false.
     */
    private boolean isManagementNo(Context context, String ManagementNo) throws Exception
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            long kensu = 0;

            db = new ComSQLite(context).getReadableDatabase();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT").append("\n");
            sql.append("    Count(*) As Kensu").append("\n");
            sql.append("FROM").append("\n");
            sql.append("\t  T_SCHEDULE_ITEM").append("\n");
            sql.append("WHERE").append("\n");
            sql.append("    BusinessDate = ?").append("\n");
            sql.append("AND ScheduleNo = ?").append("\n");
            sql.append("AND ManagementNo != ?").append("\n");
            sql.append("AND ManagementNo = ?").append("\n");
            sql.append("AND RegistState != ?");

            // カーソルを取得、件数を取得
            cursor = db.rawQuery(sql.toString(), new String[] { mBusinessDate, mScheduleNo, mManagementNo, ManagementNo, "3"} );
            if (cursor.moveToNext())
            {
                kensu = cursor.getLong(cursor.getColumnIndex("Kensu"));
            }

            // A count of zero, or no result row at all, means no duplicate.
            if(kensu <= 0)
            {
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if(db != null && db.isOpen())
            {
                db.close();
            }
        }
    }

    /**
     * 機能 : 管理NOに一致する項目の位置を取得
     * 引数 : 管理NO
     * 返値 : 項目の位置（一致しない場合は0）
     */
    private int getPosition(String ManagementNo) throws Exception
    {
        // Scans the adapter from the top and returns the first index whose management number
        // equals the argument. Example: with rows blank, "A9", "A1", looking for "A1" returns 2;
        // looking for "Z" returns 0, which is the blank row.
        int result = 0;

        try
        {
            for(int i = 0; i < mItemAdapter.getCount(); i++)
            {
                @SuppressWarnings("unchecked") // 未検査キャストの警告抑制
                HashMap<String, String> itemMap = (HashMap<String, String>)mItemAdapter.getItem(i);
                String tempManagementNo = itemMap.get("ManagementNo");

                // The stored value is the receiver of equals, so the comparison goes through the
                // map entry's string.
                if(tempManagementNo.equals(ManagementNo))
                {
                    result = i;
                    break;
                }
            }

            return result;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /** 全角数字を半角数字に変換 */
    private String ZenToHan(String TargetString)
    {
        // Replaces each full-width digit with the ASCII digit at the same index in HAN and leaves
        // every other character as it is. Example: "１２個" becomes "12個".
        char C = '0';                                   // 置き換え用
        String ZEN = "０１２３４５６７８９";                // 全角数字
        String HAN = "0123456789";                      // 半角数字
        StringBuffer SB = new StringBuffer(TargetString); // 置き換え用文字列バッファ

        // 全角数字のみを抽出して、半角数字に変換する
        for(int i = 0; i < SB.length(); i++)
        {
            C = SB.charAt(i);   // １文字抽出
            // Full-width zero to nine are consecutive code points, so any character in this range
            // is found in ZEN and indexOf never returns -1 here.
            if(C >= '０' && C <= '９')
            {
                SB.setCharAt(i, HAN.charAt(ZEN.indexOf(C)));
            }
        }

        return SB.toString();
    }

    /**
     *
     * 機能	: 非同期にて集荷・配送入力登録を行う<br>
     *           バックグラウンドで、プログレスダイアログを表示して処理を行う
     *
     * 引数 ：なし
     *
     */
    private class asyncEntry extends AsyncTask<String, Void, Boolean>
    {
        /** プログレスダイアログ */
        private DlgProgress progressDialog = null;

        /** 入力データクラス */
        private DetailData inputData = new DetailData();

        /** メッセージコード */
        private String MessageCode = "";

        /** 置換文字列 */
        private String ReplaceString = "";

        /**
         * Uses the static progress dialog held by ActScheduleDetails instead of the task's own
         * field, and shows it only when it is not already showing.
         */
        @Override
        protected void onPreExecute()
        {
            try
            {
                LOG.FunctionLog(TAG, "集荷／配送登録スレッド", "", "start");

                /**************************/
                /* プログレスダイアログ表示 */
                /**************************/
                if(false == ActScheduleDetails.mProgressDialog.isShowing())
                {
                    ActScheduleDetails.mProgressDialog.show(ActEditItem.this, "", "PD00A00002I", "", "");
                }
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "集荷／配送登録スレッド", e);
            }
        }

        /**
         * Runs the three steps in order and stops at the first one that returns false. Any
         * exception is logged and turned into false, which leads onPostExecute to show an alert.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "入力データの取得", "", "");

                if(getInputData() == false)
                {
                    return false;
                }

                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "入力チェック", "", "");

                if(checkInputData() == false)
                {
                    return false;
                }

                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "入力データの送信", "", "");

                if(sendInputData() == false)
                {
                    return false;
                }

                return true;
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "集荷／配送登録スレッド", e);

                return false;
            }
        }

        /**
         * 機能	: 入力データの取得<br>
         * 戻り値：true ：正常　false：異常<br>
         * 引数	: なし<br>
         */
        private boolean getInputData() throws Exception
        {
            // Copies the date and schedule keys from the activity fields and reads every other
            // value from the current state of the screen's widgets.
            try
            {
                inputData.businessDate = mBusinessDate;
                inputData.scheduleNo = mScheduleNo;

                LinearLayout llyCarSelectSpinner = (LinearLayout)findViewById(R.id.LlyCarSelectSpinner);
                // Found inside the LlyCarSelectSpinner container, so the management number and
                // item name come from the spinner row that the adapter filled for the chosen item.
                TextView txt_ManagementNo = (TextView)llyCarSelectSpinner.findViewById(R.id.txt_ManagementNo);

                inputData.managementNo = txt_ManagementNo.getText().toString();

                TextView txt_ItemName = (TextView)llyCarSelectSpinner.findViewById(R.id.txt_ItemName);

                inputData.itemName = txt_ItemName.getText().toString();

                ToggleButton tgl_WorkType_Delivery = (ToggleButton)findViewById(R.id.tgl_WorkType_Delivery);
                // The toggle listeners set up in setLayout keep exactly one of delivery and pickup
                // checked, so checking only the delivery toggle is enough.
                if(tgl_WorkType_Delivery.isChecked())
                {
                    inputData.workType = "2";
                }
                else
                {
                    inputData.workType = "1";
                }

                TextView txt_Mount = (TextView)findViewById(R.id.txt_Mount);

                // Sent exactly as displayed; the up and down buttons keep it between 0 and 99.
                inputData.mount = txt_Mount.getText().toString();

                ToggleButton tgl_Completion_Already = (ToggleButton)findViewById(R.id.tgl_Completion_Already);
                if(tgl_Completion_Already.isChecked())
                {
                    inputData.completionFlag = "1";
                }
                else
                {
                    inputData.completionFlag = "0";
                }

                return true;
            }
            catch(Exception e)
            {
                throw e;
            }
        }

        /**
         * 機能	: 入力チェック<br>
         * 戻り値：true ：正常　false：異常<br>
         * 引数	: なし<br>
         */
        private boolean checkInputData() throws Exception
        {
            // The blank check runs first, so choosing the blank spinner row fails here and the
            // duplicate query never runs for an empty management number.
            try
            {
                // 品名が空の場合
                if(TextUtils.isEmpty(inputData.itemName.trim()))
                {
                    MessageCode = "PD00A00004W";
                    // Both warnings use the item-name label as their replacement text;
                    // onPostExecute passes MessageCode and ReplaceString to the alert.
                    ReplaceString = getString(R.string.EditItemTitleItemName);

                    return false;
                }

                // 同一の管理NOが存在する場合
                if(isManagementNo(getApplicationContext(), inputData.managementNo))
                {
                    MessageCode = "PD00A05003W";
                    ReplaceString = getString(R.string.EditItemTitleItemName);

                    return false;
                }

                return true;
            }
            catch(Exception e)
            {
                throw e;
            }
        }

        /**
         * 機能	: リクエストデータの入力データの送信<br>
         * 戻り値：true ：正常　false：異常<br>
         * 引数	: なし<br>
         */
        private boolean sendInputData() throws Exception
        {
            // Sends one or two records. If the original line had a management number and a
            // different item is now chosen, the original values go first with RegistState "3",
            // followed by the new values with "1". Example: editing "A1" and switching to "A2"
            // sends [A1 state 3, A2 state 1]; keeping "A1" sends only [A1 state 1]; a new line
            // sends only the new record.
            try
            {
                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

                List<RequestData> requestDatas = new ArrayList<RequestData>();
                RequestData requestData = new RequestData();

                // 前回の品名が登録されていれば削除フラグを立てた情報を
                // リクエストデータに追加
                if(!TextUtils.isEmpty(mDetailData.managementNo.trim())
                        && !mDetailData.managementNo.equals(inputData.managementNo))
                {
                    requestData = new RequestData();
                    requestData.BusinessDate = mDetailData.businessDate;
                    requestData.ScheduleNo = mDetailData.scheduleNo;
                    requestData.ManagementNo = mDetailData.managementNo;
                    requestData.WorkType = mDetailData.workType;
                    requestData.ItemName = mDetailData.itemName;
                    requestData.Mount = mDetailData.mount;
                    requestData.CompletionFlag = mDetailData.completionFlag;
                    requestData.RegistState = "3";

                    requestDatas.add(requestData);
                }

                requestData = new RequestData();
                requestData.BusinessDate = inputData.businessDate;
                requestData.ScheduleNo = inputData.scheduleNo;
                requestData.ManagementNo = inputData.managementNo;
                requestData.WorkType = inputData.workType;
                requestData.ItemName = inputData.itemName;
                requestData.Mount = inputData.mount;
                requestData.CompletionFlag = inputData.completionFlag;
                requestData.RegistState = "1";

                requestDatas.add(requestData);

                // WEBサービス呼び出し
                UploadScheduleItem webService = new UploadScheduleItem(ActEditItem.this.AppSettings.WebServiceUrl(), ActEditItem.this.AppSettings.PlsKey());

                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "内部データ登録", "", "");

                // 内部データ登録
                webService.UpdateEdit(getApplicationContext(), requestDatas);

                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

                // 問い合わせ
                Response response = webService.Execute(requestDatas);
                // Records are marked as sent only when a response arrives and its result code is
                // "0"; any other outcome still falls through to return true.
                if(response != null)
                {
                    // 正常の場合は、ステータスを更新
                    if(response.ResultCode.equals("0"))
                    {
                        // [PROCESS_LOG]
                        LOG.ProcessLog(TAG, "送信データの更新", "", "");

                        webService.UpdateSent(getApplicationContext(), requestDatas);
                    }
                }

                // Reaching this line means the screen closes as a success, whatever the server
                // answered.
                return true;
            }
            catch(Exception e)
            {
                throw e;
            }
        }

        /**
         * On success it closes the screen with RESULT_OK. On failure it closes the shared dialog
         * and shows the alert with the code and text that checkInputData set; when the failure
         * came from an exception, both keep their empty initial values.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if(result)
                {
                    setResult(RESULT_OK);
                    finish();

                    LOG.FunctionLog(TAG, "集荷／配送登録スレッド", "", "end");
                }
                else
                {
                    /** エラーメッセージ */
                    ActScheduleDetails.mProgressDialog.close();

                    ComMessage.showAlertDialog(ActEditItem.this.getApplicationContext(),
                            ActEditItem.this.getSupportFragmentManager(),MessageCode, null, ReplaceString).show();
                }
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "集荷／配送登録スレッド", e);
            }
        }
    }


    /**
     *
     * 機能	: 非同期にて集荷・配送入力削除を行う<br>
     *           バックグラウンドで、プログレスダイアログを表示して処理を行う
     *
     * 引数 ：なし
     *
     */
    private class asyncDelete extends AsyncTask<String, Void, Boolean>
    {
        /** プログレスダイアログ */
        private DlgProgress progressDialog = null;

        /** メッセージコード */
        private String MessageCode = "";

        /** 置換文字列 */
        private String ReplaceString = "";

        /**
         * Unlike the entry task, this task creates and shows its own progress dialog, tagged with
         * the activity's local class name.
         */
        @Override
        protected void onPreExecute()
        {
            try
            {
                LOG.FunctionLog(TAG, "集荷／配送削除スレッド", "", "start");

                /**************************/
                /* プログレスダイアログ表示 */
                /**************************/
                // [UI_CONTROLL]
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "集荷／配送削除スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "入力データの送信", "", "");

                // There is no input reading or checking step: a delete always sends the line as it
                // was originally loaded.
                if(sendInputData() == false)
                {
                    return false;
                }

                return true;
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "集荷／配送削除スレッド", e);

                return false;
            }
        }

        /**
         * 機能	: リクエストデータの入力データの送信<br>
         * 戻り値：true ：正常　false：異常<br>
         * 引数	: なし<br>
         */
        private boolean sendInputData() throws Exception
        {
            // Builds a single record from the originally loaded line, not from the widgets, with
            // the done flag forced to "0" and RegistState "3", then follows the same order as
            // entry: local update, web call, and sent-marking only on result code "0".
            try
            {
                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

                List<RequestData> requestDatas = new ArrayList<RequestData>();
                RequestData requestData = new RequestData();

                requestData = new RequestData();
                requestData.BusinessDate = mDetailData.businessDate;
                requestData.ScheduleNo = mDetailData.scheduleNo;
                requestData.ManagementNo = mDetailData.managementNo;
                requestData.WorkType = mDetailData.workType;
                requestData.ItemName = mDetailData.itemName;
                requestData.Mount = mDetailData.mount;
                requestData.CompletionFlag = "0";
                requestData.RegistState = "3";

                requestDatas.add(requestData);

                // WEBサービス呼び出し
                UploadScheduleItem webService = new UploadScheduleItem(ActEditItem.this.AppSettings.WebServiceUrl(), ActEditItem.this.AppSettings.PlsKey());

                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "内部データ登録", "", "");

                // 内部データ登録
                webService.UpdateEdit(getApplicationContext(), requestDatas);

                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

                // 問い合わせ
                Response response = webService.Execute(requestDatas);
                if(response != null)
                {
                    // 正常の場合は、ステータスを更新
                    if(response.ResultCode.equals("0"))
                    {
                        // [PROCESS_LOG]
                        LOG.ProcessLog(TAG, "送信データの更新", "", "");

                        webService.UpdateSent(getApplicationContext(), requestDatas);
                    }
                }

                return true;
            }
            catch(Exception e)
            {
                throw e;
            }
        }

        /**
         * The finally block closes this task's dialog whether the delete succeeded or not.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if(result)
                {
                    // Delete is only reachable in a mode other than "1", because setLayout hides
                    // the button and sets no listener for mode "1".
                    setResult(RESULT_OK);
                    finish();

                    LOG.FunctionLog(TAG, "集荷／配送削除スレッド", "", "end");
                }
                else
                {
                    /** エラーメッセージ */
                    progressDialog.close();

                    ComMessage.showAlertDialog(ActEditItem.this.getApplicationContext(),
                            ActEditItem.this.getSupportFragmentManager(), MessageCode, null, ReplaceString).show();
                }
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "集荷／配送削除スレッド", e);
            }
            finally
            {
                progressDialog.close();
            }
        }
    }


    /**
     *
     * 機能	: 非同期にて初期処理を行う<br>
     *           バックグラウンドで、プログレスダイアログを表示して処理を行う
     *
     * 引数 ：なし
     *
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean>
    {
        /** プログレスダイアログ */
        private DlgProgress progressDialog = null;

        /**
         * Shows a progress dialog that onPostExecute closes in its finally block.
         */
        @Override
        protected void onPreExecute()
        {
            try
            {
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

                /**************************/
                /* プログレスダイアログ表示 */
                /**************************/

                // [UI_CONTROLL]
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "初期設定スレッド", e);
            }
        }

        /**
         * Loads the line first, then builds the adapter from that line's management number, item
         * name and work type, so the stored item appears in the spinner even if the master has
         * dropped it.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // Runs on the worker thread; AsyncTask makes the values assigned here visible to
                // onPostExecute on the UI thread.
                mDetailData = getScheduleItemData(ActEditItem.this, mBusinessDate, mScheduleNo, mManagementNo);
                if(mDetailData == null)
                {
                    return false;
                }

                mItemAdapter = getItemAdapter(ActEditItem.this, mDetailData.managementNo, mDetailData.itemName, mDetailData.workType);

                return true;
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "初期設定スレッド", e);

                return false;
            }
        }

        /**
         * setLayout runs whatever doInBackground returned; exceptions it throws are logged here.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                // レイアウト設定
                // [PROCESS_LOG]
                LOG.ProcessLog(TAG, "レイアウトの設定", "", "");

                setLayout();

                LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
            }
            catch(Exception e)
            {
                LOG.ErrorLog(TAG, "初期設定スレッド", e);
            }
            finally
            {
                progressDialog.close();
            }
        }

        /**
         * 機能	: レイアウトの設定（イベント設定も含む）<br>
         * 戻り値：なし<br>
         * 引数	: なし<br>
         */
        private void setLayout() throws Exception
        {
            // The content view is set only here, after loading, so every view lookup in this
            // method and in later handlers depends on this call.
            try
            {
                setContentView(R.layout.act_edit_item);

                /** 集荷・配送 */
                /* 項目 */
                Spinner spn_ItemName = (Spinner)findViewById(R.id.spn_ItemName);
                spn_ItemName.setAdapter(mItemAdapter);

                // モードが修正の場合は、初期選択値も設定
                if(mMode.equals("3"))
                {
                    spn_ItemName.setSelection(getPosition(mDetailData.managementNo), true);
                }
                else
                {
                    spn_ItemName.setSelection(0, true);
                }

                // Only in mode "1" does choosing an item change other fields: a blank item resets
                // the quantity to "0", and the row's work type "2" checks delivery while anything
                // else, including the blank row's "", checks pickup.
                spn_ItemName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // モードが新規のときのみデータ更新
                        if(mMode.equals("1"))
                        {
                            // Values are read from the row view that was selected, which the
                            // adapter filled from the master row.
                            String itemName = ((TextView)view.findViewById(R.id.txt_ItemName)).getText().toString();
                            String workType = ((TextView)view.findViewById(R.id.txt_WorkType)).getText().toString();

                            if(TextUtils.isEmpty(itemName))
                            {
                                ((TextView)findViewById(R.id.txt_Mount)).setText("0");
                            }

                            if(workType.equals("2"))
                            {
                                ToggleButton tgl_WorkType_Delivery = (ToggleButton)findViewById(R.id.tgl_WorkType_Delivery);
                                tgl_WorkType_Delivery.setChecked(true);
                            }
                            else
                            {
                                ToggleButton tgl_WorkType_Pickup = (ToggleButton)findViewById(R.id.tgl_WorkType_Pickup);
                                tgl_WorkType_Pickup.setChecked(true);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        // 空でも何もしない
                    }
                });

                /* 作業種別 */
                ToggleButton tgl_WorkType_Delivery = (ToggleButton)findViewById(R.id.tgl_WorkType_Delivery);
                ToggleButton tgl_WorkType_Pickup = (ToggleButton)findViewById(R.id.tgl_WorkType_Pickup);

                // The initial toggle states are set before the listeners are attached, so these
                // calls do not trigger the paired-toggle logic.
                if(mDetailData.workType.equals("2"))
                {
                    tgl_WorkType_Delivery.setChecked(true);
                    tgl_WorkType_Pickup.setChecked(false);
                }
                else
                {
                    tgl_WorkType_Delivery.setChecked(false);
                    tgl_WorkType_Pickup.setChecked(true);
                }

                // Each pair of toggles mirrors the other: checking one unchecks its partner and
                // unchecking one checks its partner, so exactly one stays on. Example: tapping a
                // checked delivery toggle unchecks it, which checks pickup; pickup's listener then
                // sets delivery to false, which is already false, so no further change event fires
                // and the chain stops. The active toggle's text turns black and the inactive one's
                // dark gray.
                tgl_WorkType_Delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            /**アクティブ*/
                            buttonView.setTextColor(Color.BLACK);

                            ToggleButton tgl_WorkType_Pickup = (ToggleButton)findViewById(R.id.tgl_WorkType_Pickup);
                            tgl_WorkType_Pickup.setChecked(false);
                        }
                        else
                        {
                            /**非アクティブ*/
                            buttonView.setTextColor(Color.DKGRAY);

                            ToggleButton tgl_WorkType_Pickup = (ToggleButton)findViewById(R.id.tgl_WorkType_Pickup);
                            tgl_WorkType_Pickup.setChecked(true);
                        }
                    }
                });

                // Mirror of the delivery listener, with the roles of the two toggles swapped.
                tgl_WorkType_Pickup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            /**アクティブ*/
                            buttonView.setTextColor(Color.BLACK);

                            ToggleButton tgl_WorkType_Delivery = (ToggleButton)findViewById(R.id.tgl_WorkType_Delivery);
                            tgl_WorkType_Delivery.setChecked(false);
                        }
                        else
                        {
                            /**非アクティブ*/
                            buttonView.setTextColor(Color.DKGRAY);

                            ToggleButton tgl_WorkType_Delivery = (ToggleButton)findViewById(R.id.tgl_WorkType_Delivery);
                            tgl_WorkType_Delivery.setChecked(true);
                        }
                    }
                });

                /* 数量 */
                String mount = mDetailData.mount;
                // Converts full-width digits to ASCII, then strips every character except digits,
                // '-' and '^' before the numeric check.
                mount = ZenToHan(mount);
                mount = mount.replaceAll("[^-^0-9]", "");

                // A numeric result is clamped to the range 0 to 99; anything else, including an
                // empty string, falls back to the stored text unchanged. Examples: "１２０個" becomes
                // "120" and is shown as "99"; "-5" is shown as "0".
                if (NumberUtils.isNumber(mount))
                {
                    if(Integer.parseInt(mount) > 99)
                    {
                        mount = "99";
                    }
                    else if(Integer.parseInt(mount) < 0)
                    {
                        mount = "0";
                    }
                }
                else
                {
                    mount = mDetailData.mount;
                }

                TextView txt_Mount = (TextView)findViewById(R.id.txt_Mount);
                txt_Mount.setText(mount);

                // 数量アップボタン
                Button btn_Up = (Button)findViewById(R.id.btn_Up);
                // Adds one and leaves the value unchanged once it would pass 99; text that is not
                // a number is reset to "0". Example: 99 gives 100, which is over the limit, so 99
                // stays.
                btn_Up.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        TextView txt_Mount = (TextView)findViewById(R.id.txt_Mount);
                        String mount = txt_Mount.getText().toString();

                        if (NumberUtils.isNumber(mount))
                        {
                            Integer temp = Integer.valueOf(mount);
                            temp++;

                            if(temp > 99)
                            {
                                ;
                            }
                            else
                            {
                                txt_Mount.setText(String.valueOf(temp));
                            }
                        }
                        else
                        {
                            txt_Mount.setText("0");
                        }
                    }
                });

                // 数量ダウンボタン
                Button btn_Down = (Button)findViewById(R.id.btn_Down);
                // Subtracts one and leaves the value unchanged once it would drop below 0; text
                // that is not a number is reset to "0". Example: 0 gives -1, so 0 stays.
                btn_Down.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        TextView txt_Mount = (TextView)findViewById(R.id.txt_Mount);
                        String mount = txt_Mount.getText().toString();

                        if (NumberUtils.isNumber(mount))
                        {
                            Integer temp = Integer.valueOf(mount);
                            temp--;

                            if(temp < 0)
                            {
                                ;
                            }
                            else
                            {
                                txt_Mount.setText(String.valueOf(temp));
                            }
                        }
                        else
                        {
                            txt_Mount.setText("0");
                        }
                    }
                });

                /* 完了区分 */
                ToggleButton tgl_Completion_Already;  // 済み
                ToggleButton tgl_Completion_Incomplete;  // 未
                tgl_Completion_Already = (ToggleButton)findViewById(R.id.tgl_Completion_Already);
                tgl_Completion_Incomplete = (ToggleButton)findViewById(R.id.tgl_Completion_Incomplete);

                // "1" checks the done toggle and any other value checks the not-done toggle; as
                // with work type, this happens before the listeners are attached.
                if(mDetailData.completionFlag.equals("1"))
                {
                    tgl_Completion_Already.setChecked(true);
                    tgl_Completion_Incomplete.setChecked(false);
                }
                else
                {
                    tgl_Completion_Already.setChecked(false);
                    tgl_Completion_Incomplete.setChecked(true);
                }

                // Same mutual exclusion as the work-type pair, so getInputData only has to read
                // the done toggle.
                tgl_Completion_Already.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            /**アクティブ*/
                            buttonView.setTextColor(Color.BLACK);

                            ToggleButton tgl_Completion_Incomplete = (ToggleButton)findViewById(R.id.tgl_Completion_Incomplete);
                            tgl_Completion_Incomplete.setChecked(false);
                        }
                        else
                        {
                            /**非アクティブ*/
                            buttonView.setTextColor(Color.DKGRAY);

                            ToggleButton tgl_Completion_Incomplete = (ToggleButton)findViewById(R.id.tgl_Completion_Incomplete);
                            tgl_Completion_Incomplete.setChecked(true);
                        }
                    }
                });

                // Mirror of the done listener, with the two completion toggles swapped.
                tgl_Completion_Incomplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            /**アクティブ*/
                            buttonView.setTextColor(Color.BLACK);

                            ToggleButton tgl_Completion_Already = (ToggleButton)findViewById(R.id.tgl_Completion_Already);
                            tgl_Completion_Already.setChecked(false);
                        }
                        else
                        {
                            /**非アクティブ*/
                            buttonView.setTextColor(Color.DKGRAY);

                            ToggleButton tgl_Completion_Already = (ToggleButton)findViewById(R.id.tgl_Completion_Already);
                            tgl_Completion_Already.setChecked(true);
                        }
                    }
                });

                // 登録ボタン
                Button btn_Entry = (Button)findViewById(R.id.btn_Entry);
                // This activity's onClick handles Entry, Delete and Cancel by view id.
                btn_Entry.setOnClickListener(ActEditItem.this);

                Button btn_Delete = (Button)findViewById(R.id.btn_Delete);
                // A new line (mode "1") has nothing stored to remove, so Delete is hidden and gets
                // no listener.
                if(mMode.equals("1"))
                {
                    btn_Delete.setVisibility(View.GONE);
                }
                else
                {
                    btn_Delete.setVisibility(View.VISIBLE);

                    // 削除ボタン
                    btn_Delete.setOnClickListener(ActEditItem.this);
                }

                // キャンセルボタン
                Button btn_Cancel = (Button)findViewById(R.id.btn_Cancel);
                btn_Cancel.setOnClickListener(ActEditItem.this);
            }
            catch(Exception e)
            {
                // Rethrown to onPostExecute, which logs it and still closes the progress dialog.
                throw e;
            }
        }
    }
}
