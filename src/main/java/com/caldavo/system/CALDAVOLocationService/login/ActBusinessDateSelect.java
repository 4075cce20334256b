/*
 * Lets the user pick a business date from fifteen consecutive days around today's local date, then
 * checks it against the server before moving on. Pressing the entry button starts CheckAsync with
 * the selected string. CheckAsync shows a progress dialog, calls DownloadSchedule in the
 * background and, if no schedule comes back, asks for confirmation. A found schedule or an
 * accepted confirmation leads to goNext, which stores the date in AppSettings and replaces this
 * screen with ActUserSelect.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadSchedule;

import java.util.ArrayList;
import java.util.List;

public class ActBusinessDateSelect extends BaseActivity {

    private Spinner spinner;

    public static Intent createIntent(Context context) {
        return new Intent(context, ActBusinessDateSelect.class);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = ActBusinessDateSelect.class.getSimpleName();
        SCREEN_ID = "";
        SCREEN_TYPE = "MAIN";
        Actionbar = new ComActionbar(this, "0");

        // レイアウトのセット
        setContentView(R.layout.act_business_date_select);

        List<String> arrayList = new ArrayList<>();

        // ローカル現在日付
        String schedule_date = ComOther.getNowDate();
        // 過去の日付
        int like_cmb_day = -7;

        // The loop runs i from -7 to 15 / 2 = 7 inclusive, so it yields 15 dates: seven before
        // today, today at index 7, and seven after.
        int cmb_days = 15;
        // 日付を生成
        for (int i = like_cmb_day ; i <= cmb_days / 2; i ++) {
            // 15日分
            arrayList.add(ComOther.DateAdd(schedule_date, i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_record_interval_item, arrayList);

        spinner = findViewById(R.id.SpnBusinessDateSelect);
        spinner.setAdapter(adapter);
        // ローカル現在日付と同じインデックスを指定
        int position = arrayList.indexOf(schedule_date);
        // indexOf finds today only if DateAdd with offset 0 returns the same string as getNowDate,
        // and in that case position is 7.
        spinner.setSelection(position);

        findViewById(R.id.BtnEntry)
                .setOnClickListener(v -> new CheckAsync((String) spinner.getSelectedItem()).execute());
    }

    private class CheckAsync extends AsyncTask<Void, Void, Boolean> {
        private final String businessDate;
        private DlgProgress progress;
        CheckAsync( String businessDate) {
            this.businessDate = businessDate;
        }
        @Override protected void onPreExecute() {
            super.onPreExecute();
            progress = DlgProgress.newInstance(ActBusinessDateSelect.this, "", "PD00A00002I", "", "");
            progress.show(getSupportFragmentManager(), ActBusinessDateSelect.this.getLocalClassName());
        }
        @Override protected Boolean doInBackground(Void... params) {
            try {
                DownloadSchedule url = new DownloadSchedule(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
                DownloadSchedule.Response result = url.Execute(businessDate, "", "");
                // An exception, including one from a null SCHEDULE list, is caught below and also
                // yields false, so a network failure and an empty schedule lead to the same
                // confirmation dialog.
                if (result == null || result.SCHEDULE.size() <= 0) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        @Override protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progress.close();
            // On failure the date is still accepted if the user presses OK. Cancel only dismisses
            // the dialog and leaves this screen open so another date can be chosen.
            if (success) {
                goNext();
            } else {
                // スケジュールが取得できない場合は確認メッセージを表示
                new AlertDialog.Builder(ActBusinessDateSelect.this)
                        .setIcon(R.drawable.ic_dialog_question)
                        .setTitle("確認")
                        .setMessage("選択された営業日のスケジュールが登録されていません。\nよろしいですか？")
                        .setPositiveButton("OK", (dialog, which) -> goNext())
                        .setNegativeButton("キャンセル", null)
                        .setCancelable(false)
                        .show();
            }
        }
        private void goNext() {
            // The date is saved before this screen closes so the next screen can read it from
            // AppSettings. finish is called before startActivity, so this screen is not kept to
            // return to.
            AppSettings.BusinessDate(businessDate);
            LOG.ProcessLog(TAG, "「車両選択」画面へ遷移", "", "");
            Intent intent = new Intent(ActBusinessDateSelect.this, ActUserSelect.class);
            finish();
            startActivity(intent);
            ActivityTransition.overridePendingTransition(ActBusinessDateSelect.this, 1);
        }
    }
}
