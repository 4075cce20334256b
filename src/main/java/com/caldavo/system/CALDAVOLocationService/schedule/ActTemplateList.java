/*
 * Shows schedule templates read from the local SQLite table M_SCHEDULE_TEMPLATE, optionally
 * narrowed to one group picked in a spinner filled from M_Group, and lets the user step a business
 * date and create a schedule from the checked template. onCreate starts asyncInitializing, whose
 * onPostExecute sets the content view, the date label, the list, the spinner and the button
 * listeners on the UI thread. A spinner selection starts asyncRefresh to rebuild the list, and the
 * Next button starts asyncCreateSchedule, which sends the chosen template and date to the
 * CreateSchedule web service and opens ActTopmenu on success. mBusinessDate is shared state:
 * asyncInitializing sets it to today, onClick moves it, and asyncCreateSchedule reads it.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.serverapi.CreateSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * スケジュールテンプレートの一覧を表示するクラスです。
 * 選択されたテンプレートからスケジュールを作成して、トップメニュー画面に遷移します。
 */
public class ActTemplateList extends BaseActivity
		implements OnDialogClickListener, AdapterView.OnItemClickListener, View.OnClickListener, ComActionbar.OnActionbarClickListener {
    /**
	 *業務日付
	 */
	private String				mBusinessDate			= "";

	/**
	 *グループ選択アダプター
	 */
	private SimpleAdapter		GroupSelectAdapter		= null;

	/**
	 * 選択可能なグループ一覧
	 */
	private ArrayList<HashMap<String, String>> DropDownItemGroup = new ArrayList<HashMap<String, String>>();


    /**
     * procedure : onCreate
     * explanation : 画面起動時の基本処理です。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG, SCREEN_ID and SCREEN_TYPE are assigned before super.onCreate, so they already hold
        // this screen's values while the base class's onCreate runs. Any exception here is logged
        // and not rethrown.
        try {
			///////////////////////////////////////////////////////////////////
			// 初期処理（共通）
			///////////////////////////////////////////////////////////////////
			TAG = ActTemplateList.class.getSimpleName();
			SCREEN_ID = "PLSA01070";
			SCREEN_TYPE = "MAIN";

			// 基本クラス設定
			super.onCreate(savedInstanceState);

			//ActionbarクラスのOnActionbarClickListener登録
			Actionbar = new ComActionbar(this, "1" );

            // No content view is set yet at this point; every findViewById in this class depends
            // on asyncInitializing's onPostExecute having called setContentView.
            new asyncInitializing().execute();


        } catch (Exception e) {
            // ★ログ出力
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    /**
     * procedure : onPause
     * explanation : 画面一時停止時の処理
     */
    @Override
    protected void onPause() {

        super.onPause();

    }

	/**
	 * procedure : onAttachedToWindow
	 * explanation : 画面開始時の処理
	 */
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
	}

    /**
     * procedure : onStop
     * explanation : 画面停止時の処理
     */
    @Override
    protected void onStop() {

        super.onStop();
    }



    /**
     * procedure : onDestroy
     * explanation : 画面破棄時処理
     */
    @Override
    protected void onDestroy() {
        try {
            // After the base teardown, the views under LayTemplateList are released through
            // ComOther.cleanupView; a failure is only logged.
            super.onDestroy();

			///////////////////////////////////////////////////////////////////
			// Viewのクリンアップ
			///////////////////////////////////////////////////////////////////
			// ★ログ出力
			LOG.ProcessLog(TAG, "画面破棄", "",
					"Viewのクリンアップ");
			// Viewのクリンアップ
			ComOther.cleanupView(findViewById(R.id.LayTemplateList));

        } catch (Exception e) {
            // ★ログ出力
            LOG.ErrorLog(TAG, "画面破棄", e);
        }
    }

    /**
     * オプションメニュー作成
     *
     * @param menu メニューオブジェクト
     * @return 結果取得
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * オプションメニュー選択
     *
     * @param item メニューオブジェクト
     * @return 結果取得
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	/**
	 * procedure : onKeyDown
	 * explanation : キー押下時の処理です。（ハードウェアキー）
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * message control : onOKClick
	 * explanation : OKボタン押下処理
	 */
	@Override
	public void onOKClick(String tagName) {
		super.onOKClick(tagName);
	}

	/**
	 * message control : onCancelClick
	 * explanation : Cancelボタン押下処理
	 */
	@Override
	public void onCancelClick(String tagName) {
		super.onCancelClick(tagName);

		return;
	}

	/**
	 * onActionbarBackClick
	 *
	 * explanation : Backボタン押下処理
	 */
	@Override
	public void onActionbarBackClick() {
		super.onActionbarBackClick();

		return;
	}

	/**
	 * onSendReportClick
	 *
	 * explanation : 障害報告ボタン押下処理
	 */
	@Override
	public void onSendReportClick(String tagName) {
		super.onSendReportClick(tagName);
	}

	/**
	 * onRebootClick
	 *
	 * explanation : 再起動ボタン押下処理
	 */
	@Override
	public void onRebootClick(String tagName) {
		super.onRebootClick(tagName);
	}

    /**
     * prosedure : onClick
     * explanation : アクティビティ内のボタンが押下されたイベントが起動するメソッド
     */
    @Override
    public void onClick(View v) {
        try {
            // The label is looked up once and shared by both date buttons; the Next-screen case
            // does not use it.
            TextView txtDate = (TextView)findViewById(R.id.txt_BusinessDate);
            switch( v.getId() ) {
                case R.id.btn_Previous: {//Previousボタン
                    // ★ログ出力
                    LOG.ProcessLog(TAG, "ボタン押下", "",
                            "「<<」ボタン");

                    // 1日前の日付を算出
                    String minDate = ComOther.DateAdd(ComOther.getNowDate(), -1);
                    // The lower bound is yesterday. Example: with today as D and mBusinessDate
                    // already at D-1, prevDate becomes D-2, which compares below minDate, so the
                    // method returns early and leaves both the date and the label unchanged. The
                    // comparison is a plain String compareTo on the values DateAdd returns.
                    String prevDate = ComOther.DateAdd(this.mBusinessDate, -1);

                    // 過去日付の制限
                    if (prevDate.compareTo(minDate) < 0) {
                        // 前日より前の日付は表示しない
                        return;
                    }

                    // 共通の日付文字列に置き換える
                    mBusinessDate = prevDate;

                    // Only the label gets the display pattern yyyy/M/d(E), with unpadded month and
                    // day plus the weekday; mBusinessDate keeps the ComOther form that DateAdd and
                    // the web service call receive.
                    String dispDate = ComOther.toDateFormat(prevDate,"yyyy/M/d(E)");
                    txtDate.setText(dispDate);

                    break;
                }
                // Unlike Previous, Next has no upper bound and always advances mBusinessDate by
                // one day.
                case R.id.btn_Next: {//Nextボタン
                    // ★ログ出力
                    LOG.ProcessLog(TAG, "ボタン押下", "",
                            "「>>」ボタン");

                    // 1日後の日付を算出
                    String nextDate = ComOther.DateAdd(this.mBusinessDate, 1);

                    // 共通の日付文字列に置き換える
                    mBusinessDate = nextDate;

                    String dispDate = ComOther.toDateFormat(nextDate,"yyyy/M/d(E)");
                    txtDate.setText(dispDate);

                    break;
                }

                // Each press starts a new asyncCreateSchedule; the template it uses is whatever
                // row the list has checked when its doInBackground runs.
                case R.id.btn_GoNext: {
                    // ★ログ出力
                    LOG.ProcessLog(TAG, "ボタン押下", "",
                            "「次へ」ボタン");

                    // スケジュール作成をバックグラウンドで実行する
                    new asyncCreateSchedule().execute();

                	break;
                }
            }

        } catch (Exception e) {
            // ★ログ出力
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
	}

    /**
	 * procedure	: getListData
	 * explanation	: 一覧表示のデータを取得します。
	 * @param	:Context context
	 * @return	:ArrayList<HashMap<String, String>>
	 *
	 */
	private ArrayList<HashMap<String, String>> getListData(Context context) throws Exception {
		// Each returned map carries only the keys TemplateNo and TemplateName, which match the
		// from-keys of the SimpleAdapter built in both setLayout methods.
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		Cursor dataCursor = null;
		String GroupId = "";
		try {
			// The group filter is read back from the TxtSelectingGroupId view, which exists only
			// once the spinner shows an item built from act_template_group_select_spinner. On the
			// first load that view is absent, so GroupId stays empty and every template is
			// returned.
			TextView lblselectedGroupId = (TextView)findViewById((R.id.TxtSelectingGroupId));
			if(lblselectedGroupId != null){
				GroupId = lblselectedGroupId.getText().toString();
			}

			// DBオープン
		    db = new ComSQLite(context).getReadableDatabase();
			// テンプレートマスタからデータ取得

			if (TextUtils.isEmpty(GroupId.trim())) {
				// SQL文
				String sql = "SELECT\n"
						+ "    TemplateNo\n"
						+ ",   TemplateName\n"
						+ ",   GroupId\n"
						+ "FROM\n"
						+ "    M_SCHEDULE_TEMPLATE\n"
						+ "ORDER BY\n"
						+ "    TemplateNo";
				// SQL実行
				dataCursor = db.rawQuery(sql, null);
			}else{
				// SQL文
				String sql = "SELECT\n"
						+ "    TemplateNo\n"
						+ ",   TemplateName\n"
						+ ",   GroupId\n"
						+ "FROM\n"
						+ "    M_SCHEDULE_TEMPLATE\n"
						+ "WHERE\n"
						+ "    GroupId  = ?\n"
						+ "ORDER BY\n"
						+ "    TemplateNo";

				// 検索条件の編集
				String[] selectionArgs = new String[] {
						GroupId.trim(),
				};

				// SQL実行
				dataCursor = db.rawQuery(sql, selectionArgs);
			}
			// An empty result leaves listData empty, so the ListView shows no rows.
			while (dataCursor.moveToNext()) {
				// Map型のオブジェクトを生成
				HashMap<String, String> hashMap = new HashMap<String, String>();

				// Listデータの各項目を設定

				// キー：表示名称
				hashMap.put("TemplateNo", dataCursor.getString(dataCursor
						.getColumnIndex("TemplateNo")));

				hashMap.put("TemplateName", dataCursor.getString(dataCursor
						.getColumnIndex("TemplateName")));

				// 戻り値一覧に追加
				listData.add(hashMap);
			}

		} finally {
			// The cursor is closed before the database, and both are closed even when the query
			// throws; the exception still reaches the caller.
			if (dataCursor != null && !dataCursor.isClosed()) {
				dataCursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return listData;
	}


    /**
     * スレッド処理：一覧再表示
     * テンプレートの一覧を再表示します。
     *
     */
	private class asyncRefresh extends AsyncTask<Void, Void, Boolean> {
		/**
		 * ダイアログ
		 */
		private DlgProgress progressDialog	= null;

		/**
		 * 再表示スレッド 事前処理
		 */
		@Override
		protected void onPreExecute() {
			// If creating or showing the dialog fails, the error is only logged and progressDialog
			// stays null for onPostExecute's finally block.
			try {
				// ★ログ出力
				LOG.FunctionLog(TAG, "再表示スレッド", "", "start");

				// 表示ダイアログ
				progressDialog = DlgProgress.newInstance(ActTemplateList.this.getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), ActTemplateList.this.getLocalClassName());

			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "再表示スレッド", e);

			}
		}

		/**
		 * 再表示スレッド 本処理
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			// No work runs off the UI thread here; the list rebuild happens entirely in
			// onPostExecute because it touches views. The returned flag is not read afterwards.
			try {

				return true;

			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "再表示スレッド", e);

				return false;

			}
		}

		/**
		 * 再表示スレッド 事後処理
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {

				///////////////////////////////////////////////////////////////////
				// レイアウトの設定
				///////////////////////////////////////////////////////////////////
				// ★ログ出力
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				// The list is rebuilt from getListData, which at this point reads the group id of
				// the spinner item just selected.
				setLayout();

				// ★ログ出力
				LOG.FunctionLog(TAG, "再表示スレッド", "", "end");
			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "再表示スレッド", e);
			} finally {
				// ダイアログ非表示
				progressDialog.close();
			}
		}

		/**
		 * レイアウトの設定です。
		 *
		 * @return void
		 */
		private void setLayout() throws Exception {
			// A new SimpleAdapter replaces the previous one on each refresh, with the same row
			// layout and key-to-view mapping that asyncInitializing uses.
			try {
				// テンプレートリスト用アダプター
				SimpleAdapter listTemplate = new SimpleAdapter(ActTemplateList.this, getListData(ActTemplateList.this),
						R.layout.act_template_list_row,new String[] {"TemplateNo","TemplateName"},new int[] {R.id.txt_TemplateNo,R.id.txt_TemplateName} );

				// テンプレートリスト表示指定
				ListView lstTemplate = (ListView)findViewById( R.id.lst_Template );
				lstTemplate.setAdapter( listTemplate );

				// テンプレートリスト内のアイテム選択可能
				lstTemplate.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );

				// テンプレートリストクリック操作有効化
				lstTemplate.setOnItemClickListener( ActTemplateList.this );


			} catch (Exception e) {
				// Rethrowing lets onPostExecute log the error and still close the dialog in its
				// finally block.
				throw e;

			}
		}
	}


    /**
     * スレッド処理：画面初期表示
     * 初期表示および初期表示時のイベントを設定します。
     *
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {
        /**
         * ダイアログ
         */
        private DlgProgress progressDialog		= null;

        /**
         * 初期表示スレッド 事前処理
         */
        @Override
        protected void onPreExecute() {
            // Same dialog handling as the refresh task: a failure is logged and progressDialog may
            // remain null.
            try {
                // ★ログ出力
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

                // 表示ダイアログ
                progressDialog = DlgProgress.newInstance(ActTemplateList.this.getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), ActTemplateList.this.getLocalClassName());

            } catch (Exception e) {
                // ★ログ出力
                LOG.ErrorLog(TAG, "初期設定スレッド", e);

            }
        }

        /**
         * 初期表示スレッド 本処理
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // As in asyncRefresh, the background step only returns true, and the screen setup runs
            // on the UI thread in onPostExecute.
            try {

                return true;

            } catch (Exception e) {
                // ★ログ出力
                LOG.ErrorLog(TAG, "初期設定スレッド", e);

                return false;

            }
        }

        /**
         * 初期表示スレッド 事後処理
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The order matters: setLayout must run first because it calls setContentView, and the
            // action bar and login state are set only after the layout exists. An exception in
            // setLayout skips both.
            try {

    			///////////////////////////////////////////////////////////////////
    			// レイアウトの設定
    			///////////////////////////////////////////////////////////////////
    			// ★ログ出力
    			LOG.ProcessLog(TAG, "レイアウトの設定", "",
    					"");

    	    	// レイアウトの設定
    	    	setLayout();

    			///////////////////////////////////////////////////////////////////
                // アクションバーの表示
                ///////////////////////////////////////////////////////////////////
                // ★ログ出力
                LOG.ProcessLog(TAG, "アクションバーの表示", "",
                        "");

                // アクションバーの表示
                Actionbar.showActionbar(getResources().getString(R.string.TemplateList), "0","0","1");

				// オンライン・オフライン保持
				AppSettings.LogInOut("1");

				// ★ログ出力
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
            } catch (Exception e) {
                // ★ログ出力
                LOG.ErrorLog(TAG, "初期設定スレッド", e);
            } finally {
                // ダイアログ非表示
				progressDialog.close();
            }
        }

        /**
         * レイアウトの設定です。
         *
         * @return void
         */
        private void setLayout() throws Exception {
            try {
                ///////////////////////////////////////////////////////////////////
                // レイアウトファイルの指定
                ///////////////////////////////////////////////////////////////////
                // ★ログ出力
                ComLog.ProcessName("レイアウトファイルの設定");
                // setContentView is called here rather than in onCreate, so until this task
                // finishes, the buttons, list and spinner do not exist and no click listener is
                // registered.
                setContentView(R.layout.act_template_list);

                ///////////////////////////////////////////////////////////////////
                // 前・次ボタン押下時の処理を定義
                ///////////////////////////////////////////////////////////////////
				// その日の日付を取得
				mBusinessDate = ComOther.getNowDate();
				// 表示と、変数を同期(フォーマットする)
				String dispDate = ComOther.toDateFormat(mBusinessDate,"yyyy/M/d(E)");
				// ラベルに表示
				((TextView)findViewById(R.id.txt_BusinessDate)).setText(dispDate);

				// 左ボタン
				((ImageButton)findViewById(R.id.btn_Previous)).setOnClickListener(ActTemplateList.this);
				// 右ボタン
				((ImageButton)findViewById(R.id.btn_Next)).setOnClickListener(ActTemplateList.this);

				///////////////////////////////////////////////////////////////////
                // テンプレートリスト表示
                ///////////////////////////////////////////////////////////////////
				// テンプレートリスト用アダプター
				SimpleAdapter listTemplate = new SimpleAdapter(ActTemplateList.this, getListData(ActTemplateList.this),
						R.layout.act_template_list_row,new String[] {"TemplateNo","TemplateName"},new int[] {R.id.txt_TemplateNo,R.id.txt_TemplateName} );

				// テンプレートリスト表示指定
				ListView lstTemplate = (ListView)findViewById( R.id.lst_Template );
				// The first list load happens before the spinner has an adapter, so getListData
				// finds no group label and loads all templates.
				lstTemplate.setAdapter( listTemplate );

				// テンプレートリスト内のアイテム選択可能
				lstTemplate.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );

				// テンプレートリストクリック操作有効化
				lstTemplate.setOnItemClickListener( ActTemplateList.this );


                ///////////////////////////////////////////////////////////////////
                // スピナーの実装
                ///////////////////////////////////////////////////////////////////
                final Spinner spinner = (Spinner) findViewById(R.id.SpnGroupSelect);
                // The spinner is filled before its listener is attached, so setSelection(0) inside
                // setupGroupSelectSpinner is applied with no listener set.
                setupGroupSelectSpinner(spinner);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Each selection starts a fresh asyncRefresh, which rebuilds the list for the
                    // chosen group; position and id are not used because the group id is read from
                    // the selected view's label.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
    						int position, long id) {

    					// ★ログ出力
        	        	LOG.FunctionLog(TAG, "検索条件選択", "", "start");

    					///////////////////////////////////////////////////////////////////
    					// 一覧データの再表示
    					///////////////////////////////////////////////////////////////////

    				    // ★ログ出力
    				    LOG.ProcessLog(TAG, "テンプレート一覧の再表示", "",	"");

    				    //選択後の処理をバックグラウンドで実行する。
    					new asyncRefresh().execute();


    	        		// ★ログ出力
    	        		LOG.FunctionLog(TAG, "検索条件選択", "", "end");
    					}

                    // When nothing is selected, the list keeps its current contents.
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });

                //次へボタンを押下可能にする
                Button btn_goNext = (Button) findViewById(R.id.btn_GoNext);
                // The Next button is wired last, so if any earlier step throws, it never gets a
                // click listener.
                btn_goNext.setOnClickListener(ActTemplateList.this);

            } catch (Exception e) {
                throw e;

            }

        }

        /**
		 * Spinner にグループの選択肢に表示する内容を設定する
		 *
		 * @param spinner
		 *            スピナーのインスタンス
		 * @throws Exception
		 */
		private void setupGroupSelectSpinner(Spinner spinner)throws Exception{
			try{
				// ★ログ出力
				LOG.ProcessLog(TAG, "グループ選択スピナーの設定", "",
						"");

				// The field is replaced with a new list on each call. The first entry has an empty
				// GroupId and the unselected label, so database groups start at spinner position 1
				// and position 0 means no filter.
				DropDownItemGroup = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> map;
				//「グループを選択」を追加
				map = new HashMap<String, String>();
				map.put("GroupId", "");
				map.put("GroupName", getResources().getString(R.string.ScheduleTemplate_GroupUnSelect));
				DropDownItemGroup.add(map);

				//「データベースから選択可能なグループ一覧を取得」を追加
				DropDownItemGroup.addAll(getListGroupData(ActTemplateList.this));

				// GroupId is bound into TxtSelectingGroupId in the selected-item layout;
				// getListData depends on that binding to learn the current filter.
				GroupSelectAdapter = new SimpleAdapter(ActTemplateList.this, DropDownItemGroup, R.layout.act_template_group_select_spinner,
						new String[] {"GroupId","GroupName"},new int[] {R.id.TxtSelectingGroupId,R.id.TxtSelectingGroupName} );

				// The drop-down rows use a separate layout from the collapsed spinner view, which
				// is the one that carries TxtSelectingGroupId.
				GroupSelectAdapter.setDropDownViewResource(R.layout.act_template_group_select_item);
				spinner.setAdapter(GroupSelectAdapter);
				// Position 0 is the unselected entry, so the screen opens unfiltered.
				spinner.setSelection(0);
			}catch(Exception ex) {
				// The exception reaches the outer setLayout, which rethrows it to onPostExecute,
				// where it is logged.
				throw ex;
			}
		}


    }

	/**
	 * スケジュールのグループマスタから、選択可能なグループ一覧を取得
	 * @param context コンテキスト
	 * @return グループ一覧
	 * @throws Exception
	 */
	 private ArrayList<HashMap<String, String>> getListGroupData(Context context) throws Exception {
		// Each map holds GroupId and GroupName, the from-keys of GroupSelectAdapter; an empty
		// table leaves only the unselected entry in the spinner.
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		Cursor dataCursor = null;

		try {

			// DBオープン
		    db = new ComSQLite(context).getReadableDatabase();
			// グループマスタからデータ取得

			// SQL文
			String sql = "SELECT\n"
					+ "    GroupId\n"
					+ ",   GroupName\n"
					+ "FROM\n"
					+ "    M_Group\n"
					+ "ORDER BY\n"
					+ "    [Order]\n"
					+ ",   Order2";

			// SQL実行
			dataCursor = db.rawQuery(sql, null);

			while (dataCursor.moveToNext()) {
				// Map型のオブジェクトを生成
				HashMap<String, String> hashMap = new HashMap<String, String>();

				// Listデータの各項目を設定

				// キー：表示名称
				hashMap.put("GroupId", dataCursor.getString(dataCursor
						.getColumnIndex("GroupId")));

				hashMap.put("GroupName", dataCursor.getString(dataCursor
						.getColumnIndex("GroupName")));

				// 戻り値一覧に追加
				listData.add(hashMap);
			}

		} finally {
			// As in getListData, the cursor and database are closed whether the query succeeds or
			// throws.
			if (dataCursor != null && !dataCursor.isClosed()) {
				dataCursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return listData;
	}

    /**
	 * リストアダプター
	 *
	 */
	private class ListAdapter extends ArrayAdapter<ListData> {

		private LayoutInflater layoutInflater_;

		/**
		 * The inflater is taken from the given context once and reused for every row.
		 */
		public ListAdapter(Context context, int textViewResourceId,
				List<ListData> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				// 表示用のデータ
				ListData item = this.getItem(position);

				// 画面の構築
				if (null == convertView) {
					// A recycled convertView is reused as is, and only a new one is inflated;
					// inflation passes a null parent.
					convertView = layoutInflater_.inflate(
							R.layout.act_template_list_row, null);
				}

				// テンプレート番号表示
				TextView textView = (TextView) convertView.findViewById(R.id.txt_TemplateNo);
				textView.setText(item.TemplateNo);

				// テンプレート名称表示
				TextView textView2 = (TextView) convertView.findViewById(R.id.txt_TemplateName);
				textView2.setText(item.TemplateName);

			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "テンプレート一覧表示アダプター", e);
			}
			// If filling the row fails, the error is logged and the view is returned as far as it
			// was filled.
			return convertView;
		}
	}

	/**
	 * Plain holder for one row with both fields starting as null; ListAdapter reads them directly.
	 */
	private class ListData {

		/***
		 * テンプレート番号
		 */
		String TemplateNo = null;

		/***
		 * テンプレート名
		 */
		String TemplateName = null;

	}


    /**
	 * スケジュール作成処理
	 */
    private class asyncCreateSchedule extends AsyncTask<String, Void, Boolean> {

		/**
		 * MessageCode is set in doInBackground and read in onPostExecute to choose the alert
		 * message; it stays null if an exception causes the failure.
		 */
		private String MessageCode = null;
		private String ReplaceString = null;
		/**
		 * ダイアログ
		 */
		private DlgProgress progressDialog  	= null;

		/** スケジュール作成スレッド 事前処理 */
		@Override
		protected void onPreExecute() {
			// Same dialog setup as the other tasks; onPostExecute closes it on every path.
			try{
				// ★ログ出力
				LOG.FunctionLog(TAG, "スケジュール作成スレッド", "", "start");

				// 表示ダイアログ
				progressDialog = DlgProgress.newInstance(ActTemplateList.this.getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), ActTemplateList.this.getLocalClassName());

			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "スケジュール作成スレッド", e);

			}
		}

		/** スレッドの本処理 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {


					{

						// getCheckedItemPosition gives a negative value when no row is checked. In
						// that case the block is skipped and the task returns true, so the screen
						// moves to the top menu without calling the web service.
						ListView lstTemplate = (ListView)findViewById( R.id.lst_Template );
						//選択しているテンプレートが分かるようにする
						int itemID = lstTemplate.getCheckedItemPosition();
						if(0 <= itemID){
							// The cast holds because both setLayout methods give the list a
							// SimpleAdapter over getListData's HashMaps.
							HashMap<String,String> item = (HashMap<String,String>)lstTemplate.getAdapter().getItem(itemID);

							String TemplateNo = item.get("TemplateNo");
							String TemplateName = item.get("TemplateName");

							///////////////////////////////////////////////////////////////////
							// WEBサービスの呼び出し
							///////////////////////////////////////////////////////////////////
							// ★ログ出力
							LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

							// WEBサービスの呼び出し
							// 会社、ユーザー、グループ、テンプレート番号、業務日付を送信する
							CreateSchedule.Response response = new CreateSchedule(AppSettings.WebServiceUrl(),
									AppSettings.PlsKey()).Execute(AppSettings.CompanyId(),AppSettings.UserId(),
                                            AppSettings.UserName(), AppSettings.GroupId(), TemplateNo, mBusinessDate);

		    				// A null response and a non-"0" ResultCode each set their own message
		    				// code and return false; ResultCode "0" falls through to success.
		    				if (response == null) {

		    					// 【PD00A00010W】予期しないエラーが発生しました。
		    					MessageCode = "PD00A00010W";

		    					return false;

		    				} else {
		    					// A null ResultCode would throw here, and the catch below would
		    					// then return false with MessageCode still null.
		    					if (!response.ResultCode.equals("0")) {

			    					MessageCode = "PD00A01018W";

			    					return false;
		    					}

		    				}
						}
					}




				// True covers both a successful call and the case where no template was checked.
				return true;
			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "スケジュール作成スレッド", e);

				// Any exception, including one from the web call, ends as false, and onPostExecute
				// shows the alert with whatever MessageCode holds.
				return false;
			}
		}

		/** 本処理の後処理 */
		@Override
		protected void onPostExecute(Boolean result) {

			try{
				// On success, finish is called before startActivity, so this screen is removed
				// from the back stack and Back from the top menu does not return here.
				if (result) {
						// ★ログ出力
						LOG.ProcessLog(TAG, "画面遷移", "", "「トップメニュー」画面");

						Intent nextActivity = new Intent(ActTemplateList.this, ActTopmenu.class);

						// 今までのActivityを破棄
						finish();
						startActivity(nextActivity);

						// 画面遷移効果
						ActivityTransition.overridePendingTransition(ActTemplateList.this, 1);

						// ★ログ出力
						LOG.FunctionLog(TAG, "スケジュール作成スレッド", "", "end");

				}else {

					// The dialog is closed before the alert is shown so they do not overlap; the
					// finally block closes it again on both paths.
					progressDialog.close();
					// メッセージダイアログ表示
					ComMessage.showAlertDialog(ActTemplateList.this.getApplicationContext(), getSupportFragmentManager(), MessageCode, null, ReplaceString).show();

				}
			} catch (Exception e) {
				// ★ログ出力
				LOG.ErrorLog(TAG, "スケジュール作成スレッド", e);

			} finally{

				// Runs after either branch, so the progress dialog is also closed when the screen
				// moves to the top menu.
				progressDialog.close();
			}
		}
	}

    /**
     * procedure : onActivityResult
     * explanation : アクティビティ戻り時に起動するイベント
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	/**
	 * リストがタップされたときに処理を行うメソッドです。
	 * @param parent リスト
	 * @param view タップされたView
	 * @param position リスト内の位置
	 * @param id アイテムのID
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

	}

}
