/*
 * Walks the user through the app's startup checks in a fixed order and only then opens
 * ActStartApplication. The order is: runtime permissions, the location-settings check, the
 * battery-optimization exemption, then log and asset setup and an optional overlay-settings
 * detour. Each step runs the next one directly or from an Android result callback, so control goes
 * onCreate, onRequestPermissionsResult, checkLocationSettings, checkBatteryOptimizations,
 * onActivityResult, startApplication. Any failed check shows a FinishDialog, which closes the
 * activity once OK is pressed.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ELTEVAN.tracking.services.DefaultTrackService;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds no state between steps apart from what Android passes back through the request codes
 * below.
 */
public class ActPermission extends Activity {

    private static final String TAG = ActPermission.class.getSimpleName();

    /**
     * オーバーレイ許可のリクエストコード
     */
    private static final int REQUEST_OVERLAY_APP = 10001;

    /**
     * 権限許可のリクエストコード
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * バッテリー機能の許可リクエストコード
     */
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 2;

    /**
     * 許可リクエストする権限
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_start_application);

        // An intent that only brought an existing task to the front counts as a second launch, so
        // this instance ends at once instead of running the checks again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            LOG.ProcessLog(TAG, "多重起動", "", "");
            finish();
            return;
        }

        // Keeps only the permissions not yet granted. When all six are already held, nothing is
        // requested and the flow goes straight to the location-settings check.
        final String[] requestedPermissions = Arrays.stream(PERMISSIONS)
                .filter(this::needsPermission)
                .toArray(String[]::new);

        if (requestedPermissions.length == 0) {
            checkLocationSettings();
            return;
        }
        ActivityCompat.requestPermissions(this, requestedPermissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Results carrying any other request code go to the superclass, so only this activity's
        // own permission request drives the flow.
        if (requestCode != REQUEST_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A single denial in the returned array is enough to stop the flow. An empty array, such
        // as after an interrupted request, matches nothing and so counts as all granted.
        final boolean rejected = Arrays.stream(grantResults)
                .anyMatch(permission -> permission != PackageManager.PERMISSION_GRANTED);
        if (rejected) {
            new FinishDialog()
                    .setMessage("権限はすべて許可してください。")
                    .show(getFragmentManager(), TAG);
            return;
        }
        checkLocationSettings();
    }


    /**
     * 端末へのファイルコピー処理（pls.xml · pls.db）
     */
    private void copyAssetsToDevice() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);

            // shared_prefs に pls.xml が存在しない場合、Assetからコピーする
            File file = new File(info.dataDir + "/shared_prefs", "pls.xml");
            // The existence of pls.xml is the only marker checked, so pls.db is copied only
            // together with it. If pls.xml already exists, a missing pls.db is not restored.
            if (!file.exists()) {
                copyFile(info.dataDir + "/shared_prefs", "pls.xml");
                copyFile(info.dataDir + "/databases", "pls.db");
            }
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "copyAssetsToDevice ApplicationInfo error", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each settings screen this activity opens returns here. For the overlay screen the result
        // code is ignored and startApplication runs again, which re-checks the overlay setting
        // itself.
        switch (requestCode) {
            case REQUEST_OVERLAY_APP:
                startApplication();
                break;
            case REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                // Only RESULT_OK from the battery-optimization screen continues. Any other result
                // ends the activity through the dialog.
                if (resultCode == RESULT_OK) {
                    startApplication();
                } else {
                    new FinishDialog()
                            .setMessage("バックグラウンドでの実行を許可してください。")
                            .show(getFragmentManager(), TAG);
                }
                break;
            // Request code 0 also leads straight into startApplication.
            case 0:
                startApplication();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * 引数で渡した権限がまだ許可されていないかチェックする。
     *
     * @param permission : (String)チェックする権限
     * @return 許可されていない場合 true
     */
    private boolean needsPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private void checkLocationSettings() {
        final LocationSettingsRequest settings = new LocationSettingsRequest.Builder()
                .addLocationRequest(DefaultTrackService.LOCATION_REQUEST)
                .build();
        LocationServices.getSettingsClient(this)
                .checkLocationSettings(settings)
                .addOnCompleteListener(task -> {
                    try {
                        // Throws ApiException when the device's location settings do not satisfy
                        // DefaultTrackService.LOCATION_REQUEST. That case ends the flow with the
                        // dialog instead of moving on to the battery check.
                        task.getResult(ApiException.class);
                        checkBatteryOptimizations();
                    } catch (ApiException ex) {
                        new FinishDialog()
                                .setMessage("設定アプリから、位置情報モードを\"高精度\"に設定後、PLSアプリを起動してください。")
                                .show(getFragmentManager(), TAG);
                    }
                });
    }

    private void checkBatteryOptimizations() {
        final PowerManager manager = getSystemService(PowerManager.class);
        // If the app is already exempt, no settings screen opens. Otherwise the system dialog is
        // started for this package, and its answer arrives in onActivityResult under
        // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
        if (manager.isIgnoringBatteryOptimizations(getPackageName())) {
            startApplication();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    /**
     * アプリ起動
     */
    private void startApplication() {
        // Runs only after every earlier check has passed. The log directory is prepared before the
        // asset copy, whose failures are written through LOG.
        LOG.initializeLogDirectory();
        copyAssetsToDevice();
        // オーバレイ表示権限が与えられていない場合、設定画面を表示する
        AppSettings setting = new AppSettings(this);
        if (setting.shouldMoveToOverlaySettingsScreen()) {
            Intent intent = setting.getOverlayIntent();
            // A null intent skips the overlay screen even when the settings ask for it, and
            // startup continues to ActStartApplication.
            if (intent != null) {
                // オーバレイ設定画面へ遷移
                LOG.ProcessLog(TAG, "Overlay設定", "", "Overlay設定画面へ遷移");
                startActivityForResult(intent, REQUEST_OVERLAY_APP);
                return;
            }
        }

        // Finishing here removes this activity from the back stack, so pressing back from the
        // started screen does not return to the checks.
        Intent intent = new Intent(this, ActStartApplication.class);
        startActivity(intent);
        finish();
    }

    /**
     * assetsフォルダ内にあるファイルをアプリの指定のディレクトリにコピーします。
     * （DB・XML配置）
     *
     * @param distPath : コピー先のディレクトリパス
     * @param fName    : コピーするassetsフォルダ内のファイル名
     */
    private void copyFile(String distPath, String fName) {
        InputStream in = null;
        FileOutputStream output = null;

        try {
            in = getResources().getAssets().open(fName);
            File dirFile = new File(distPath);
            // Creates the missing parent directories, for example databases on a first install,
            // before the target file is opened.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // コピー先のファイル名
            File outputFile = new File(distPath, fName);
            outputFile.createNewFile();

            output = new FileOutputStream(outputFile.getAbsolutePath());
            byte[] buffer = new byte[1024];
            int readBytes;

            // read returns -1 at end of stream, which ends the loop. Each pass writes exactly the
            // readBytes just read, at most 1024, so a short final chunk is not padded.
            while ((readBytes = in.read(buffer)) >= 0) {
                output.write(buffer, 0, readBytes);
            }
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "assets配下ファイルのコピーに失敗", e);
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input be closed.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LOG.ErrorLog(TAG, "copyFile OUT error", e);
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LOG.ErrorLog(TAG, "copyFile IN error", e);
            }
        }

    }

    /**
     * A modal message whose only action finishes the host activity, used as the single end point
     * for every rejected check.
     */
    public static class FinishDialog extends DialogFragment {

        private String message;

        public ActPermission.FinishDialog setMessage(String message) {
            this.message = message;
            return this;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Disabling cancel keeps back presses and outside taps from dismissing it, so OK is
            // the only way out and it always finishes the activity.
            this.setCancelable(false);
            final ActPermission.FinishDialog dialog = this;
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton("OK", (di, i) -> dialog.getActivity().finish())
                    .show();
        }
    }

}
