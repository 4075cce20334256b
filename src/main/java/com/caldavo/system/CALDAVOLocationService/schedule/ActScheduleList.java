package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadSchedule;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * スケジュール一覧画面（PLSA05010）です。
 * 業務日のスケジュールを DownloadSchedule で取得して表示します（UserMode 1 では他担当者のスケジュール）。
 * 長押しドラッグで順序を変更して送信し（UpdateOrder）、行タップで詳細、ボタンで新規登録・予定外訪問の入力へ遷移します。
 */
public class ActScheduleList extends BaseActivity
		implements OnDialogClickListener, View.OnClickListener, AdapterView.OnItemClickListener, ComActionbar.OnActionbarClickListener {

	/**
	 * 一覧の行データです。Status は実績ステータスNo（SortableListView が行の色分けに使います）。
	 */
	public static class ScheduleData {
		String BusinessDate = "";
		String ScheduleNo = "";
		String Order = "";
		String LocationName = "";
		public String Status = "";
		String EstimatedTimeOfArrival = "";
		String EstimatedTimeOfDeparture = "";
		String ResultsTimeOfArrival = "";
		String ResultsTimeOfDeparture = "";
		String PaymentMethod = "";
		long SettlementAmount = 0;
		String RecoveryType = "";
	}

	/** 業務日 */
	private String mBusinessDate = null;
	/** 0：自分、1：他担当者 */
	private int mUserMode = UserMode.MYSELF;
	/** 他担当者のユーザID */
	private String mOtherUserId = "";
	/** 一覧データ */
	private List<ScheduleData> mScheduleList = new ArrayList<ScheduleData>();
	private ListAdapter mListAdapter = null;
	private SortableListView mListView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			TAG = ActScheduleList.class.getSimpleName();
			mUserMode = getIntent().getIntExtra("UserMode", UserMode.MYSELF);
			SCREEN_ID = "PLSA05010";
			// Another worker's list is opened for a result from the search screen, so back returns there.
			SCREEN_TYPE = (mUserMode == UserMode.OTHERS) ? "SUB" : "MAIN";
			super.onCreate(savedInstanceState);

			mOtherUserId = getIntent().getStringExtra("OtherUserId");
			mBusinessDate = getIntent().getStringExtra("BusinessDate");
			if (TextUtils.isEmpty(mBusinessDate)) {
				mBusinessDate = TextUtils.isEmpty(AppSettings.BusinessDate()) ? ComOther.getNowDate() : AppSettings.BusinessDate();
			}
			LOG.ProcessLog(TAG, "初期処理", "", "BusinessDate=" + mBusinessDate + ", UserMode=" + mUserMode + ", OtherUserId=" + mOtherUserId);

			Actionbar = new ComActionbar(this, "1");

			new asyncInitializing().execute(true);
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is static in BaseActivity; registering here keeps a closed details screen
		// from receiving the status pushes meant for this list.
		setReceiveStatusListener(listener);
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			ComOther.cleanupView(findViewById(R.id.LayScheduleList));
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	/**
	 * ステータス自動設定（センタープッシュ S03）の受信：当日分を再取得して再表示します。
	 */
	ReceiveStatus listener = new ReceiveStatus() {
		@Override
		public void onReceiveStatus(final String contents) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						LOG.ProcessLog(TAG, "ステータス自動設定受信", "", "contents=" + contents);
						AppSettings.StatusNo(contents.substring(20, 21));
						Actionbar.setStatusData();
						new asyncInitializing().execute(true);
					} catch (Exception e) {
						LOG.ErrorLog(TAG, "ステータス自動設定受信", e);
					}
				}
			});
		}
	};

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.btn_NewSchedule:
					LOG.ProcessLog(TAG, "ボタン押下", "", "「新規登録」ボタン");
					showScheduleEdit("1");
					break;
				case R.id.btn_UnplannedVisit:
					LOG.ProcessLog(TAG, "ボタン押下", "", "「予定外訪問」ボタン");
					showScheduleEdit("2");
					break;
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}

	/**
	 * スケジュール編集画面（新規：1、予定外：2）へ遷移します。
	 */
	private void showScheduleEdit(String mode) {
		Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
		intent.putExtra("Mode", mode);
		intent.putExtra("BusinessDate", mBusinessDate);
		intent.putExtra("ScheduleNo", "");
		intent.putExtra("LocationId", "");
		intent.putExtra("LocationName", "");
		startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_EDIT);
		ActivityTransition.overridePendingTransition(this, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			ScheduleData data = mScheduleList.get(position);
			LOG.ProcessLog(TAG, "一覧の項目選択", "", "「スケジュール詳細」画面へ遷移 ScheduleNo=" + data.ScheduleNo);
			Intent intent = new Intent(getApplicationContext(), ActScheduleDetails.class);
			intent.putExtra("BusinessDate", data.BusinessDate);
			intent.putExtra("ScheduleNo", data.ScheduleNo);
			intent.putExtra("UserMode", mUserMode);
			intent.putExtra("OtherUserId", mOtherUserId);
			startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_DETAIL);
			ActivityTransition.overridePendingTransition(this, 1);
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一覧の項目選択", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The details screen closes with or without a result (after the last status, or after a
		// server conflict), so the list is read again either way.
		if (requestCode == Const.REQUESTCODE_SCHEDULE_DETAIL || (requestCode == Const.REQUESTCODE_SCHEDULE_EDIT && resultCode == RESULT_OK)) {
			new asyncInitializing().execute(false);
		}
	}

	@Override
	public void onOKClick(String messageCode) {
		super.onOKClick(messageCode);
	}

	@Override
	public void onCancelClick(String messageCode) {
		super.onCancelClick(messageCode);
	}

	@Override
	public void onSendReportClick(String messageCode) {
		super.onSendReportClick(messageCode);
	}

	@Override
	public void onRebootClick(String messageCode) {
		super.onRebootClick(messageCode);
	}

	@Override
	public void onActionbarBackClick() {
		super.onActionbarBackClick();
	}

	/**
	 * 端末内のスケジュールを順序どおりに読みます。
	 */
	private List<ScheduleData> getListData(Context context) throws Exception {
		List<ScheduleData> list = new ArrayList<ScheduleData>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new ComSQLite(context).getReadableDatabase();
			if (mUserMode == UserMode.MYSELF) {
				cursor = db.rawQuery("SELECT * FROM T_SCHEDULE WHERE BusinessDate = ? ORDER BY [Order], ScheduleNo",
						new String[]{mBusinessDate});
			} else {
				cursor = db.rawQuery("SELECT * FROM T_SCHEDULE_OTHER_USER WHERE UserId = ? AND BusinessDate = ? ORDER BY [Order], ScheduleNo",
						new String[]{mOtherUserId, mBusinessDate});
			}
			while (cursor.moveToNext()) {
				ScheduleData data = new ScheduleData();
				data.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				data.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				data.Order = cursor.getString(cursor.getColumnIndex("Order"));
				data.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
				data.Status = cursor.getString(cursor.getColumnIndex("ResultStatusNo"));
				data.EstimatedTimeOfArrival = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfArrival"));
				data.EstimatedTimeOfDeparture = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfDeparture"));
				data.ResultsTimeOfArrival = cursor.getString(cursor.getColumnIndex("ResultsTimeOfArrival"));
				data.ResultsTimeOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsTimeOfDeparture"));
				data.PaymentMethod = cursor.getString(cursor.getColumnIndex("PaymentMethod"));
				data.SettlementAmount = cursor.getLong(cursor.getColumnIndex("SettlementAmount"));
				data.RecoveryType = cursor.getString(cursor.getColumnIndex("RecoveryType"));
				list.add(data);
			}
			return list;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * 時刻範囲の表示文字列（"H:mm～H:mm"、両方空なら空文字）
	 */
	private String getDispTime(String startTime, String endTime) {
		try {
			String start = ComOther.toTimeFormat(startTime);
			String end = ComOther.toTimeFormat(endTime);
			if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
				return "";
			}
			return start + "～" + end;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 初期表示・再表示スレッド（引数 true でサーバーから当日分を再取得）
	 */
	private class asyncInitializing extends AsyncTask<Boolean, Void, Boolean> {
		private DlgProgress progressDialog = null;
		private List<ScheduleData> list = null;

		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				ComLog.AccessLog(getApplicationContext(), SCREEN_ID);
				ComOther.getOptionUsedOnOff(getApplicationContext());
				if (ComOther.OptionValidOnOff1.equals("1")) {
					Actionbar.getStatusData();
				}
				boolean result = true;
				if (params[0]) {
					LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（スケジュール情報）");
					if (mUserMode == UserMode.MYSELF) {
						result = ComSchedule.downloadSchedule(getApplicationContext(), mBusinessDate);
					} else {
						result = ComSchedule.downloadOtherUserSchedule(getApplicationContext(), mBusinessDate, mOtherUserId);
					}
				}
				list = getListData(getApplicationContext());
				return result;
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (mListView == null) {
					setLayout();
				}
				if (list != null) {
					mScheduleList.clear();
					mScheduleList.addAll(list);
					mListAdapter.notifyDataSetChanged();
				}
				if (!result) {
					progressDialog.close();
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null).show();
				}
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			} finally {
				progressDialog.close();
			}
		}

		private void setLayout() throws Exception {
			setContentView(R.layout.act_schedule_list);

			((TextView) findViewById(R.id.txt_BusinessDate)).setText(ComOther.toDateFormat(mBusinessDate, "yyyy/M/d(E)"));

			mListView = (SortableListView) findViewById(R.id.lst_Schedule);
			mListAdapter = new ListAdapter(ActScheduleList.this, mScheduleList);
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(ActScheduleList.this);

			Button btnNew = (Button) findViewById(R.id.btn_NewSchedule);
			Button btnUnplanned = (Button) findViewById(R.id.btn_UnplannedVisit);
			if (mUserMode == UserMode.MYSELF) {
				btnUnplanned.setOnClickListener(ActScheduleList.this);
				// Planning and reordering are manager rights, as on the details and map screens.
				if (AppSettings.UserAuthority().equals("3")) {
					btnNew.setOnClickListener(ActScheduleList.this);
					mListView.setSortable(true);
					mListView.setDragListener(dragListener);
				} else {
					btnNew.setVisibility(View.GONE);
				}
				if (ComOther.OptionValidOnOff1.equals("1")) {
					Actionbar.showActionbar(getString(R.string.ScheduleList), "0", "1", "1");
				} else {
					Actionbar.showActionbar(getString(R.string.ScheduleList), "0", "0", "1");
				}
			} else {
				findViewById(R.id.grp_ListButton).setVisibility(View.GONE);
				Actionbar.showActionbar(getString(R.string.ScheduleList), "1", "0", "0");
				Actionbar.setBackGroundColor(Color.parseColor("#FAC8FA"));
			}
		}
	}

	/**
	 * ドラッグで行を移動します。離した位置へ移し、順序を振り直して送信します。
	 */
	private final SortableListView.DragListener dragListener = new SortableListView.SimpleDragListener() {
		@Override
		public int onStartDrag(int position) {
			View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			if (row != null) {
				((CheckBox) row.findViewById(R.id.checkbox_Change)).setChecked(true);
			}
			mListView.setCheckBoxBackgroundResource(mScheduleList);
			return position;
		}

		@Override
		public int onDuringDrag(int from, int to) {
			// Over a divider or empty space the last row under the finger is kept.
			return to >= 0 ? to : from;
		}

		@Override
		public boolean onStopDrag(int from, int to) {
			mListView.initCheckBox();
			mListView.setPositionClear();
			if (from < 0 || to < 0 || from == to) {
				mListView.setCheckBoxBackgroundResource(mScheduleList);
				return false;
			}
			LOG.ProcessLog(TAG, "並び替え", "", "from=" + from + ", to=" + to);
			mScheduleList.add(to, mScheduleList.remove(from));
			mListAdapter.notifyDataSetChanged();
			new asyncSendOrder().execute();
			return true;
		}
	};

	/**
	 * 順序送信スレッド：端末内の順序を更新（未送信）してから送信します。
	 */
	private class asyncSendOrder extends AsyncTask<Void, Void, Boolean> {
		private DlgProgress progressDialog = null;
		private String MessageCode = "PD00A00010W";

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "順序送信スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<UploadSchedule.RequestData> orders = new ArrayList<UploadSchedule.RequestData>();
				for (int i = 0; i < mScheduleList.size(); i++) {
					ScheduleData data = mScheduleList.get(i);
					data.Order = String.valueOf(i + 1);
					UploadSchedule.RequestData req = new UploadSchedule.RequestData();
					req.BusinessDate = data.BusinessDate;
					req.ScheduleNo = data.ScheduleNo;
					req.Order = data.Order;
					orders.add(req);
				}
				UploadSchedule uploadSchedule = new UploadSchedule(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
				LOG.ProcessLog(TAG, "内部データ更新（順序）", "", "");
				uploadSchedule.UpdateOrder(getApplicationContext(), orders);

				List<UploadSchedule.RequestData> unsent = uploadSchedule.SelectUnSent(getApplicationContext());
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				UploadSchedule.Response response = uploadSchedule.Execute(unsent);
				if (response != null && response.ResultCode.equals("0")) {
					uploadSchedule.UpdateSent(getApplicationContext(), unsent, response.SCHEDULE);
				} else if (response != null && response.ResultCode.equals("13")) {
					// Changed on the manager's side: the day is read again and shown as the server has it.
					ComSchedule.downloadSchedule(getApplicationContext(), mBusinessDate);
					MessageCode = "PD00A05001I";
					return false;
				}
				// Any other failure keeps the rows unsent for SerSendTempStore.
				return true;
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "順序送信スレッド", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.close();
				if (!result) {
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null, "").show();
					new asyncInitializing().execute(false);
				} else {
					mListView.setCheckBoxBackgroundResource(mScheduleList);
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "順序送信スレッド", e);
			}
		}
	}

	/**
	 * 一覧表示アダプター
	 */
	private class ListAdapter extends ArrayAdapter<ScheduleData> {
		private final LayoutInflater inflater;

		ListAdapter(Context context, List<ScheduleData> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				if (view == null) {
					view = inflater.inflate(R.layout.act_schedule_list_row, null);
				}
				ScheduleData data = getItem(position);
				String name = (data.LocationName == null || TextUtils.isEmpty(data.LocationName.trim()))
						? getString(R.string.Schedule_UnSchedule_LocationName) : data.LocationName;
				((TextView) view.findViewById(R.id.txt_LocationName)).setText(name);
				((TextView) view.findViewById(R.id.txt_EstimatedTime)).setText(
						getDispTime(data.EstimatedTimeOfArrival, data.EstimatedTimeOfDeparture));
				((TextView) view.findViewById(R.id.txt_ResultsTime)).setText(
						getDispTime(data.ResultsTimeOfArrival, data.ResultsTimeOfDeparture));
				((TextView) view.findViewById(R.id.txt_PaymentMethod)).setText(
						PaymentMethod.getName(getContext(), data.PaymentMethod)
						+ " " + SettlementAmount.toString(getContext(), data.SettlementAmount));
				((TextView) view.findViewById(R.id.txt_RecoveryType)).setText(
						RecoveryType.getName(getContext(), data.RecoveryType));
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_Change);
				mListView.setCheckBoxBackgroundResource(view, checkBox, data);
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "一覧表示アダプター", e);
			}
			return view;
		}
	}
}
