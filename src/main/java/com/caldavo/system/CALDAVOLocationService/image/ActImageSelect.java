/*
 * A gallery picker screen that lists every image in the device media store as a three-column grid
 * of thumbnails. The user ticks several images, enters one title, and the selection is uploaded
 * before the screen returns to its caller. Start-up runs asyncInitializing, which loads option
 * settings off the main thread, then sizes the cells, wires the two buttons and calls
 * drawImageData to fill ImageSelectDataList. Ticks live in that list and the grid adapter reads
 * them back; the confirm button checks the selection against ComImage's entry limit before asking
 * for a title. The chosen paths go to ComImage as work files, and asyncAddImageList uploads them
 * by image type and reloads ComImage's image list, while a camera shot re-queries the media store
 * through asyncRefresh.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the buttons, grid taps, message and title dialogs, action bar and
 * image events, so each callback below is routed into this activity.
 */
public class ActImageSelect extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnDialogClickListener, DlgInputImageTitle.OnInputImageTitleDialogClickListener, ComActionbar.OnActionbarClickListener, ComImage.OnAttachImageListener {
    /**
     * One entry per media store row in query order, so grid position i maps to element i; null
     * until drawImageData first runs and set back to null in onDestroy.
     */
    private List<ImageBind> ImageSelectDataList = null;
    /**
     * Thumbnail cell size in pixels, computed in setLayout before the adapter is created and
     * applied to each new cell in getView; Height is always set equal to Width.
     */
    private int Width = 0;
    private int Height = 0;

    /**
     * View holder kept in each cell's tag so that recycled cells skip findViewById.
     */
    static class PreserveView {
        CheckBox checkBox;
        ImageView imageView;
    }

    /**
     * Uploads the ticked files under the title passed as the first execute argument, then reloads
     * the image list; true means both steps succeeded.
     */
    public class asyncAddImageList extends AsyncTask<String, Void, Boolean> {
        /**
         * Message code for the failure alert, compared in onPostExecute to choose between the two
         * alert forms.
         */
        private String MessageCode = "PD00A00010W";
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            LOG.FunctionLog(ActImageSelect.this.TAG, "画像ファイルアップロードスレッド", "", "start");
            // The progress dialog stays open until onPostExecute closes it, on success and on
            // failure.
            this.progressDialog = DlgProgress.newInstance(ActImageSelect.this.getApplicationContext(), "", "PD00A08106I", "", "");
            this.progressDialog.show(ActImageSelect.this.getSupportFragmentManager(), ActImageSelect.this.getLocalClassName());
        }

