/*
 * Builds and refreshes the info tab of a schedule's detail screen inside ActScheduleDetails. The
 * tab shows the location name, the estimated, designated and result times, the notes, the
 * pickup/delivery rows, a paged attachment list and an image strip drawn by ComImage. onCreate
 * copies the activity's shared schedule data and starts asyncInitializing. On a first start that
 * task downloads data, waits until onCreateView sets CreateViewFlag, then lays the view out.
 * onClick opens editors, the camera, temperature upload or paging, and onActivityResult reloads
 * through asyncReDraw, asyncItemReDraw or AsyncDrawImageList. mUserMode 0 is the user's own
 * schedule; 1 loads another user's schedule by mOtherUserId and hides editing controls.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.image.ActImageSelect;
import com.caldavo.system.CALDAVOLocationService.image.ActImageView;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;
import com.caldavo.system.CALDAVOLocationService.image.ComImage.OnAttachImageListener;
import com.caldavo.system.CALDAVOLocationService.image.DlgInputImageTitle;
import com.caldavo.system.CALDAVOLocationService.image.DlgInputImageTitle.OnInputImageTitleDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.image.ShootImage;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
import com.caldavo.system.CALDAVOLocationService.location.LocationApi;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleDetails.OnInfoTabNotificationListener;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleDetails.ScheduleData;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleDetails.ScheduleFileAttachItemData;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleDetails.ScheduleItemData;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadFileAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem;
import com.caldavo.system.CALDAVOLocationService.settings.ConstFontSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

/**
 * Acts as the click listener for its own buttons, as ComImage's listener for image taps, as the
 * activity's info-tab listener for onNextSchedule, and as the image-title dialog's listener. All
 * UI work goes through FragmentView, so the async tasks below must not touch the view before
 * onCreateView has inflated it.
 */