        @Override
        protected Boolean doInBackground(String... strArr) {
            boolean uploaded = false;
            try {
                // The upload routine is picked by ComImage's image type: "1" calls
                // UploadLocationImage, "2" UploadScheduleImage, "3" UploadPhotoImage; any other
                // value uploads nothing and goes straight to reloading the list.
                if (ComImage.getInstance().getImageType().equals("1")) {
                    LOG.ProcessLog(ActImageSelect.this.TAG, "アップロード（地点画像）", "", "");
                    uploaded = UploadImagefile.UploadLocationImage(ActImageSelect.this.getApplicationContext(), strArr[0]);
                    if (!uploaded) {
                        LOG.BusinessErrorLog(ActImageSelect.this.TAG, "アップロード（地点画像） ", "", "Error.");
                        // On a failed upload the work files registered in onInputImageTitleOKClick
                        // are discarded before returning false; a retry registers them again from
                        // the current ticks.
                        ComImage.getInstance().killWorkImagefiles();
                        return false;
                    }
                } else if (ComImage.getInstance().getImageType().equals("2")) {
                    LOG.ProcessLog(ActImageSelect.this.TAG, "アップロード（スケジュール画像）", "", "");
                    uploaded = UploadImagefile.UploadScheduleImage(ActImageSelect.this.getApplicationContext(), strArr[0]);
                    if (!uploaded) {
                        LOG.BusinessErrorLog(ActImageSelect.this.TAG, "アップロード（スケジュール画像）", "", "Error.");
                        ComImage.getInstance().killWorkImagefiles();
                        return false;
                    }
                } else if (ComImage.getInstance().getImageType().equals("3")) {
                    LOG.ProcessLog(ActImageSelect.this.TAG, "アップロード（写真画像）", "", "");
                    uploaded = UploadImagefile.UploadPhotoImage(ActImageSelect.this.getApplicationContext(), strArr[0]);
                    if (!uploaded) {
                        LOG.BusinessErrorLog(ActImageSelect.this.TAG, "アップロード（写真画像） ", "", "Error.");
                        ComImage.getInstance().killWorkImagefiles();
                        return false;
                    }
                }
                LOG.ProcessLog(ActImageSelect.this.TAG, "画像データ取得", "", "");
                // Success also requires ComImage to reload its image list after the upload; if
                // that reload fails the result is false even though the files were sent.
                if (ComImage.getInstance().GetImageList()) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "画像ファイルアップロードスレッド", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            try {
                // False covers upload failure, list reload failure and any exception in
                // doInBackground; each ends with the progress dialog closed and a warning alert.
                if (!bool.booleanValue()) {
                    this.progressDialog.close();
                    if (!this.MessageCode.equals("PD00A05001I")) {
                        ComMessage.showAlertDialog(ActImageSelect.this.getApplicationContext(), ActImageSelect.this.getSupportFragmentManager(), "PD00A00010W", "").show();
                    } else {
                        ComMessage.showAlertDialog(ActImageSelect.this.getApplicationContext(), ActImageSelect.this.getSupportFragmentManager(), this.MessageCode, null, "").show();
                    }
                } else {
                    LOG.ProcessLog(ActImageSelect.this.TAG, "呼び出し元画面へ遷移", "", "");
                    Intent intent = new Intent();
                    // Hands RESULT_OK (-1) back with the schedule detail request code in the
                    // BackRequestCode extra.
                    intent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_DETAIL);
                    ActImageSelect.this.setResult(-1, intent);
                    // Finishes the activity held in ComImage.FActivity, not necessarily this one,
                    // then applies transition 3 from ActivityTransition.
                    ComImage.FActivity.finish();
                    ActivityTransition.overridePendingTransition(ActImageSelect.this, 3);
                    this.progressDialog.close();
                    LOG.FunctionLog(ActImageSelect.this.TAG, "画像ファイルアップロードスレッド", "", "end");
                }
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "画像ファイルアップロードスレッド", e);
            }
        }
    }

    /**
     * Grid adapter over ImageSelectDataList; each cell shows the media store thumbnail looked up
     * by row id through the ContentResolver.
     */
    private class ImageAdapter extends ArrayAdapter<ImageBind> {
        private ContentResolver CR;
        private LayoutInflater inflater;
        private int layoutId;

        public ImageAdapter(Context context, ContentResolver contentResolver, int i, List<ImageBind> list) {
            super(context, 0, list);
            // The string is the value of Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.CR = contentResolver;
            this.layoutId = i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                PreserveView preserveView;
                // New cells get their holder and the fixed Width by Height size once; recycled
                // cells reuse the holder from the tag, so the size is not reapplied.
                if (view == null) {
                    view = this.inflater.inflate(this.layoutId, viewGroup, false);
                    preserveView = new PreserveView();
                    preserveView.imageView = (ImageView) view.findViewById(R.id.img_view);
                    preserveView.checkBox = (CheckBox) view.findViewById(R.id.chk_Select);
                    preserveView.imageView.setLayoutParams(new FrameLayout.LayoutParams(ActImageSelect.this.Width, ActImageSelect.this.Height));
                    view.setTag(preserveView);
                } else {
                    preserveView = (PreserveView) view.getTag();
                }
                ImageBind imageBind = getItem(i);
                // Kind 3 is MediaStore.Images.Thumbnails.MICRO_KIND; the checkbox is reset from
                // IsChecked on every bind because a recycled cell may still carry another image's
                // tick.
                preserveView.imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(this.CR, imageBind.id, 3, null));
                preserveView.checkBox.setChecked(imageBind.IsChecked);
                return view;
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "写真選択グリッド用アダプタークラス", e);
                return null;
            }
        }
    }

    /**
     * One media store image: its row id for the thumbnail, its DATA path for the upload, and the
     * user's tick.
     */
    private class ImageBind {
        String FileName;
        boolean IsChecked;
        long id;
    }

    /**
     * Start-up task: fetches option settings in the background, then builds the screen on the main
     * thread.
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {
                LOG.FunctionLog(ActImageSelect.this.TAG, "初期表示スレッド", "", "start");
                this.progressDialog = DlgProgress.newInstance(ActImageSelect.this.getApplicationContext(), "", "PD00A00002I", "", "");
                this.progressDialog.show(ActImageSelect.this.getSupportFragmentManager(), ActImageSelect.this.getLocalClassName());
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "初期表示スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voidArr) {
            try {
                LOG.ProcessLog(ActImageSelect.this.TAG, "オプション機能利用可否の取得", "", "");
                // doInBackground returns false only when this call throws; onPostExecute builds
                // the screen whichever value comes back.
                ComOther.getOptionUsedOnOff(ActImageSelect.this.getApplicationContext());
                return true;
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "初期表示スレッド", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            try {
                LOG.ProcessLog(ActImageSelect.this.TAG, "アクションバーの表示", "", "");
                ActImageSelect.this.Actionbar.showActionbar(ActImageSelect.this.getResources().getString(R.string.ImageSelect), "1", "0", "0");
                LOG.ProcessLog(ActImageSelect.this.TAG, "レイアウトの設定", "", "");
                // setLayout has to run before drawImageData because the adapter's cells read Width
                // and Height when they are first created.
                setLayout();
                LOG.ProcessLog(ActImageSelect.this.TAG, "データ表示", "", "");
                ActImageSelect.this.drawImageData();
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "初期表示スレッド", e);
            } finally {
                // Closing in finally keeps the dialog from staying up when layout or data loading
                // throws.
                this.progressDialog.close();
            }
        }

        private void setLayout() throws Exception {
            try {
                // Three thumbnails per row, square cells
                Display defaultDisplay = ((WindowManager) ActImageSelect.this.getSystemService("window")).getDefaultDisplay();
                // Screen width less 8 pixels, split into three by integer division; for example a
                // 1080-pixel display gives (1080 - 8) / 3 = 357 pixels per cell.
                ActImageSelect.this.Width = (int) Math.floor((double) ((defaultDisplay.getWidth() - 8) / 3));
                ActImageSelect.this.Height = ActImageSelect.this.Width;
                ((Button) ActImageSelect.this.findViewById(R.id.BtnEntryImage)).setOnClickListener(ActImageSelect.this);
                ((Button) ActImageSelect.this.findViewById(R.id.BtnShootCamera)).setOnClickListener(ActImageSelect.this);
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Redraw task used after a camera shot; the background step does nothing, so all the work
     * happens in onPostExecute on the main thread.
     */
    private class asyncRefresh extends AsyncTask<Void, Void, Boolean> {
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {
                LOG.FunctionLog(ActImageSelect.this.TAG, "再表示スレッド", "", "start");
                this.progressDialog = DlgProgress.newInstance(ActImageSelect.this.getApplicationContext(), "", "PD00A00002I", "", "");
                this.progressDialog.show(ActImageSelect.this.getSupportFragmentManager(), ActImageSelect.this.getLocalClassName());
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "再表示スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voidArr) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            try {
                // Waits 500 ms on the main thread before the media store is queried again, after
                // the gallery update requested in onActivityResult.
                Thread.sleep(500L);
                LOG.ProcessLog(ActImageSelect.this.TAG, "データ再表示", "", "");
                ActImageSelect.this.drawImageData();
                LOG.FunctionLog(ActImageSelect.this.TAG, "再表示スレッド", "", "end");
            } catch (Exception e) {
                LOG.ErrorLog(ActImageSelect.this.TAG, "再表示スレッド", e);
            } finally {
                this.progressDialog.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        try {
            // TAG, SCREEN_ID and SCREEN_TYPE are set before super.onCreate, so they already hold
            // these values while the base class runs its onCreate.
            this.TAG = ActImageSelect.class.getSimpleName();
            this.SCREEN_ID = "PLSA08110";
            this.SCREEN_TYPE = "SUB";
            super.onCreate(bundle);
            setContentView(R.layout.act_image_select);
            this.Actionbar = new ComActionbar(this, "1");
            // Layout sizing and the first data load happen asynchronously, so ImageSelectDataList
            // stays null until the start-up task's onPostExecute has run.
            new asyncInitializing().execute(new Void[0]);
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "初期処理", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Drops the list reference before the view tree under lay_image_select is cleaned up.
            this.ImageSelectDataList = null;
            LOG.ProcessLog(this.TAG, "画面破棄", "", "Viewのクリンアップ");
            ComOther.cleanupView(findViewById(R.id.lay_image_select));
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "画面破棄", e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Confirm only runs the checks in uploadImage; nothing is uploaded until the title
                // dialog's OK.
                case R.id.BtnEntryImage:
                    LOG.ProcessLog(this.TAG, "ボタン押下", "", "「画像確定」ボタン");
                    uploadImage();
                    return;
                case R.id.BtnShootCamera:
                    LOG.ProcessLog(this.TAG, "ボタン押下", "", "「カメラ撮影」ボタン");
                    // Camera capture intent; the "output" extra (MediaStore.EXTRA_OUTPUT) asks the
                    // camera to write to the file from ShootImage, and the outcome comes back in
                    // onActivityResult.
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra("output", ShootImage.getOutputImageFile(this));
                    startActivityForResult(intent, ComImage.REQUEST_CODE_SHOOT_IMAGE);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "ボタン押下", e);
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        try {
            LOG.FunctionLog(this.TAG, "遷移先Activityからのリターン", "", "start");
            // Only a successful camera return (RESULT_OK, -1) triggers a refresh; a cancelled shot
            // leaves the grid and its ticks untouched.
            if (i == ComImage.REQUEST_CODE_SHOOT_IMAGE && i2 == -1) {
                LOG.ProcessLog(this.TAG, "画像ファイルの登録", "", "カメラ機能から復帰");
                ShootImage.MediaGalleryReflect(this);
                LOG.ProcessLog(this.TAG, "画像リストの再表示", "", "");
                new asyncRefresh().execute(new Void[0]);
            }
            LOG.FunctionLog(this.TAG, "遷移先Activityからのリターン", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "遷移先Activityからのリターン", e);
        }
    }

    /**
     * Checks run in order: at least one tick (else alert PD00A08104W), then the count limit (else
     * PD00A08105W); the title dialog opens only when both pass.
     */
    private void uploadImage() throws Exception {
        try {
            if (!isCheckSelectImage()) {
                ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A08104W", "", "").show();
            } else if (!isCheckCount()) {
                ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A08105W", "", "").show();
            } else {
                new DlgInputImageTitle().showInputImageTitleDialog(getApplicationContext(), getSupportFragmentManager(), "");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private boolean isCheckSelectImage() throws Exception {
        try {
            for (ImageBind imageBind : this.ImageSelectDataList) {
                if (imageBind.IsChecked) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Passes when the images already attached plus the ticked ones fit ComImage's entry amount;
     * for example a limit of 10 with 8 attached allows 2 ticks, while 3 ticks give 11 > 10 and
     * return false.
     */
    private boolean isCheckCount() throws Exception {
        try {
            int imageEntryAmount = ComImage.getInstance(this, this.SCREEN_ID).getImageEntryAmount();
            int i = 0;
            for (ImageBind imageBind : this.ImageSelectDataList) {
                if (imageBind.IsChecked) {
                    i++;
                }
            }
            return ComImage.getInstance(this, this.SCREEN_ID).getImageCount() + i <= imageEntryAmount;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        try {
            // Toggles both the visible checkbox and the list entry at the same position; getView
            // and the upload read the list, so both must change together.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_Select);
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                this.ImageSelectDataList.get(i).IsChecked = false;
                return;
            }
            checkBox.setChecked(true);
            this.ImageSelectDataList.get(i).IsChecked = true;
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "画像選択", e);
        }
    }

    /**
     * No action is taken for these image events on this screen.
     */
    @Override
    public void onClickImage(View view, Integer position) {
    }

    @Override
    public void onLongClickImage(View view, Integer position) {

    }

    @Override
    public void onClickSelectImage(View view) {

    }

    /**
     * Collects the DATA paths of ticked entries in grid order and registers them with ComImage as
     * work files before the upload task starts; the task itself receives only the title str.
     */
    @Override
    public void onInputImageTitleOKClick(String str) {
        try {
            LOG.FunctionLog(this.TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "start");
            List<String> arrayList = new ArrayList<>();
            for (ImageBind imageBind : this.ImageSelectDataList) {
                if (imageBind.IsChecked) {
                    arrayList.add(imageBind.FileName);
                }
            }
            ComImage.getInstance().putWorkImagefiles(arrayList);
            LOG.ProcessLog(this.TAG, "添付画像ファイルアップロードスレッドの呼び出し", "", "");
            new asyncAddImageList().execute(str);
            LOG.FunctionLog(this.TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", e);
        }
    }

    @Override
    public void onInputImageTitleCancelClick() {

    }

    @Override
    public void onFinishChangeImageTitle() {

    }

    @Override
    public void onOKClick(String str) {
        try {
            super.onOKClick(str);
            // Only message PD00A05001I closes this screen, returning RESULT_OK with the schedule
            // list request code; other codes are left to the base class handling above.
            if (str.equals("PD00A05001I")) {
                LOG.ProcessLog(this.TAG, "「スケジュール一覧」画面に遷移", "", "");
                Intent intent = new Intent();
                intent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_LIST);
                setResult(-1, intent);
                finish();
                ActivityTransition.overridePendingTransition(this, 3);
            }
        } catch (Exception e) {
            LOG.ErrorLog(this.TAG, "ダイアログ「OK」ボタン押下", e);
        }
    }

    @Override
    public void onCancelClick(String str) {
    }

    @Override
    public void onSendReportClick(String str) {
        super.onSendReportClick(str);
    }

    @Override
    public void onRebootClick(String str) {
        super.onRebootClick(str);
    }

    @Override
    public void onActionbarBackClick() {
        super.onActionbarBackClick();
    }

    /**
     * Rebuilds ImageSelectDataList from a fresh query, so every entry starts unticked and earlier
     * selections are lost; an empty result gives an empty grid.
     */
    private void drawImageData() throws Exception {
        try {
            // Read from external storage when it is readable, otherwise from internal storage
            Uri OUTUri = null;
            if(ComOther.isSdCanRead()){
                OUTUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            else{
                OUTUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            }
            // Only the row id (for thumbnails) and the DATA path (for the upload) are read; no
            // selection or sort order is given, so rows come in the provider's default order.
            String[] proj = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DATA };
            ContentResolver CR = this.getContentResolver();
            Cursor cursor = CR.query(OUTUri, proj, null, null, null);
            this.ImageSelectDataList = new ArrayList<ImageBind>();
            cursor.moveToFirst();
            int _id;
            int path;
            // Walks getCount rows from the first, moving one row per pass; with zero rows the loop
            // body never runs.
            for (int i = 0; i < cursor.getCount(); i++) {
                ImageBind ib = new ImageBind();
                ib.IsChecked = false;
                _id = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                ib.id = cursor.getLong(_id);
                path = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                ib.FileName = cursor.getString(path);
                this.ImageSelectDataList.add(ib);
                cursor.moveToNext();
            }
            cursor.close();
            // Old grid views are cleaned up before a new adapter replaces the previous one.
            ComOther.cleanupView(findViewById(R.id.GrdImage));
            GridView grdImage = (GridView) findViewById(R.id.GrdImage);
            grdImage.setAdapter(new ImageAdapter(this, CR, R.layout.act_image_select_item, this.ImageSelectDataList));
            grdImage.setOnItemClickListener(this);
        } catch (Exception e) {
            throw e;
        }
    }
}