public class FrgScheduleDetailsInfo extends Fragment implements OnClickListener, OnAttachImageListener,
        OnInfoTabNotificationListener, OnInputImageTitleDialogClickListener {

    /**
     * Tag passed to every LOG call in this class, including the calls made from the inner async
     * tasks.
     */
    private static final String TAG = "FrgScheduleDetailsInfo";

    /**
     * Screen id handed to ComImage.getInstance(FActivity, SCREEN_ID) each time the shared image
     * handler is bound to this tab.
     */
    private final String SCREEN_ID = "PLSA05020";

    /**
     * Page size of the attachment list. It must match the three row slots ScheduleFileAttachItem1
     * to 3 that setFileAttachItemData fills, because the slot is chosen as the index modulo this
     * value.
     */
    private final int SCHITEM_FILEATTACH_DISP_COUNT = 3;    //添付ファイル一覧 3件表示
    private final int SCHITEM_DISP_COUNT = 5;                //詳細情報一覧 5件表示

    //レイアウト
    private View FragmentView = null;
    //アクティビティー
    private FragmentActivity FActivity = null;
    //引数用
    private String mBusinessDate = null;
    private String mScheduleNo = null;
    /**
     * 0 for the signed-in user's own schedule, 1 for another user's, read from the host activity.
     * It picks between the own and other-user getters and downloads. Mode 1 hides the bottom
     * buttons, the temperature frame, the add button and the shoot button, and turns off the
     * location link.
     */
    private Integer mUserMode = 0;
    /**
     * Id of the other user, read only by the other-user download calls in asyncInitializing.
     */
    private String mOtherUserId = "";
    //スケジュール情報
    private ScheduleData mSchedule = null;
    //スケジュール明細情報
    private ArrayList<ScheduleItemData> mScheduleItem = null;
    //スケジュール添付ファイル明細情報
    private ArrayList<ScheduleFileAttachItemData> mScheduleFileAttachItem = null;
    private int Page = 0;                        // 現在表示ページ
    /**
     * True while the pickup/delivery panel is open. BtnDelivery flips it and setItemData sets it
     * from whether rows were found, so the next BtnDelivery press knows whether to open or close.
     */
    private boolean ItemListVisible = false;    // 表示可否を保持
    /**
     * Zero-based. Changed by the Prev/Next buttons and reset to the first page on redraw.
     */
    private int FileAttachPage = 0;                        // 現在表示ページ
    /**
     * True while the attachment panel is open. setFileAttachItemData sets it to true after every
     * draw, so the first BtnFileAttach press after a draw closes the panel.
     */
    private boolean FileAttachItemListVisible = false;    // 表示可否を保持
    /**
     * Set to true at the end of onCreateView. asyncInitializing polls it from its background
     * thread, sleeping one second between checks, so its onPostExecute only runs once FragmentView
     * exists.
     */
    private boolean CreateViewFlag = false;
    /**
     * Created in onCreate. The field has the same name as its type, so in expressions such as
     * AppSettings.UserAuthority() the name resolves to this field, while new AppSettings(...)
     * still names the class.
     */
    private AppSettings AppSettings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivityData must run before the settings object is built, because it sets FActivity,
        // whose application context the constructor needs. The initial task starts last, possibly
        // before the view exists, which is why that task waits on CreateViewFlag.
        super.onCreate(savedInstanceState);

        try {

            // 画面遷移元からの渡された引数データをクラス変数へ格納
            getActivityData();

            // 引数情報とアプリの初期化情報（共通定数設定値）を格納
            this.AppSettings = new AppSettings(this.FActivity.getApplicationContext());

            // 初回表示スレッドの呼び出し
            new asyncInitializing().execute();

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the fragment goes on to onCreateView with
            // whatever fields were set before the exception.
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState) {

        LOG.FunctionLog(TAG, "onCreateView", "", "start");

        // Inflated without attaching, because the container attaches the returned view.
        // FragmentView is the root that every later findViewById goes through.
        FragmentView = layoutinflater.inflate(R.layout.act_schedule_details_info, viewgroup, false);

        // Own schedule: the bottom button group stays unless the user's authority is "4". Other
        // user's schedule: the bottom button group and the temperature button frame are both
        // hidden. Any other mode value changes nothing here.
        if(mUserMode == 0){     // 自分のスケ詳の場合
            if(this.AppSettings.UserAuthority().equals("4")){ // 『一般』の場合
                ((LinearLayout) FragmentView.findViewById(R.id.grp_under_button)).setVisibility(View.GONE);
            }

        }else if(mUserMode == 1){                  // 他のユーザのスケ詳の場合
            ((LinearLayout) FragmentView.findViewById(R.id.grp_under_button)).setVisibility(View.GONE);
            FragmentView.findViewById(R.id.temp_btn_frame).setVisibility(View.GONE);
        }
        // Set last, after the view is fully inflated and adjusted, so the waiting initial task
        // never sees a half-prepared view.
        CreateViewFlag = true;

        LOG.FunctionLog(TAG, "onCreateView", "", "end");
        return FragmentView;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        try {
            super.onDestroy();

            // The view tree under lay_schedule_detail_info is cleaned up before FragmentView is
            // set to null, because the cleanup needs the view. Any exception in this sequence is
            // only logged.
            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");

            //メモリの解放
            ComOther.cleanupView(FragmentView.findViewById(R.id.lay_schedule_detail_info));
            // The data lists are the same objects held in ActScheduleDetails' static fields.
            // Nulling these fields drops only this fragment's references, not the activity's.
            mSchedule = null;
            mScheduleFileAttachItem = null;
            mScheduleItem = null;
            FragmentView = null;
            mBusinessDate = null;
            mScheduleNo = null;
            mUserMode = null;
            mOtherUserId = null;

            //ガベージコレクションコール
            System.gc();

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }

    }

    /**
     * アクティビティ（スケジュール詳細）からの引数データを取得してクラス変数に格納
     */
    private void getActivityData() throws Exception {

        try {

            // FActivity is cached here and used as the host ActScheduleDetails by every async task
            // below, including from background threads.
            this.FActivity = getActivity();

            // The cast requires the host to be ActScheduleDetails. Any other host throws
            // ClassCastException, which the rethrow below passes up to onCreate.
            ActScheduleDetails ActivityObj = (ActScheduleDetails) FActivity;
            // The schedule and its two lists come from static fields on ActScheduleDetails, while
            // the date, number, mode and other user id come from the activity instance. On a first
            // start, asyncInitializing fills those statics and then copies them into these fields
            // again.
            mSchedule = ActScheduleDetails.mSchedule;
            mScheduleItem = ActScheduleDetails.mScheduleItem;
            mScheduleFileAttachItem = ActScheduleDetails.mScheduleFileAttachItem;
            mBusinessDate = ActivityObj.mBusinessDate;
            mScheduleNo = ActivityObj.mScheduleNo;

            mUserMode = ActivityObj.mUserMode;
            mOtherUserId = ActivityObj.mOtherUserId;

            // The log reads mSchedule.LocationId, so the activity's static schedule must already
            // be set. Otherwise the exception reaches onCreate, which then skips creating
            // AppSettings and starting asyncInitializing.
            LOG.ProcessLog(TAG, "取得元アクティビティ（スケジュール詳細）から引数取得", "",
                    "BusinessDate=" + mBusinessDate + ", ScheduleNo=" + mScheduleNo
                            + ", LocationId=" + mSchedule.LocationId);

        } catch (Exception e) {
            // Rethrown unchanged so that onCreate alone decides how a failure is handled.
            throw e;
        }

    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        try {

            // Dispatches on the clicked view's id. Every view that setLayout or the image list
            // wires to this fragment routes here; an id without a case falls to default and does
            // nothing.
            switch (v.getId()) {
                case R.id.BtnDelivery:

                    // Opening shows either the rows panel or the no-data panel, depending on
                    // whether mScheduleItem is empty, and swaps the right-hand icon to the close
                    // arrow. Closing hides the same panel, so the emptiness test must give the
                    // same answer on open and on close.
                    if (!ItemListVisible) {

                        LOG.ProcessLog(TAG, "ボタン押下", "", "「集荷／配送」ボタン（オープン）");

                        if (mScheduleItem.size() == 0) {
                            // 集荷／配送表示
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_Item_NoData))
                                    .setVisibility(View.VISIBLE);
                        } else {
                            // 集荷／配送表示
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_Item))
                                    .setVisibility(View.VISIBLE);

                        }

                        ((Button) FragmentView.findViewById(R.id.BtnDelivery))
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_menu_agenda, 0, R.drawable.ic_list_close,
                                        0);

                        ItemListVisible = true;

                    } else {

                        LOG.ProcessLog(TAG, "ボタン押下", "", "「集荷／配送」ボタン（クローズ）");

                        if (mScheduleItem.size() == 0) {
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_Item_NoData))
                                    .setVisibility(View.GONE);
                        } else {
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_Item))
                                    .setVisibility(View.GONE);
                        }

                        ((Button) FragmentView.findViewById(R.id.BtnDelivery))
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_menu_agenda, 0, R.drawable.ic_list_open, 0);

                        ItemListVisible = false;
                    }
                    break;
                case R.id.BtnFileAttach:
                    // Same open/close toggle as BtnDelivery, but for attachments. It chooses
                    // between lly_FileAttachItem and lly_FileAttachItem_NoData by the size of
                    // mScheduleFileAttachItem.
                    if (!FileAttachItemListVisible) {

                        LOG.ProcessLog(TAG, "ボタン押下", "", "「添付ファイル」ボタン（オープン）");

                        if (mScheduleFileAttachItem.size() == 0) {
                            // 添付ファイル表示
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem_NoData))
                                    .setVisibility(View.VISIBLE);
                        } else {
                            // 添付ファイル表示
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem))
                                    .setVisibility(View.VISIBLE);
                        }

                        ((Button) FragmentView.findViewById(R.id.BtnFileAttach))
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_menu_attachment, 0, R.drawable.ic_list_close,
                                        0);

                        FileAttachItemListVisible = true;

                    } else {

                        LOG.ProcessLog(TAG, "ボタン押下", "", "「添付ファイル」ボタン（クローズ）");

                        if (mScheduleFileAttachItem.size() == 0) {
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem_NoData))
                                    .setVisibility(View.GONE);
                        } else {
                            ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem))
                                    .setVisibility(View.GONE);
                        }

                        ((Button) FragmentView.findViewById(R.id.BtnFileAttach))
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_menu_attachment, 0, R.drawable.ic_list_open, 0);

                        FileAttachItemListVisible = false;
                    }
                    break;
                // Both pickup/delivery paging buttons redraw the rows through setItemData, which
                // shows at most one freezer row and one refrigerator row.
                case R.id.BtnPrev:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「前へ」ボタン");
                    // 詳細情報一覧データの取得要求
                    setItemData(ListPage.Back);
                    break;
                case R.id.BtnNext:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「次へ」ボタン");
                    // 詳細情報一覧データの取得要求
                    setItemData(ListPage.Next);
                    break;
                // setFileAttachItemData has no bounds check of its own. Prev is only enabled when
                // the current page is 1 or more, which keeps the page from going negative.
                case R.id.BtnFileAttachPrev:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「前へ」ボタン押下");
                    // 添付ファイルデータの取得要求
                    setFileAttachItemData("0");
                    break;
                // Next is only enabled when at least one item lies beyond the current page, so the
                // new page always has a row to show.
                case R.id.BtnFileAttachNext:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「次へ」ボタン押下");
                    // 添付ファイルデータの取得要求
                    setFileAttachItemData("1");
                    break;
                // Mode "1" with an empty ManagementNo opens ActEditItem for a new row, while
                // showEditItem uses Mode "3" with a real number. Both return under
                // REQUESTCODE_EDIT_ITEM, which on RESULT_OK reloads only the item rows.
                case R.id.btn_Add:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「追加」ボタン");
                    Intent EditItemIntent = new Intent(v.getContext(), ActEditItem.class);
                    EditItemIntent.putExtra("Mode", "1");
                    EditItemIntent.putExtra("BusinessDate", mBusinessDate);
                    EditItemIntent.putExtra("ScheduleNo", mScheduleNo);
                    EditItemIntent.putExtra("ManagementNo", "");
                    startActivityForResult(EditItemIntent, Const.REQUESTCODE_EDIT_ITEM);
                    //遷移アニメーション
                    ActivityTransition.overridePendingTransition(getActivity(), 4);
                    break;
                // The label only gets this listener when the schedule has a location id, and this
                // case acts only in mode 0. Returning from ActLocationDetails reloads the attached
                // image list.
                case R.id.txt_LocationName:
                    if (mUserMode == 0) {
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「地点名」ラベル");

                        // 地点詳細画面へ遷移
                        Intent intent = new Intent(getActivity(), ActLocationDetails.class);
                        intent.putExtra("LocationId", mSchedule.LocationId);
                        intent.putExtra("LocationName", mSchedule.LocationName);
                        startActivityForResult(intent, Const.REQUESTCODE_LOCATIONDETAIL);
                        // 遷移アニメーション
                        ActivityTransition.overridePendingTransition(getActivity(), 1);
                    }
                    break;
                // Opens ActScheduleEdit in Mode "3" with the schedule's own number and its Order
                // converted to a string. On RESULT_OK, onActivityResult either finishes the
                // details screen or redraws it, depending on the returned BackRequestCode.
                case R.id.btn_ScheduleModify:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「スケジュール変更」ボタン");
                    Intent ModifyScheduleIntent = new Intent(
                            this.getActivity().getApplicationContext(), ActScheduleEdit.class);
                    ModifyScheduleIntent.putExtra("Mode", "3");
                    ModifyScheduleIntent.putExtra("BusinessDate", mBusinessDate);
                    ModifyScheduleIntent.putExtra("ScheduleNo", mSchedule.ScheduleNo);
                    ModifyScheduleIntent.putExtra("Order", Integer.toString(mSchedule.Order));
                    startActivityForResult(ModifyScheduleIntent, Const.REQUESTCODE_SCHEDULE_EDIT);
                    //遷移アニメーション
                    ActivityTransition.overridePendingTransition(getActivity(), 1);
                    break;
                // Passes the whole schedule to CarNaviCooperative.Induction. This button is only
                // made visible when the car navigation setting is non-zero and the schedule is the
                // user's own.
                case R.id.btn_induction:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「誘導」ボタン");

                    // カーナビ協調
                    CarNaviCooperative.Induction(getActivity(), mSchedule);
                    break;
                // The camera writes to the file returned by ShootImage.getOutputImageFile.
                // onActivityResult then either registers that file with the gallery and asks for a
                // title, or deletes it when the capture was cancelled.
                case R.id.btn_shoot_attach_image:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「報告画像を撮影」ボタン");

                    Intent shootImageIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    shootImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, ShootImage.getOutputImageFile(this.getActivity()));
                    startActivityForResult(shootImageIntent, ComImage.REQUEST_CODE_SHOOT_IMAGE);

                    break;
                case R.id.btn_temp_send:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "｢店着時温度送信｣画面");

                    // The uploader is built before the user is asked, bound to this schedule's
                    // date and number. upload runs only on OK; Cancel just dismisses the dialog.
                    TempUploader uploader = new TempUploader(this.getActivity(), mSchedule.BusinessDate, mSchedule.ScheduleNo);
                    new AlertDialog.Builder(this.getActivity()).setTitle("温度送信行います。")
                            .setMessage("よろしいですか？")
                            .setPositiveButton("OK", (dialog, which) -> {
                                // When the upload reports back, the schedule note text is replaced
                                // with the returned data.Note at the configured font size. The
                                // listener is set on the uploader before upload() is called.
                                TempUploader.ScheduleUploadedListener listener = data -> {
                                    TextView ScheduleNote = ((TextView) FragmentView.findViewById(R.id.txt_ScheduleNote));
                                    ScheduleNote.setText(data.Note);
                                    ScheduleNote.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));
                                };
                                uploader.setNoteUpdateListener(listener);
                                uploader.upload();
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    break;
                case R.id.btn_temp_show:
                    LOG.ProcessLog(TAG, "画面遷移", "", "｢店着時温度記録｣画面");

                    // Shows the recorded temperatures for this schedule. Returning under
                    // REQUESTCODE_TEMP_SHOW reloads the attached image list, the same as returning
                    // from location details.
                    Intent intent = new Intent(this.getActivity(), ActTempShow.class)
                            .putExtra("BusinessDate", mSchedule.BusinessDate)
                            .putExtra("ScheduleNo", mSchedule.ScheduleNo);
                    startActivityForResult(intent, Const.REQUESTCODE_TEMP_SHOW);

                    //遷移アニメーション
                    ActivityTransition.overridePendingTransition(getActivity(), 1);
                    break;
                default:
                    break;

            }

        } catch (Exception e) {
            // Any exception from a handler is logged and the click is otherwise dropped; no
            // message is shown to the user.
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            // Requests are checked in this order: schedule edit, item edit, location or
            // temperature screens, then camera, image select and image view. The first two act
            // only on RESULT_OK, while the location/temperature branch reloads whatever the result
            // code.
            LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

            // 「スケジュール編集」画面からの復帰
            if (requestCode == Const.REQUESTCODE_SCHEDULE_EDIT) {
                // リザルトコードが「OK」の場合
                if (resultCode == RESULT_OK) {
                    // 戻り先判別
                    if (data.getIntExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_DETAIL) == Const.REQUESTCODE_SCHEDULE_LIST) {
                        // Reached only when the returned intent carries BackRequestCode equal to
                        // REQUESTCODE_SCHEDULE_LIST. A missing extra defaults to
                        // REQUESTCODE_SCHEDULE_DETAIL and goes to the redraw branch. Finishing the
                        // host activity closes the whole details screen.
                        LOG.ProcessLog(TAG, "「スケジュール一覧」画面へ遷移", "",
                                "「スケジュール編集」画面から復帰");
                        // 自画面を終了
                        FActivity.finish();
                    } else {
                        LOG.ProcessLog(TAG, "スケジュールデータ再描画スレッドの呼び出し", "",
                                "「スケジュール編集」画面から復帰");
                        new asyncReDraw().execute();
                    }
                }
            } else if (requestCode == Const.REQUESTCODE_EDIT_ITEM) {
                // 「追加」画面からの復帰
                if (resultCode == RESULT_OK) {
                    // Reloads only mScheduleItem and redraws the pickup/delivery rows; the rest of
                    // the tab is left as it is.
                    new asyncItemReDraw().execute();
                }
            } else if (requestCode == Const.REQUESTCODE_LOCATIONDETAIL || requestCode == Const.REQUESTCODE_TEMP_SHOW) {
                // 地点詳細画面、店着時温度記録画面からの復帰時は添付画像リストを再取得
                ComImage.getInstance(FActivity, SCREEN_ID).setImageType("2");
                // Binds the shared ComImage to this activity and screen id, initializes it with
                // type "2" and this fragment as listener, then sets authority, date, number and
                // mode. Each later call goes through the no-argument getInstance after this
                // binding.
                ComImage.getInstance().Initialize("2", this);
                ComImage.getInstance().setUserAuthority(AppSettings.UserAuthority());
                ComImage.getInstance().setBusinessDate(mBusinessDate);
                ComImage.getInstance().setScheduleNo(mScheduleNo);
                ComImage.getInstance().setUserMode(mUserMode);
                // GetImageList runs on the background thread and DrawImageList on the main thread,
                // the same split asyncReDraw uses.
                new AsyncDrawImageList().execute();
            } else {
                // 撮影遷移の場合
                switch (requestCode) {
                    case ComImage.REQUEST_CODE_SHOOT_IMAGE:

                        if (resultCode == RESULT_OK) {
                            LOG.ProcessLog(TAG, "画像ファイルの登録", "", "カメラ機能から復帰");

                            // After a successful shot, the new file is reflected into the gallery
                            // and a title input dialog is shown with an empty initial title.
                            ShootImage.MediaGalleryReflect(this.getActivity());    //PLSのギャラリーに反映
                            // フォトタイトル入力ダイアログ
                            DlgInputImageTitle dialog = new DlgInputImageTitle();
                            dialog.showInputImageTitleDialog(
                                    this.getActivity().getApplicationContext(),
                                    this.getActivity().getSupportFragmentManager(), "");
                        } else if (resultCode == RESULT_CANCELED) {
                            LOG.ProcessLog(TAG, "空ファイルの削除", "", "カメラ機能から復帰");

                            // A cancelled capture deletes the output file prepared for the camera.
                            // Result codes other than OK and CANCELED leave that file in place.
                            ShootImage.deleteOutputImageFile();
                        }
                        break;

                    case ComImage.REQUEST_CODE_SELECT_IMAGE:

                        LOG.ProcessLog(TAG, "遷移先Activityからのリターン", "", "画像選択画面から復帰");

                        // 画像表示スレッドの呼び出し
                        ComImage.getInstance(FActivity, SCREEN_ID);
                        // The getInstance call above binds ComImage to this activity and screen id
                        // again. The list is reloaded only when the selection screen returns
                        // RESULT_OK.
                        if (resultCode == RESULT_OK) {

                            LOG.ProcessLog(TAG, "添付画像リスト表示スレッドの呼び出し", "", "");
                            new AsyncDrawImageList().execute();
                        }
                        break;

                    case ComImage.REQUEST_CODE_SHOW_IMAGE:

                        // 画像表示スレッドの呼び出し
                        ComImage.getInstance(FActivity, SCREEN_ID);
                        if (resultCode == RESULT_OK) {
                            // Returning from the image viewer with BackRequestCode
                            // REQUESTCODE_SCHEDULE_LIST closes the details screen, and the return
                            // skips the end log. Any other result leaves the tab unchanged.
                            if (data.getIntExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_DETAIL) == Const.REQUESTCODE_SCHEDULE_LIST) {
                                LOG.ProcessLog(TAG, "「スケジュール一覧」画面へ遷移", "", "「画像表示」画面から復帰");
                                // 自画面を終了
                                FActivity.finish();
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
        }

    }

    /**
     * 画像のボタンイベント
     */
    @Override
    public void onClickImage(View image, Integer imageNo) {
        try {
            LOG.ProcessLog(TAG, "画像タップ", "", "「画像表示」画面へ遷移");

            //遷移先のインテントを生成
            Intent intent = new Intent(FActivity.getApplicationContext(), ActImageView.class);
            // The viewer receives the tapped image number and the user mode. If it returns asking
            // for the schedule list, onActivityResult finishes this screen.
            intent.putExtra("ImageNo", imageNo);
            intent.putExtra("UserMode", mUserMode);
            //次画面に遷移
            startActivityForResult(intent, ComImage.REQUEST_CODE_SHOW_IMAGE);
            //遷移アニメーション
            ActivityTransition.overridePendingTransition(getActivity(), 1);
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画像タップ", e);
        }
    }

    @Override
    public void onLongClickImage(View v, Integer imageNo) {
        try {
            // Shows a confirmation dialog by message code and stores the long-pressed image number
            // in the host activity's DeleteImageNo field.
            ComMessage.showAlertDialog(
                    this.FActivity.getApplicationContext(),
                    this.FActivity.getSupportFragmentManager(),
                    "PD00A08102Q",
                    "",
                    "")
                    .show();
            ((ActScheduleDetails) FActivity).DeleteImageNo = imageNo;
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画像ロングタップ", e);
        }
    }

    /**
     * 画像選択のボタンイベント
     */
    @Override
    public void onClickSelectImage(View image) {

        try {

            LOG.ProcessLog(TAG, "画像選択タップ", "", "「画像選択」画面へ遷移");

            //遷移先のインテントを生成
            Intent intent = new Intent(FActivity.getApplicationContext(), ActImageSelect.class);
            // ACTION_VIEW is set on an explicit intent to ActImageSelect. On RESULT_OK the
            // attached image list is reloaded.
            intent.setAction(Intent.ACTION_VIEW);
            //次画面に遷移
            startActivityForResult(intent, ComImage.REQUEST_CODE_SELECT_IMAGE);
            //遷移アニメーション
            ActivityTransition.overridePendingTransition(getActivity(), 1);
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画像選択タップ", e);
        }
    }

    /**
     * 時刻表示文字列取得
     */
    private String getDispTime(String startTime, String endTime) {
        // Both times go through ComOther.toTimeFormat. If both results are empty the method
        // returns "". Otherwise it returns "start～end" even when one side is empty, so "09:00" and
        // "" give "09:00～". Any exception also yields "", so callers test the result with isEmpty
        // to decide whether to show a time row.
        String result = "";
        try {

            // 時刻表示文字列の取得
            String dispStartTime = ComOther.toTimeFormat(startTime);
            String dispEndTime = ComOther.toTimeFormat(endTime);

            // いずれかの時刻が設定されているか否か
            if (!TextUtils.isEmpty(dispStartTime) || !TextUtils.isEmpty(dispEndTime)) {

                // 時刻範囲の生成
                result = dispStartTime + "～" + dispEndTime;
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Called by the host activity through infoTabListener, which asyncInitializing registers. It
     * reloads the whole tab for the activity's current schedule number.
     */
    @Override
    public void onNextSchedule() {

        // 再表示スレッドの呼び出し
        new asyncReDraw().execute();
    }

    /**
     * 添付ファイル情報をレイアウト上へセット
     *
     * @param Direction 「次へ」「前へ」ボタン押下方向
     */
    private void setFileAttachItemData(String Direction) throws Exception {

        // Direction "0" is back, "1" is next, and anything else redraws from the first page.
        // Attachments are shown three to a page.
        try {
            // 表示用変数宣言
            LinearLayout lly_ItemLayout = null;

            // 添付ファイル一覧の件数を設定
            ((TextView) FragmentView.findViewById(R.id.BtnFileAttach)).setText(
                    this.getString(R.string.LocationDetailsFileAttachDetail) + "　"
                            + mScheduleFileAttachItem.size() + "件");

            // 添付ファイルデータが０件の場合

            if (mScheduleFileAttachItem.size() == 0) {

                // 表示用の LinearLayout を非表示にする
                ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem))
                        .setVisibility(View.GONE);

                // ドロアブル設定
                ((Button) FragmentView.findViewById(R.id.BtnFileAttach))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_menu_attachment, 0, R.drawable.ic_list_close, 0);

                // The button label gets its count before this check, so it shows zero here. With
                // no attachments, the list is marked open with the no-data panel and the close
                // icon, and FileAttachPage is left unchanged. If the activity's attachment
                // download flag is false, the no-data message becomes the download error text.
                FileAttachItemListVisible = true;

                ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem_NoData))
                        .setVisibility(View.VISIBLE);

                if (!((ActScheduleDetails) FActivity).getFileAttachDownLoadFlag()) {
                    ((TextView) FragmentView.findViewById(R.id.txt_FileAttachMessage))
                            .setText(this.getString(R.string.ScheduleDetails_DlError));
                }
                return;

            }

            // 項目表示処理（表示用LinearLayout 指定）

            // 前へのボタン押下の場合
            if (Direction.equals("0")) {
                // The page changes before any row is drawn, so the rows and the page label below
                // always describe the new page.
                FileAttachPage--;
                // 次へのボタン押下の場合
            } else if (Direction.equals("1")) {
                FileAttachPage++;
            } else {
                FileAttachPage = 0;
            }

            // Walks the three indices of the current page; for example, page 1 covers 3, 4 and 5.
            // An index at or past the list size hides its slot, so a last page holding one item
            // shows one row.
            for (int i = FileAttachPage * SCHITEM_FILEATTACH_DISP_COUNT;
                 i < FileAttachPage * SCHITEM_FILEATTACH_DISP_COUNT + SCHITEM_FILEATTACH_DISP_COUNT;
                 i++) {

                // The slot is the index modulo 3, plus 1, so index 4 lands in
                // ScheduleFileAttachItem2. Every page reuses the same three slot views.
                switch ((i % SCHITEM_FILEATTACH_DISP_COUNT) + 1) {
                    case 1:
                        lly_ItemLayout = ((LinearLayout) FragmentView
                                .findViewById(R.id.ScheduleFileAttachItem1));
                        break;
                    case 2:
                        lly_ItemLayout = ((LinearLayout) FragmentView
                                .findViewById(R.id.ScheduleFileAttachItem2));
                        break;
                    case 3:
                        lly_ItemLayout = ((LinearLayout) FragmentView
                                .findViewById(R.id.ScheduleFileAttachItem3));
                        break;
                    default:
                        break;
                }

                // 表示対象件数未満処理
                if (i < mScheduleFileAttachItem.size()) {

                    // 行データ格納クラス（キー情報格納してない）
                    ScheduleFileAttachItemData data = mScheduleFileAttachItem.get(i);

                    // 表示用の LinearLayout を表示状態にする
                    lly_ItemLayout.setVisibility(View.VISIBLE);
                    TextView Wk_TextView = null;

                    // ファイル名称
                    Wk_TextView = (TextView) lly_ItemLayout
                            .findViewById(R.id.TxtFileTypeName);
                    Wk_TextView.setText(data.FileTypeName);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));

                    // ファイルタイトル
                    Wk_TextView = (TextView) lly_ItemLayout
                            .findViewById(R.id.TxtFileTitle);
                    // 表示内容をセット
                    // Spannableの生成
                    Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
                    // The title is underlined and coloured opaque blue over its full length so it
                    // reads as a link, and it is set with BufferType.SPANNABLE.
                    Spannable wSpannable = spannableFactory.newSpannable(data.FileTitle);
                    // UnderlineSpanを生成する
                    UnderlineSpan uspan = new UnderlineSpan();
                    // UnderlineSpanをセットする
                    wSpannable.setSpan(uspan, 0, (data.FileTitle).length(),
                            wSpannable.getSpanFlags(uspan));
                    wSpannable.setSpan(new ForegroundColorSpan(0xFF0000FF), 0,
                            (data.FileTitle).length(), 0);
                    Wk_TextView.setText(wSpannable, TextView.BufferType.SPANNABLE);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));

                    // タップ時のイベントリスナーをセットする
                    Wk_TextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // タップされた行の添付ファイル情報を取得
                            ActScheduleDetails Activity = new ActScheduleDetails();
                            // A new ActScheduleDetails is created only to serve as the outer
                            // instance that the inner class ScheduleFileAttachItemData needs for
                            // construction.
                            ScheduleFileAttachItemData data = Activity.new ScheduleFileAttachItemData();
                            // The title's parent is the row slot, so the hidden TextViews below
                            // are read from the same row. Because the values come from the views
                            // and not from the captured item, a click uses whatever item last
                            // filled this slot, for example after paging.
                            LinearLayout lly_ItemLayout = (LinearLayout) v.getParent();
                            data.SourceFolder = ((TextView) lly_ItemLayout.findViewById(R.id.TxtSourceFolder)).getText().toString();
                            data.TargetFolder = ((TextView) lly_ItemLayout.findViewById(R.id.TxtTargetFolder)).getText().toString();
                            data.Url = ((TextView) lly_ItemLayout.findViewById(R.id.TxtUrl)).getText().toString();
                            data.MimeType = ((TextView) lly_ItemLayout.findViewById(R.id.TxtMimeType)).getText().toString();
                            data.FileAttachname = ((TextView) lly_ItemLayout.findViewById(R.id.TxtFileAttachname)).getText().toString();

                            LOG.ProcessLog(TAG, "添付ファイル取得スレッドの呼び出し", "", "");

                            // The download and opening run in asyncDownloadFileAttach with the
                            // folders, URL, MIME type and file name read above. The title and type
                            // name are not passed on.
                            new asyncDownloadFileAttach().execute(data);

                        }
                    });

                    // 非表示
                    Wk_TextView = (TextView) lly_ItemLayout.findViewById(R.id.TxtSourceFolder);
                    // These hidden TextViews carry the row's download parameters. The title click
                    // listener reads them back, so they must be filled for every row that is
                    // shown.
                    Wk_TextView.setText(data.SourceFolder);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));
                    Wk_TextView = (TextView) lly_ItemLayout.findViewById(R.id.TxtTargetFolder);
                    Wk_TextView.setText(data.TargetFolder);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));
                    Wk_TextView = (TextView) lly_ItemLayout.findViewById(R.id.TxtUrl);
                    Wk_TextView.setText(data.Url);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));
                    Wk_TextView = (TextView) lly_ItemLayout.findViewById(R.id.TxtMimeType);
                    Wk_TextView.setText(data.MimeType);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));
                    Wk_TextView = (TextView) lly_ItemLayout.findViewById(R.id.TxtFileAttachname);
                    Wk_TextView.setText(data.FileAttachname);
                    Wk_TextView.setTextSize(ConstFontSize.getFontSize(this.AppSettings.FontSize()));

                }

                // 表示用Layoutを非表示
                else {
                    // 表示領域を非表示に
                    lly_ItemLayout.setVisibility(View.GONE);
                }
            }
            // 総ページ数の算出
            int ItemPage = (mScheduleFileAttachItem.size() / SCHITEM_FILEATTACH_DISP_COUNT)
                    + ((mScheduleFileAttachItem.size() % SCHITEM_FILEATTACH_DISP_COUNT) > 0 ? 1 : 0);
            // ページ表示を設定
            ((TextView) FragmentView.findViewById(R.id.txt_FileAttachPage)).setText((FileAttachPage + 1)
                    + "/" + ItemPage + "ページ");

            // 項目一覧表示チェック
            if (((FileAttachPage + 1) * SCHITEM_FILEATTACH_DISP_COUNT) + 1 <= mScheduleFileAttachItem
                    .size()) {
                // 「次へ」ボタンを有効に
                FragmentView.findViewById(R.id.BtnFileAttachNext).setEnabled(
                        true);
            } else {
                // 「次へ」ボタンを無効に
                FragmentView.findViewById(R.id.BtnFileAttachNext).setEnabled(
                        false);
            }
            // The page count is ceil(size / 3); for example, 7 items give 2 + 1 = 3 pages and
            // "1/3ページ" on page 0. Next is enabled when (page + 1) * 3 + 1 ≤ size: with 7 items,
            // page 1 gives 7 ≤ 7 and is enabled, while page 2 gives 10 and is disabled. Prev needs
            // (page − 1) * 3 + 1 ≥ 0, which page 0 fails with −2 and page 1 passes with 1.
            if (FileAttachPage >= 0
                    && ((FileAttachPage - 1) * SCHITEM_FILEATTACH_DISP_COUNT) + 1 >= 0
                    && ((FileAttachPage - 1) * SCHITEM_FILEATTACH_DISP_COUNT) + 1 <= mScheduleFileAttachItem
                    .size()) {
                // 「前へ」ボタンを有効に
                FragmentView.findViewById(R.id.BtnFileAttachPrev).setEnabled(true);
            } else {
                // 「前へ」ボタンを無効に
                FragmentView.findViewById(R.id.BtnFileAttachPrev).setEnabled(false);
            }

            // 表示用の LinearLayout を表示状態にする
            ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem))
                    .setVisibility(View.VISIBLE);

            ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem_NoData))
                    .setVisibility(View.GONE);

            // ドロアブル設定
            ((Button) FragmentView.findViewById(R.id.BtnFileAttach))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_menu_attachment, 0, R.drawable.ic_list_close, 0);

            // After any non-empty draw the panel is open with the close icon. This flag lets the
            // next BtnFileAttach press close it.
            FileAttachItemListVisible = true;

        } catch (Exception e) {

            throw e;

        }
    }

    /**
     * 集荷／配送情報をレイアウト上へセット
     *
     * @param Direction 「次へ」「前へ」ボタン押下方向
     */
    private void setItemData(ListPage Direction) throws Exception {

        // 表示用変数宣言
        LinearLayout lly_ItemLayout = (LinearLayout) FragmentView.findViewById(R.id.lly_Item);
        // These hold the last freezer row and the last refrigerator row found. After the loop, a
        // null here means that kind had no completed item.
        ScheduleItemData freezer = null;
        ScheduleItemData refrigerator = null;

        try {

            // Only items with CompletionFlag "1" and WorkType "1" (slot ScheduleItem1) or "2"
            // (slot ScheduleItem2) are drawn; other work types are skipped. Each kind has one
            // slot, so when several items match the same kind, the last one in the list is the one
            // left showing.
            for (ScheduleItemData item : mScheduleItem) {

                // 冷凍
                if (item.WorkType.equals("1") && item.CompletionFlag.equals("1")) {
                    View itemView = FragmentView.findViewById(R.id.ScheduleItem1);

                    itemView.setVisibility(View.VISIBLE);
                    // 表示用ListLayoutを表示
                    lly_ItemLayout.setVisibility(View.VISIBLE);
                    ItemListVisible = true;

                    // ステータス
                    Resources resource = getResources();
                    TextView Wk_TextView = (TextView) itemView.findViewById(R.id.txt_Status);
                    Wk_TextView.setText(resource.getString(R.string.ScheduleDetails_WorkTypeFrozen));
                    Wk_TextView.setBackgroundColor(Color.parseColor("#385072"));
                    // 名称
                    Wk_TextView = (TextView) itemView.findViewById(R.id.TxtName);

                    Wk_TextView.setText(item.ItemName.split("　")[0]);
                    freezer = item;
                    if (mUserMode == 0) {
                        // Only the own-schedule mode makes the row tappable. The lambda captures
                        // this item's ManagementNo for showEditItem.
                        itemView.setOnClickListener(v -> showEditItem(item.ManagementNo));
                    }
                }

                // 冷蔵
                if (item.WorkType.equals("2") && item.CompletionFlag.equals("1")) {
                    View itemView = FragmentView.findViewById(R.id.ScheduleItem2);

                    itemView.setVisibility(View.VISIBLE);
                    // 表示用ListLayoutを表示
                    lly_ItemLayout.setVisibility(View.VISIBLE);
                    ItemListVisible = true;

                    // ステータス
                    Resources resource = getResources();
                    TextView Wk_TextView = (TextView) itemView.findViewById(R.id.txt_Status);
                    Wk_TextView.setText(resource.getString(R.string.ScheduleDetails_WorkTypeRefrigerator));
                    Wk_TextView.setBackgroundColor(Color.parseColor("#26A570"));
                    // 名称
                    Wk_TextView = (TextView) itemView.findViewById(R.id.TxtName);

                    Wk_TextView.setText(item.ItemName.split("　")[0]);
                    refrigerator = item;
                    if (mUserMode == 0) {
                        itemView.setOnClickListener(v -> showEditItem(item.ManagementNo));
                    }
                }

            }

            // A missing kind hides its slot. Either missing kind also hides lly_Item and clears
            // ItemListVisible, so the container stays shown only when both a freezer row and a
            // refrigerator row were found in this pass.
            if (freezer == null){
                FragmentView.findViewById(R.id.ScheduleItem1).setVisibility(View.GONE);
                // 表示用ListLayoutを非表示
                lly_ItemLayout.setVisibility(View.GONE);
                ItemListVisible = false;
            }
            if (refrigerator == null){
                FragmentView.findViewById(R.id.ScheduleItem2).setVisibility(View.GONE);
                // 表示用ListLayoutを非表示
                lly_ItemLayout.setVisibility(View.GONE);
                ItemListVisible = false;
            }
        }catch(Exception e){
            // Errors are printed, not logged or rethrown, so the calling task carries on to its
            // finally block and closes the progress dialog.
            e.printStackTrace();
        }

    }

    /**
     * Opens a shown pickup/delivery row for change or delete (ActEditItem Mode "3"). The result
     * comes back under the add button's request code and redraws the rows.
     */
    private void showEditItem(String managementNo) {
        Intent intent = new Intent(getActivity(), ActEditItem.class);
        intent.putExtra("Mode", "3");
        intent.putExtra("BusinessDate", mBusinessDate);
        intent.putExtra("ScheduleNo", mScheduleNo);
        intent.putExtra("ManagementNo", managementNo);
        startActivityForResult(intent, Const.REQUESTCODE_EDIT_ITEM);
        ActivityTransition.overridePendingTransition(getActivity(), 4);
    }

    @Override
    public void onInputImageTitleOKClick(String imageTitle) {
    }

    @Override
    public void onInputImageTitleCancelClick() {
    }

    @Override
    public void onFinishChangeImageTitle() {
    }

    /**
     * 集荷・配送一覧用列挙子
     */
    private enum ListPage {
        /**
         * Passed by callers to say what triggered setItemData: the Prev/Next buttons use Back and
         * Next, and the reload tasks use None.
         */
        None,
        Back,
        Next
    }

    /**
     * 添付画像表示スレッド
     */
    private class AsyncDrawImageList extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            try {
                LOG.FunctionLog(TAG, "添付画像リスト表示スレッド", "", "start");
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "添付画像リスト表示スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                LOG.ProcessLog(TAG, "添付画像データの取得", "", "");

                // The image data is fetched off the main thread. A false result or an exception is
                // logged, but onPostExecute calls DrawImageList whatever the result.
                if (!ComImage.getInstance().GetImageList()) {
                    return false;
                }
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "添付画像リスト表示スレッド", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                LOG.ProcessLog(TAG, "画像リストの表示", "", "");

                ComImage.getInstance().DrawImageList();

                LOG.FunctionLog(TAG, "添付画像リスト表示スレッド", "", "end");
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "添付画像リスト表示スレッド", e);
            }
        }
    }

    /**
     * 集荷／配送一覧再表示スレッド
     */
    private class asyncItemReDraw extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            try {

                LOG.FunctionLog(TAG, "集荷／配送一覧再表示スレッド", "", "start");

                // プログレスダイアログ表示
                if (!ActScheduleDetails.mProgressDialog.isShowing()) {
                    // The progress dialog is a static shared by the activity and the three reload
                    // tasks. Each task shows it only if it is not already showing, and each closes
                    // it in its finally block.
                    ActScheduleDetails.mProgressDialog.show(FActivity, "",
                            "PD00A00002I", "", "");
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "集荷／配送一覧再表示スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // ============================================================
                // スケジュール情報取得
                // ============================================================
                // スケジュール番号設定
                ActScheduleDetails Activity = (ActScheduleDetails) FActivity;
                // The schedule number is re-read from the activity before the query, so the reload
                // follows the activity's current schedule.
                mScheduleNo = Activity.mScheduleNo;
                LOG.ProcessLog(TAG, "スケジュール情報の取得", "", "");
                // This always uses the own-schedule getter and stores the result only in this
                // fragment's field, leaving ActScheduleDetails.mScheduleItem as it was.
                mScheduleItem = ((ActScheduleDetails) FActivity).getScheduleItemData(
                        mBusinessDate, mScheduleNo);

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "集荷／配送一覧再表示スレッド", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                if (result) {

                    // ============================================================
                    // 集荷／配送情報表示
                    // ============================================================
                    LOG.ProcessLog(TAG, "集荷／配送一覧の表示", "", "");
                    // ListPage.None marks this call as a reload rather than a paging press.
                    setItemData(ListPage.None);

                } else {
                    // On failure the progress dialog is closed before the warning alert appears,
                    // and the return still passes through the finally block.
                    ActScheduleDetails.mProgressDialog.close();
                    ComMessage.showAlertDialog(
                            FActivity.getApplicationContext(),
                            FActivity.getSupportFragmentManager(),
                            "PD00A00010W", null).show();
                    return;
                }
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "集荷／配送一覧再表示スレッド", e);
            } finally {
                ActScheduleDetails.mProgressDialog.close();
            }
        }
    }

    /**
     * 再表示スレッド
     */
    private class asyncReDraw extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            try {

                LOG.FunctionLog(TAG, "再表示スレッド", "", "start");

                // プログレスダイアログ表示
                if (!ActScheduleDetails.mProgressDialog.isShowing()) {
                    ActScheduleDetails.mProgressDialog.show(FActivity, "",
                            "PD00A00002I", "", "");
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "再表示スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // ============================================================
                // スケジュール情報取得
                // ============================================================
                // スケジュール番号設定
                mScheduleNo = ((ActScheduleDetails) FActivity).mScheduleNo;
                // スケジュール情報
                LOG.ProcessLog(TAG, "スケジュール情報の取得", "", "");
                // No download call is made here. The data comes from the activity's own or
                // other-user getters for the current date and schedule number.
                if (mUserMode == 0) {
                    mSchedule = ((ActScheduleDetails) FActivity).getScheduleData(mBusinessDate,
                            mScheduleNo);
                    mScheduleItem = ((ActScheduleDetails) FActivity).getScheduleItemData(
                            mBusinessDate, mScheduleNo);
                } else {
                    mSchedule = ((ActScheduleDetails) FActivity).getOtherUserScheduleData(mBusinessDate,
                            mScheduleNo);
                    mScheduleItem = ((ActScheduleDetails) FActivity).getOtherUserScheduleItemData(
                            mBusinessDate, mScheduleNo);
                }
                // オプション機能使用時のみ
                if (ComOther.OptionValidOnOff5.equals("1")) {
                    if (mUserMode == 0) {
                        mScheduleFileAttachItem = ((ActScheduleDetails) FActivity)
                                .getScheduleFileAttachItemData(mBusinessDate, mScheduleNo);
                    } else {
                        mScheduleFileAttachItem = ((ActScheduleDetails) FActivity)
                                .getOtherUserScheduleFileAttachItemData(mBusinessDate, mScheduleNo);
                    }
                    // 「添付画像リスト」の表示
                    LOG.ProcessLog(TAG, "「添付画像リスト」の表示", "", "");
                    // Same ComImage binding sequence as in onActivityResult and asyncInitializing:
                    // bind to the activity and screen id, initialize with type "2" and this
                    // fragment as listener, then pass authority, date, number and mode before
                    // fetching the list.
                    ComImage.getInstance(FActivity, SCREEN_ID).Initialize("2",
                            FrgScheduleDetailsInfo.this);
                    ComImage.getInstance(FActivity, SCREEN_ID).setUserAuthority(AppSettings.UserAuthority());
                    ComImage.getInstance(FActivity, SCREEN_ID)
                            .setBusinessDate(mBusinessDate);
                    ComImage.getInstance(FActivity, SCREEN_ID).setScheduleNo(mScheduleNo);
                    ComImage.getInstance(FActivity, SCREEN_ID).setUserMode(mUserMode);

                    LOG.ProcessLog(TAG, "添付画像データの取得", "", "");

                    // A failed image fetch fails the whole reload, so the warning alert appears
                    // and none of the new data is drawn, even though the fields above already hold
                    // it.
                    if (!ComImage.getInstance().GetImageList()) {
                        return false;
                    }
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "再表示スレッド", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                if (result) {

                    // 地点名称

                    String LocationName = getString(R.string.Schedule_UnSchedule_LocationName);    // 未スケジュール

                    // A blank or whitespace-only location name falls back to the unscheduled label
                    // for the action bar title.
                    if (!TextUtils.isEmpty(mSchedule.LocationName.trim())) {
                        LocationName = mSchedule.LocationName;
                    }

                    ((ActScheduleDetails) FActivity).getActionbar().showActionbar(
                            LocationName, "1", "0", "0");
                    LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
                    // The order is fixed: setLayout draws the fields and the image list, then the
                    // attachments restart at page 0 through the "" direction, then the item rows
                    // are drawn.
                    setLayout();

                    if (ComOther.OptionValidOnOff5.equals("1")) {
                        // 添付ファイルリスト設定
                        LOG.ProcessLog(TAG, "添付ファイル一覧の表示", "", "");
                        setFileAttachItemData("");
                    }

                    LOG.ProcessLog(TAG, "集荷／配送一覧の表示", "", "");
                    setItemData(ListPage.None);

                    // ============================================================
                    // 再表示終了後、スクロールを先頭へ移動
                    // ============================================================
                    final ScrollView scroll = (ScrollView) FragmentView.findViewById(R.id.scrollView);
                    // Posted so that the scroll to the top runs after the redrawn content has been
                    // laid out.
                    scroll.post(new Runnable() {

                        @Override
                        public void run() {
                            scroll.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                } else {
                    ActScheduleDetails.mProgressDialog.close();
                    ComMessage.showAlertDialog(
                            FActivity.getApplicationContext(),
                            FActivity.getSupportFragmentManager(),
                            "PD00A00010W", null).show();
                    return;
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "再表示スレッド", e);
            } finally {
                ActScheduleDetails.mProgressDialog.close();
            }
        }

        /**
         * Reload version of the layout. Unlike asyncInitializing's setLayout, it hides the three
         * time rows first and wires the location link without checking mUserMode. It shows the
         * shoot button in either mode while the option is on, and it leaves the attachment, Add,
         * Prev/Next and bottom buttons as the first draw set them.
         */
        private void setLayout() throws Exception {

            try {

                // 店着時温度記録をする ボタンイベントの設定
                FragmentView.findViewById(R.id.btn_temp_send).setOnClickListener(FrgScheduleDetailsInfo.this);
                // 店着時温度記録をみる ボタンイベントの設定
                FragmentView.findViewById(R.id.btn_temp_show).setOnClickListener(FrgScheduleDetailsInfo.this);

                // ============================================================
                // 地点名称の設定
                // ============================================================
                // 地点名設定
                TextView locationNameTextView = (TextView) FragmentView.findViewById(R.id.txt_LocationName);
                locationNameTextView.setText(mSchedule.LocationName);
                if (!TextUtils.isEmpty(mSchedule.LocationName.trim())) {
                    locationNameTextView.setText(mSchedule.LocationName);
                } else {
                    locationNameTextView.setText(getString(R.string.Schedule_UnSchedule_LocationName));    // 未スケジュール
                }

                // 地点情報が既に登録されてる場合
                if (!TextUtils.isEmpty(mSchedule.LocationId.trim())) {
                    // The link is only styled and wired when a location id exists. onClick's
                    // txt_LocationName case still checks for mode 0 before opening location
                    // details.
                    locationNameTextView.setOnClickListener(FrgScheduleDetailsInfo.this); // イベント設定
                    locationNameTextView.setTextColor(0xFF0000FF); // 青色
                    locationNameTextView.getPaint().setUnderlineText(true); // 下線
                } else {
                    locationNameTextView.setOnClickListener(null); // イベント削除
                    locationNameTextView.setTextColor(0xFF000000); // 黒色
                    locationNameTextView.getPaint().setUnderlineText(false); // 下線なし
                }

                // ============================================================
                // 時刻情報の設定
                // ============================================================
                FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.GONE);
                FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.GONE);
                FragmentView.findViewById(R.id.grp_time_range3).setVisibility(View.GONE);
                // 予定時刻
                String EstimatedTime = getDispTime(mSchedule.EstimatedTimeOfArrival,
                        mSchedule.EstimatedTimeOfDeparture);
                if (!TextUtils.isEmpty(EstimatedTime.trim())) {
                    ((TextView) FragmentView.findViewById(R.id.txt_time_title1)).setText(getString(R.string.ScheduleDetails_EstimatedTime));
                    ((TextView) FragmentView.findViewById(R.id.txt_time_data1)).setText(EstimatedTime);
                    FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.VISIBLE);
                }
                // 確定時刻
                String DesignateTime = getDispTime(mSchedule.DesignateTimeOfStart,
                        mSchedule.DesignateTimeOfEnd);
                // Rows fill from the top in the order estimated, designated, results. The
                // designated time takes row 1 when there is no estimated time, and row 2
                // otherwise.
                if (!TextUtils.isEmpty(DesignateTime.trim())) {
                    if (TextUtils.isEmpty(EstimatedTime.trim())) {
                        ((TextView) FragmentView.findViewById(R.id.txt_time_title1)).setText(getString(R.string.ScheduleDetails_DesignateTime));
                        ((TextView) FragmentView.findViewById(R.id.txt_time_data1)).setText(DesignateTime);
                        FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) FragmentView.findViewById(R.id.txt_time_title2)).setText(getString(R.string.ScheduleDetails_DesignateTime));
                        ((TextView) FragmentView.findViewById(R.id.txt_time_data2)).setText(DesignateTime);
                        FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.VISIBLE);
                    }
                }
                // 実績時刻
                String ResultsTime = getDispTime(mSchedule.ResultsTimeOfArrival,
                        mSchedule.ResultsTimeOfDeparture);
                // Results take the first free row: row 1 when neither other time is set, row 3
                // when both are, and row 2 otherwise. For example, with only designated and result
                // times, designated goes in row 1 and results in row 2.
                if (!TextUtils.isEmpty(ResultsTime.trim())) {
                    if (TextUtils.isEmpty(EstimatedTime.trim())
                            && TextUtils.isEmpty(DesignateTime.trim())) {
                        ((TextView) FragmentView.findViewById(R.id.txt_time_title1)).setText(getString(R.string.ScheduleDetails_ResultsTime));
                        ((TextView) FragmentView.findViewById(R.id.txt_time_data1)).setText(ResultsTime);
                        FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.VISIBLE);
                    } else if (TextUtils.isEmpty(EstimatedTime.trim())
                            && !TextUtils.isEmpty(DesignateTime.trim())) {
                        ((TextView) FragmentView.findViewById(R.id.txt_time_title2)).setText(getString(R.string.ScheduleDetails_ResultsTime));
                        ((TextView) FragmentView.findViewById(R.id.txt_time_data2)).setText(ResultsTime);
                        FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(EstimatedTime.trim())
                            && TextUtils.isEmpty(DesignateTime.trim())) {
                        ((TextView) FragmentView.findViewById(R.id.txt_time_title2)).setText(getString(R.string.ScheduleDetails_ResultsTime));
                        ((TextView) FragmentView.findViewById(R.id.txt_time_data2)).setText(ResultsTime);
                        FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(EstimatedTime.trim())
                            && !TextUtils.isEmpty(DesignateTime.trim())) {
                        ((TextView) FragmentView.findViewById(R.id.txt_time_title3)).setText(getString(R.string.ScheduleDetails_ResultsTime));
                        ((TextView) FragmentView.findViewById(R.id.txt_time_data3)).setText(ResultsTime);
                        FragmentView.findViewById(R.id.grp_time_range3).setVisibility(View.VISIBLE);
                    }
                }

                //回収種別
                ((TextView) FragmentView.findViewById(R.id.txt_RecoveryType))
                        .setText(getString(R.string.ScheduleEdit_RecoveryType)
                                + getString(R.string.ItemDivider)
                                + RecoveryType.getName(FActivity.getApplicationContext(), mSchedule.RecoveryType));

                //回収時のみ表示制御
                if (mSchedule.RecoveryType.equals("0")) {  // 納品
                    // RecoveryType "0" hides grp_recovery_type and any other value shows it. In
                    // both cases txt_RecoveryType gets its label from RecoveryType.getName.
                    FragmentView.findViewById(R.id.grp_recovery_type).setVisibility(View.GONE);
                } else {                                   // 回収
                    FragmentView.findViewById(R.id.grp_recovery_type).setVisibility(View.VISIBLE);
                }

                //地点備考
                ((TextView) FragmentView.findViewById(R.id.txt_LocationNote)).setText(mSchedule.LocationNote);

                //スケジュール備考
                TextView ScheduleNote = (TextView) FragmentView.findViewById(R.id.txt_ScheduleNote);
                ScheduleNote.setText(mSchedule.ScheduleNote);

                // Linkify runs after setText, so web URLs in the new note text become tappable
                // links.
                Linkify.addLinks(ScheduleNote, Linkify.WEB_URLS);

                if (ComOther.OptionValidOnOff5.equals("1")) { // オプション機能使用時のみ
                    //「添付画像をタップして撮影」ボタン表示
                    Button btn_attach_image = (Button) FragmentView.findViewById(R.id.btn_shoot_attach_image);
                    btn_attach_image.setVisibility(View.VISIBLE);
                    btn_attach_image.setOnClickListener(FrgScheduleDetailsInfo.this);

                    // 添付画像リスト表示
                    ((LinearLayout) FragmentView.findViewById(R.id.LayAttachImage)).setVisibility(View.VISIBLE);
                    // Draws the image list that doInBackground fetched with GetImageList.
                    ComImage.getInstance().DrawImageList();

                } else {
                    ((Button) FragmentView.findViewById(R.id.btn_shoot_attach_image)).setVisibility(View.GONE);
                    ((LinearLayout) FragmentView.findViewById(R.id.LayAttachImage)).setVisibility(View.GONE);
                }
            } catch (Exception e) {

                throw e;
            }
        }
    }

    /**
     * 添付ファイル取得非同期処理
     */
    private class asyncDownloadFileAttach extends
            AsyncTask<ScheduleFileAttachItemData, Void, Boolean> {

        /**
         * The message shown on failure. The download step replaces it with a specific code for a
         * failed transfer or a missing viewer app, and onPostExecute shows whichever code was set
         * last.
         */
        private String MessageCode = "PD00A00010W";
        // プログレスダイアログ表示用(インスタンス)
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {

                LOG.FunctionLog(TAG, "添付ファイル取得スレッド", "", "start");

                // プログレスダイアログ表示
                progressDialog = DlgProgress.newInstance(FActivity.getApplicationContext(), "",
                        "PD00A10001I", "", "");
                // This task uses its own DlgProgress instance, tagged with the activity's local
                // class name, rather than the activity's shared dialog, and closes it in
                // onPostExecute.
                progressDialog.show(FActivity.getSupportFragmentManager(),
                        FActivity.getLocalClassName());

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "添付ファイル取得スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(ScheduleFileAttachItemData... Params) {

            try {

                LOG.ProcessLog(TAG, "添付ファイル取得", "", "");

                // Params[0] is the single item that the title's click listener builds.
                if (!WebSvcDownloadFileAttach(Params[0])) {
                    return false;
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "添付ファイル取得スレッド", e);
                return false;
            }

            return true;
        }

        /**
         * 添付ファイル取得
         *
         * @throws Exception
         */
        private boolean WebSvcDownloadFileAttach(ScheduleFileAttachItemData DownLoadData)
                throws Exception {

            try {

                // クラス初期化(WEBサービスURL,PLSキー)
                DownloadFileAttach Command = new DownloadFileAttach(
                        AppSettings.WebServiceUrl(), AppSettings.PlsKey());

                // 応答用クラス
                DownloadFileAttach.Response Response = null;

                // An exception from Execute is swallowed and leaves Response null, so it is
                // reported the same way as a non-zero ResultCode.
                try {
                    // 添付ファイルデータの取得要求
                    Response = Command.Execute(DownLoadData.SourceFolder, DownLoadData.TargetFolder, DownLoadData.FileAttachname);
                } catch (Exception e) {
                    // エラーの場合null
                }

                // ResultCode "0" is the only success. Anything else, or no response, ends with
                // PD00A10002W before any local download is attempted.
                if (Response == null || !Response.ResultCode.equals("0")) {
                    MessageCode = "PD00A10002W";
                    LOG.BusinessErrorLog(TAG, "添付ファイル取得（APから公開WEBへ添付ファイル転送）", "PD00A10002W", "失敗");
                    return false;
                } else {
                    // ファイルダウンロード
                    // 保存先
                    String strLocalFilePath = LOG.getStoragePath() + "/pls/"
                            + "FILE" + "/" + "SCH";

                    // ダウンロード実行
                    Command.FileDownload(FrgScheduleDetailsInfo.this.getActivity().getApplicationContext(), DownLoadData.FileAttachname, DownLoadData.Url,
                            strLocalFilePath);

                    // ダウンロードしたファイル
                    File attachfile;

                    // Files are saved under the log storage path plus /pls/FILE/SCH. Whether the
                    // local download succeeded is decided by whether the named file exists
                    // afterwards.
                    attachfile = new File(strLocalFilePath + "/" + DownLoadData.FileAttachname);

                    // ファイル存在チェック
                    if (!attachfile.exists()) {
                        MessageCode = "PD00A10002W";
                        LOG.BusinessErrorLog(TAG, "添付ファイル取得（公開WEBからローカルストレージへ添付ファイル転送）", "PD00A10002W", "失敗");
                        return false;
                    }

                    // 追加したファイルを開く
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // ファイルの種類を設定
                    intent.setDataAndType(FileProvider.getUriForFile(FrgScheduleDetailsInfo.this.getActivity().getApplicationContext(), "com.caldavo.system.CALDAVOLocationService.havi.fileprovider", attachfile),
                            DownLoadData.MimeType);
                    // The content URI comes from FileProvider with a fixed authority that must
                    // match a provider declared for the app. FLAG_GRANT_READ_URI_PERMISSION lets
                    // the chosen viewer read that URI.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    try {
                        // If no app handles the MimeType, or any other failure occurs while
                        // starting the viewer, the code PD00A10003I is reported; the downloaded
                        // file stays where it is.
                        startActivity(intent);
                    } catch (Exception e) {
                        MessageCode = "PD00A10003I";
                        LOG.BusinessErrorLog(TAG, "添付ファイル取得（表示アプリケーション未検出）", "PD00A10003I", "失敗");
                        return false;
                    }
                }

            } catch (Exception e) {
                throw e;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // プログレスダイアログクローズ
                progressDialog.close();
                // Success shows nothing further, because the viewer app has already been started.
                // Only a failure shows the alert with MessageCode.
                if (!result) {
                    // 失敗メッセージ表示
                    ComMessage.showAlertDialog(
                            FActivity.getApplicationContext(),
                            FActivity.getSupportFragmentManager(),
                            MessageCode, null, "").show();
                    return;
                }
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "添付ファイル取得スレッド", e);
            }
        }
    }

    /**
     * スケジュール情報更新
     */
    private class asyncSendScheduleItem extends AsyncTask<ScheduleItemData, Void, Boolean> {

        /**
         * Default failure message. Nothing in this task replaces it, so any failure shows this
         * code.
         */
        private String MessageCode = "PD00A00010W";
        // プログレスダイアログ表示用(インスタンス)
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {

                LOG.FunctionLog(TAG, "集荷／配送情報登録スレッド", "", "start");

                // プログレスダイアログ表示
                progressDialog = DlgProgress.newInstance(FActivity.getApplicationContext(), "",
                        "PD00A00002I", "", "");
                // As in the attachment download, this task shows and closes its own DlgProgress
                // instead of the activity's shared dialog.
                progressDialog.show(FActivity.getSupportFragmentManager(),
                        FActivity.getLocalClassName());

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "集荷／配送情報登録スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(ScheduleItemData... Params) {

            try {

                // Only the first parameter is sent.
                ScheduleItemData data = Params[0];

                // ============================================================
                // 集荷／配送情報送信
                // ============================================================
                LOG.ProcessLog(TAG, "集荷／配送情報送信", "", "");
                if (!WebSvcSendSchedule(data)) {
                    return false;
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "集荷／配送情報登録スレッド", e);
                return false;
            }

            return true;
        }

        /**
         * 集荷／配送情報送信
         *
         * @throws Exception
         */
        private boolean WebSvcSendSchedule(ScheduleItemData rowData) throws Exception {

            try {

                // ============================================================
                // リクエストデータの作成
                // ============================================================
                LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

                // リクエストクラスの生成
                List<UploadScheduleItem.RequestData> data = new ArrayList<UploadScheduleItem.RequestData>();
                // The request list holds one entry built from the row's keys, work type and
                // completion flag, with RegistState fixed at "4".
                UploadScheduleItem.RequestData reqData = new UploadScheduleItem.RequestData();

                // スケジュール情報を設定
                reqData.BusinessDate = rowData.BusinessDate;             // 業務日付
                reqData.ScheduleNo = rowData.ScheduleNo;                 // スケジュール番号
                reqData.ManagementNo = rowData.ManagementNo;             // 管理番号
                reqData.WorkType = rowData.WorkType;                    // 作業種別
                reqData.CompletionFlag = rowData.CompletionFlag;        // 終了フラグ
                reqData.RegistState = "4";                              // 登録状態

                data.add(reqData);

                //「集荷／配送情報送信」クラス初期化
                UploadScheduleItem Command = new UploadScheduleItem(AppSettings.WebServiceUrl(),
                        AppSettings.PlsKey());

                // ============================================================
                // 内部データの更新(未送信)
                // ============================================================
                LOG.ProcessLog(TAG, "内部データ登録", "", "");
                // The change is stored locally before the web call, so it remains even when the
                // call fails. UpdateSent below runs only when the response has ResultCode "0".
                Command.UpdateComplete(FActivity.getApplicationContext(), data);

                // ============================================================
                // WEBサービス呼び出し
                // ============================================================
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

                // レスポンスクラス生成
                UploadScheduleItem.Response res = Command.Execute(data);

                // 正常に終了した場合、内部データを更新（送信済み)
                if (res != null && res.ResultCode.equals("0")) {

                    LOG.ProcessLog(TAG, "送信データの更新", "", "");
                    Command.UpdateSent(FActivity.getApplicationContext(), data);
                }

            } catch (Exception e) {
                throw e;
            }

            // A null or non-zero response still returns true and leaves the local data without the
            // sent update. Only an exception, rethrown to doInBackground, gives false and the
            // alert.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // プログレスダイアログクローズ
                progressDialog.close();
                if (!result) {
                    // 失敗メッセージ表示
                    ComMessage.showAlertDialog(
                            FActivity.getApplicationContext(),
                            FActivity.getSupportFragmentManager(),
                            MessageCode, null, "").show();
                    return;
                }
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "集荷／配送情報登録スレッド", e);
            }
        }
    }

    /**
     * 初回表示スレッド
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            try {

                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

                // プログレスダイアログ表示
                if (!ActScheduleDetails.mProgressDialog.isShowing()) {
                    // Shown only if another task has not already shown the activity's shared
                    // progress dialog. The finally block in onPostExecute closes it.
                    ActScheduleDetails.mProgressDialog.show(FActivity, "",
                            "PD00A00002I", "", "");
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 初回表示の場合
                if (!ActScheduleDetails.isInitialStartUp()) {

                    // 初回処理
                    LOG.ProcessLog(TAG, "初期表示スレッド", "", "詳細情報タブ初回描画");

                    // オプション機能利用可否
                    LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
                    // This block runs only while ActScheduleDetails.isInitialStartUp() is false.
                    // onPostExecute sets that flag to true after the first layout, so later starts
                    // skip the downloads and reuse the activity's static data.
                    ComOther.getOptionUsedOnOff(FActivity.getApplicationContext());

                    // ============================================================
                    // スケジュールデータ取得
                    // ============================================================
                    LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（スケジュール情報）");

                    // Mode 0 downloads the user's own schedule, and any other mode downloads by
                    // mOtherUserId. The same split repeats for attachments, items, images and the
                    // local copies below.
                    if(mUserMode == 0) {
                        // 本日のスケジュールデータのダウンロード
                	ComSchedule.downloadSchedule(FActivity.getApplicationContext(),
                        	mBusinessDate, mScheduleNo);
                    }else {
                    	ComSchedule.downloadOtherUserSchedule(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo, mOtherUserId);
                    }
                    // スケジュール添付ファイル明細情報
                    LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（スケジュール情報（添付ファイル））");

                    boolean mFileAttachResult;

                    // The attachment download result is stored on the activity. When the list
                    // later turns out empty, setFileAttachItemData shows the download error text
                    // if this flag is false.
                    if (mUserMode == 0) {
                        // 当日のスケジュール添付ファイル情報のダウンロード
                        mFileAttachResult = ComSchedule.downloadScheduleFileAttachItem(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo);
                    } else {
                        // 他人のスケジュール添付ファイル情報のダウンロード
                        mFileAttachResult = ComSchedule.downloadOtherUserScheduleFileAttachItem(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo, mOtherUserId);
                    }

                    // ダウンロード完了フラグをセット
                    ((ActScheduleDetails) FActivity).setFileAttachDownLoadFlag(mFileAttachResult);

                    // 「集荷／配送」情報ダウンロード
                    LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（スケジュール情報（集荷・配送））");

                    // The item download result is stored on the activity in the same way, through
                    // setDownLoadFlag.
                    boolean mDownLoadResult;
                    if (mUserMode == 0) {
                        // 集荷／配送のダウンロード
                        mDownLoadResult = ComSchedule.downloadScheduleItem(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo);
                    } else {
                        // 他人の集荷／配送情報のダウンロード
                        mDownLoadResult = ComSchedule.downloadOtherUserScheduleItem(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo, mOtherUserId);
                    }

                    // ダウンロード完了フラグをセット
                    ((ActScheduleDetails) FActivity).setDownLoadFlag(mDownLoadResult);

                    // スケジュール添付画像情報
                    LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（スケジュール情報（添付画像））");

                    // 添付画像のダウンロード
                    if (mUserMode == 0) {
                        ComSchedule.downloadScheduleAttach(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo);
                    } else {
                        ComSchedule.downloadOtherUserScheduleAttach(FActivity.getApplicationContext(),
                                mBusinessDate, mScheduleNo, mOtherUserId);
                    }

                    // スケジュール情報をコピー
                    if (mUserMode == 0) {
                        // After the downloads, the schedule, attachments and items are read back
                        // into ActScheduleDetails' static fields, which getActivityData copies for
                        // every later fragment instance.
                        ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getScheduleData(mBusinessDate, mScheduleNo);
                    }else {
                        ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getOtherUserScheduleData(mBusinessDate, mScheduleNo);
                    }
                    // スケジュール添付ファイル情報をコピー
                    if (mUserMode == 0) {
                        ActScheduleDetails.mScheduleFileAttachItem = ((ActScheduleDetails) FActivity).getScheduleFileAttachItemData(mBusinessDate, mScheduleNo);
                    }else {
                        ActScheduleDetails.mScheduleFileAttachItem = ((ActScheduleDetails) FActivity).getOtherUserScheduleFileAttachItemData(mBusinessDate, mScheduleNo);
                    }

                    // 集荷／配送情報をコピー
                    if (mUserMode == 0) {
                        ActScheduleDetails.mScheduleItem = ((ActScheduleDetails) FActivity).getScheduleItemData(mBusinessDate, mScheduleNo);
                    } else {
                        ActScheduleDetails.mScheduleItem = ((ActScheduleDetails) FActivity).getOtherUserScheduleItemData(mBusinessDate, mScheduleNo);
                    }

                    // ============================================================
                    // 地点情報ダウンロード(地点ID取得後)
                    // ============================================================
                    if (!TextUtils.isEmpty(ActScheduleDetails.mSchedule.LocationId)) {
                        // Location data is fetched only when the schedule has a non-empty location
                        // id. The schedule is then read again, so the static copy is taken after
                        // that download.
                        LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（地点情報）");

                        LocationApi.DownloadLocation(FActivity.getApplicationContext(), ActScheduleDetails.mSchedule.LocationId);

                        // スケジュール情報を再取得
                        if (mUserMode == 0) {
                            ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getScheduleData(mBusinessDate, mScheduleNo);
                        }else {
                            ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getOtherUserScheduleData(mBusinessDate, mScheduleNo);
                        }
                    }

                }

                // ============================================================
                // スケジュールデータ格納
                // ============================================================
                LOG.ProcessLog(TAG, "初期表示スレッド", "", "スケジュールデータ格納");

                // スケジュール情報
                mSchedule = ActScheduleDetails.mSchedule;
                // 「集荷／配送」情報
                mScheduleItem = ActScheduleDetails.mScheduleItem;

                // 添付ファイル機能使用可能時のみ、データの取得・設定を行う
                if (ComOther.OptionValidOnOff5.equals("1")) {
                    // スケジュール添付ファイル情報
                    mScheduleFileAttachItem = ActScheduleDetails.mScheduleFileAttachItem;

                    // 「添付画像リスト」の表示
                    LOG.ProcessLog(TAG, "「添付画像リスト」の表示", "", "");
                    // On every start, first or not, the statics are copied into this fragment's
                    // fields. While the option flag is "1", the image handler is also bound and
                    // the image list fetched. A failed fetch fails the task before the listener
                    // below is registered.
                    ComImage.getInstance(FActivity, SCREEN_ID).Initialize("2",
                            FrgScheduleDetailsInfo.this);
                    ComImage.getInstance(FActivity, SCREEN_ID).setUserAuthority(AppSettings.UserAuthority());
                    ComImage.getInstance(FActivity, SCREEN_ID)
                            .setBusinessDate(mBusinessDate);
                    ComImage.getInstance(FActivity, SCREEN_ID).setScheduleNo(mScheduleNo);
                    ComImage.getInstance(FActivity, SCREEN_ID).setUserMode(mUserMode);

                    LOG.ProcessLog(TAG, "添付画像データの取得", "", "");

                    if (!ComImage.getInstance().GetImageList()) {
                        return false;
                    }
                }

                // 詳細情報タブの通知リスナーを登録
                ActScheduleDetails ActivityObj = (ActScheduleDetails) FActivity;
                // Registering here lets the activity call onNextSchedule on this fragment. It is
                // skipped if the image fetch above failed.
                ActivityObj.infoTabListener = FrgScheduleDetailsInfo.this;

                // Viewの生成完了までスリープ
                while (true) {
                    // Waits in one-second steps until onCreateView has set CreateViewFlag, so
                    // onPostExecute never works with a null FragmentView.
                    if (CreateViewFlag) {
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {

                if (result) {

                    // 初回処理
                    if (!ActScheduleDetails.isInitialStartUp()) {

                        ((ActScheduleDetails) FActivity).setLayout();

                        // 初回描画済みに設定
                        ActScheduleDetails.setInitialStartUp(true);
                    }

                    // ============================================================
                    // レイアウトの設定
                    // ============================================================
                    LOG.ProcessLog(TAG, "レイアウトの設定", "", "");

                    // On a first start, the activity's own layout runs before this tab's, and
                    // setInitialStartUp(true) stops later starts from downloading again. The tab
                    // is then drawn in this order: fields, attachments from page 0, item rows.
                    setLayout();

                    // 添付ファイル機能使用可能時のみ、データの取得・設定を行う
                    if (ComOther.OptionValidOnOff5.equals("1")) {
                        LOG.ProcessLog(TAG, "添付ファイル一覧の表示", "", "");
                        // 添付ファイルリスト設定
                        setFileAttachItemData("");
                    }

                    // ============================================================
                    // 集荷／配送情報設定
                    // ============================================================
                    LOG.ProcessLog(TAG, "集荷／配送一覧の表示", "", "");
                    setItemData(ListPage.None);

                    LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

                } else {
                    // On failure the generic warning is shown, and the fields and the view keep
                    // whatever they had before.
                    ActScheduleDetails.mProgressDialog.close();
                    ComMessage.showAlertDialog(
                            FActivity.getApplicationContext(),
                            FActivity.getSupportFragmentManager(),
                            "PD00A00010W", null).show();
                    return;
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            } finally {
                ActScheduleDetails.mProgressDialog.close();
            }

        }

        /**
         * First-draw layout. It wires the buttons this fragment handles, shows or hides the
         * controls that depend on the option, the mode and the authority, and applies the font
         * size setting to each text it fills.
         */
        private void setLayout() throws Exception {

            try {

                // 店着時温度記録をする ボタンイベントの設定
                FragmentView.findViewById(R.id.btn_temp_send).setOnClickListener(FrgScheduleDetailsInfo.this);
                // 店着時温度記録をみる ボタンイベントの設定
                FragmentView.findViewById(R.id.btn_temp_show).setOnClickListener(FrgScheduleDetailsInfo.this);

                // ============================================================
                // 地点名称の設定
                // ============================================================
                // 地点名設定
                TextView locationNameTextView = (TextView) FragmentView.findViewById(R.id.txt_LocationName);
                if (!TextUtils.isEmpty(mSchedule.LocationName.trim())) {
                    locationNameTextView.setText(mSchedule.LocationName);
                } else {
                    locationNameTextView.setText(getString(R.string.Schedule_UnSchedule_LocationName));    // 未スケジュール
                }

                // 他のユーザのスケ詳の場合、地点詳細画面へ遷移しない
                if (mUserMode == 0) {
                    // 地点情報が既に登録されてる場合
                    if(!TextUtils.isEmpty(mSchedule.LocationId.trim())){
                        // In mode 0 the location name becomes a blue underlined link only when a
                        // location id exists. In mode 1 it is always plain black text with no
                        // listener.
                        locationNameTextView.setOnClickListener(FrgScheduleDetailsInfo.this); // イベント設定
                        locationNameTextView.setTextColor(0xFF0000FF); // 青色
                        locationNameTextView.getPaint().setUnderlineText(true); // 下線
                    }else{
                        locationNameTextView.setOnClickListener(null); // イベント削除
                        locationNameTextView.setTextColor(0xFF000000); // 黒色
                        locationNameTextView.getPaint().setUnderlineText(false); // 下線なし
                    }
                } else {
                   locationNameTextView.setOnClickListener(null); // イベント削除
                   locationNameTextView.setTextColor(0xFF000000); // 黒色
                   locationNameTextView.getPaint().setUnderlineText(false); // 下線なし
                }

                // ============================================================
                // 時刻情報の設定
                // ============================================================
                // 予定時刻
                String EstimatedTime = getDispTime(mSchedule.EstimatedTimeOfArrival, mSchedule.EstimatedTimeOfDeparture);
                // Rows are placed as in the reload layout, but this first draw does not hide the
                // three rows beforehand, and each text set here also gets the configured font
                // size.
                if (!TextUtils.isEmpty(EstimatedTime.trim())) {
                    TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title1);
                    tvTime.setText(getString(R.string.ScheduleDetails_EstimatedTime));
                    tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                    // データの表示
                    tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data1);
                    tvTime.setText(EstimatedTime);
                    tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                    FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.VISIBLE);
                }
                // 確定時刻
                String DesignateTime = getDispTime(mSchedule.DesignateTimeOfStart,
                        mSchedule.DesignateTimeOfEnd);
                if (!TextUtils.isEmpty(DesignateTime.trim())) {
                    if (TextUtils.isEmpty(EstimatedTime.trim())) {
                        TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title1);
                        tvTime.setText(getString(R.string.ScheduleDetails_DesignateTime));
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        // データの表示
                        tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data1);
                        tvTime.setText(DesignateTime);
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.VISIBLE);
                    } else {
                        TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title2);
                        tvTime.setText(getString(R.string.ScheduleDetails_DesignateTime));
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        // データの表示
                        tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data2);
                        tvTime.setText(DesignateTime);
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.VISIBLE);
                    }
                }
                // 実績時刻
                String ResultsTime = getDispTime(mSchedule.ResultsTimeOfArrival,
                        mSchedule.ResultsTimeOfDeparture);
                if (!TextUtils.isEmpty(ResultsTime.trim())) {
                    if (TextUtils.isEmpty(EstimatedTime.trim())
                            && TextUtils.isEmpty(DesignateTime.trim())) {
                        TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title1);
                        tvTime.setText(getString(R.string.ScheduleDetails_ResultsTime));
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        // データの表示
                        tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data1);
                        tvTime.setText(ResultsTime);
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        FragmentView.findViewById(R.id.grp_time_range1).setVisibility(View.VISIBLE);
                    } else if (TextUtils.isEmpty(EstimatedTime.trim())
                            && !TextUtils.isEmpty(DesignateTime.trim())) {
                        TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title2);
                        tvTime.setText(getString(R.string.ScheduleDetails_ResultsTime));
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        // データの表示
                        tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data2);
                        tvTime.setText(ResultsTime);
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(EstimatedTime.trim())
                            && TextUtils.isEmpty(DesignateTime.trim())) {
                        TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title2);
                        tvTime.setText(getString(R.string.ScheduleDetails_ResultsTime));
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        // データの表示
                        tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data2);
                        tvTime.setText(ResultsTime);
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        FragmentView.findViewById(R.id.grp_time_range2).setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(EstimatedTime.trim())
                            && !TextUtils.isEmpty(DesignateTime.trim())) {
                        TextView tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_title3);
                        tvTime.setText(getString(R.string.ScheduleDetails_ResultsTime));
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        // データの表示
                        tvTime = (TextView) FragmentView.findViewById(R.id.txt_time_data3);
                        tvTime.setText(ResultsTime);
                        tvTime.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                        FragmentView.findViewById(R.id.grp_time_range3).setVisibility(View.VISIBLE);
                    }
                }

                //回収種別
                ((TextView) FragmentView.findViewById(R.id.txt_RecoveryType))
                        .setText(getString(R.string.ScheduleEdit_RecoveryType)
                                + getString(R.string.ItemDivider)
                                + RecoveryType.getName(FActivity.getApplicationContext(), mSchedule.RecoveryType));

                //回収時のみ表示制御
                if (mSchedule.RecoveryType.equals("0")) {  // 納品
                    FragmentView.findViewById(R.id.grp_recovery_type).setVisibility(View.GONE);
                } else {                                   // 回収
                    FragmentView.findViewById(R.id.grp_recovery_type).setVisibility(View.VISIBLE);
                }

                //地点備考
                TextView LocationNote = (TextView) FragmentView.findViewById(R.id.txt_LocationNote);
                LocationNote.setText(mSchedule.LocationNote);
                LocationNote.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

                //スケジュール備考
                TextView ScheduleNote = (TextView) FragmentView.findViewById(R.id.txt_ScheduleNote);
                ScheduleNote.setText(mSchedule.ScheduleNote);
                ScheduleNote.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

                Linkify.addLinks(ScheduleNote, Linkify.WEB_URLS);

                // With the option on, the attachment button and its Prev/Next buttons are shown
                // and wired to onClick. With it off, every attachment view, including the no-data
                // panel, is hidden.
                if (ComOther.OptionValidOnOff5.equals("1")) { // オプション機能使用時のみ
                    //「添付ファイルボタン」表示
                    Button btnFileAttach = (Button) FragmentView.findViewById(R.id.BtnFileAttach);
                    btnFileAttach.setVisibility(View.VISIBLE);
                    btnFileAttach.setOnClickListener(FrgScheduleDetailsInfo.this);

                    ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem)).setVisibility(View.VISIBLE);

                    // 添付ファイルの「前へ」「次へ」ボタン
                    Button btnFileAttachPrev = (Button) FragmentView.findViewById(R.id.BtnFileAttachPrev);
                    btnFileAttachPrev.setVisibility(View.VISIBLE);
                    btnFileAttachPrev.setOnClickListener(FrgScheduleDetailsInfo.this);

                    Button btnFileAttachNext = (Button) FragmentView.findViewById(R.id.BtnFileAttachNext);
                    btnFileAttachNext.setVisibility(View.VISIBLE);
                    btnFileAttachNext.setOnClickListener(FrgScheduleDetailsInfo.this);
                } else {
                    ((Button) FragmentView.findViewById(R.id.BtnFileAttach)).setVisibility(View.GONE);
                    ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem)).setVisibility(View.GONE);
                    ((LinearLayout) FragmentView.findViewById(R.id.lly_FileAttachItem_NoData)).setVisibility(View.GONE);
                    ((Button) FragmentView.findViewById(R.id.BtnFileAttachPrev)).setVisibility(View.GONE);
                    ((Button) FragmentView.findViewById(R.id.BtnFileAttachNext)).setVisibility(View.GONE);
                }

                ((Button) FragmentView.findViewById(R.id.BtnDelivery)).setOnClickListener(FrgScheduleDetailsInfo.this);

                //追加ボタン
                Button btnAdd = (Button) FragmentView.findViewById(R.id.btn_Add);
                // The Add button appears only when the company id equals this fixed value and the
                // mode is not 1. For any other company it is hidden and never wired.
                if (AppSettings.CompanyId().equals("AO1506your")) {
                    btnAdd.setVisibility(View.VISIBLE);
                    btnAdd.setOnClickListener(FrgScheduleDetailsInfo.this);
                    if(mUserMode == 1){
                    	btnAdd.setVisibility(View.GONE);
                    }
                } else {
                    btnAdd.setVisibility(View.GONE);
                }

                ((Button) FragmentView.findViewById(R.id.BtnPrev)).setOnClickListener(FrgScheduleDetailsInfo.this);
                ((Button) FragmentView.findViewById(R.id.BtnNext)).setOnClickListener(FrgScheduleDetailsInfo.this);

                if (ComOther.OptionValidOnOff5.equals("1")) { // オプション機能使用時のみ
                    //「添付画像をタップして撮影」ボタン表示
                    Button btn_attach_image = (Button) FragmentView.findViewById(R.id.btn_shoot_attach_image);
                    // The shoot button is shown only for the user's own schedule, while the image
                    // list is shown in both modes.
                    if(mUserMode == 0){
                        btn_attach_image.setVisibility(View.VISIBLE);
                        btn_attach_image.setOnClickListener(FrgScheduleDetailsInfo.this);
                    }else{
                        btn_attach_image.setVisibility(View.GONE);
                    }

                    // 添付画像リスト表示
                    ((LinearLayout) FragmentView.findViewById(R.id.LayAttachImage)).setVisibility(View.VISIBLE);
                    ComImage.getInstance().DrawImageList();
                } else {
                    ((Button) FragmentView.findViewById(R.id.btn_shoot_attach_image)).setVisibility(View.GONE);
                    ((LinearLayout) FragmentView.findViewById(R.id.LayAttachImage)).setVisibility(View.GONE);
                }

                // ============================================================
                // 表示終了後、スクロールを先頭へ移動
                // ============================================================
                final ScrollView scroll = (ScrollView) FragmentView.findViewById(R.id.scrollView);
                // Posted so that the scroll to the top runs after this first layout pass.
                scroll.post(new Runnable() {

                    @Override
                    public void run() {
                        scroll.fullScroll(ScrollView.FOCUS_UP);
                    }
                });

                // Only mode 0 changes these buttons. The schedule-change button is wired when the
                // authority is "3" and hidden otherwise, and the guidance button is shown when the
                // car navigation setting is not 0; in mode 1 neither button is touched here.
                if(mUserMode == 0) {
                	Button ScheduleModifyBtn = (Button) FragmentView.findViewById(R.id.btn_ScheduleModify);
                	if (AppSettings.UserAuthority().equals("3")) {
                		ScheduleModifyBtn.setOnClickListener(FrgScheduleDetailsInfo.this);
                	} else {
                		ScheduleModifyBtn.setVisibility(View.GONE);
                	}

                	// カーナビ協調が「利用しない」以外の場合誘導ボタンを表示する
                	if (AppSettings.CarNaviCooperative() != 0) {
                		Button BtnInduction = (Button) FragmentView.findViewById(R.id.btn_induction);
                		BtnInduction.setVisibility(View.VISIBLE);
                		BtnInduction.setOnClickListener(FrgScheduleDetailsInfo.this);
                	}

                }

            } catch (Exception e) {

                throw e;
            }
        }
    }
}
