/*
 * Shows the temperature-sensor screen for one business date, passed in through createIntent and
 * read back in onCreate. A background task loads the day's temperature items, then binds four
 * sensor views to the sensors the shared manager already holds. Tapping an item view opens a pick
 * list; the pick is sent to the server, mirrored in the local list and then confirmed in a dialog.
 * Pairing and bulk upload open other screens, and only a successful pairing return refreshes the
 * sensor views. If loading fails, a retry dialog starts the load again.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.ELTEVAN.tracking.App;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgAlertMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ActTempSensor extends BaseActivity {
  private static final int REQUEST_PAIRING = 1;
  private static final int REQUEST_TEMP_COLLECT = 2;

  private String businessDate;

  /**
   * The extra key must match the one read in onCreate, and the bulk-upload button reuses the same
   * key.
   */
  public static Intent createIntent(Context context, String businessDate) {
    return new Intent(context, ActTempSensor.class).putExtra("BusinessDate", businessDate);
  }

  private TempSensorManager manager;
  /**
   * Filled only in setLayout, which adds two item views and two place views. Until then
   * onActivityResult finds no viewers and skips every type.
   */
  private Map<TempSensorType, TempSensorViewer> sensorViewers = new HashMap<>();
  /**
   * Written on the background thread by AsyncInitializing and read on the UI thread afterwards; it
   * stays null if the download throws.
   */
  private List<TempItem> items;
  private Button btnPairing,btnbulkupload;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      // These are assigned before super.onCreate, so they already hold this screen's values while
      // the base class's onCreate runs.
      TAG = getClass().getSimpleName();
      SCREEN_ID = "PLSA08410";
      SCREEN_TYPE = "MAIN";

      manager = App.get().getTempSensorManager();
      businessDate = getIntent().getStringExtra("BusinessDate");

      super.onCreate(savedInstanceState);

      // Built after super.onCreate; the init task later uses it both off and on the UI thread.
      Actionbar = new ComActionbar(this, "1");

      // ====================================================================
      // 非同期タスクを起動し、画面名を表示するのと同時にプログレス表示にて
      // 初期化処理を実行する｡
      // ====================================================================
      new AsyncInitializing().execute();
    } catch (Exception e) {
      LOG.ErrorLog(TAG, "初期処理", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // REQUEST_TEMP_COLLECT has no case, so bulk-upload results fall through to the base class.
    switch (requestCode) {
      case REQUEST_PAIRING:
        if (resultCode == RESULT_OK) {
          Log.i(TAG, "REQUEST_PAIRING=RESULT_OK");
          // After pairing, each view is set from the manager again: a sensor that is still paired
          // is rebound, and a view whose type has no sensor is cleared.
          for (TempSensorType type : TempSensorType.values()) {
            TempSensorViewer viewer = sensorViewers.get(type);
            if (viewer == null) {
              continue;
            }
            Optional<TempSensor> sensor = manager.getSensor(type);
            if (sensor.isPresent()) {
              viewer.setSensor(sensor.get());
            } else {
              viewer.removeSensor();
            }
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  private class AsyncInitializing extends AsyncTask<Void, Void, Boolean> {
    private DlgProgress progressDialog = null;

    @Override
    protected void onPreExecute() {
      try {
        LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
        // The progress dialog is shown here and closed at the end of onPostExecute; an exception
        // earlier in onPostExecute skips the close.
        progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
        progressDialog.show(getSupportFragmentManager(), getLocalClassName());
      } catch (Exception e) {
        LOG.ErrorLog(TAG, "初期表示スレッド", e);
      }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      try {
        ComLog.AccessLog(getApplicationContext(), SCREEN_ID);

        LOG.ProcessLog(TAG, "初期表示スレッド", "", "オプション機能利用可否の取得");
        ComOther.getOptionUsedOnOff(ActTempSensor.this);

        // The option flag is filled by getOptionUsedOnOff just above, so this check must follow
        // that call; the same flag later picks the action bar arguments.
        if (ComOther.OptionValidOnOff1.equals("1")) {
          LOG.ProcessLog(TAG, "初期表示スレッド", "", "アクションバー用のステータス取得");
          Actionbar.getStatusData();
        }

        items = TempItem.download(ActTempSensor.this, businessDate);

        return true;
      } catch (Exception e) {
        LOG.ErrorLog(TAG, "初期表示スレッド", e);
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      try {
        LOG.ProcessLog(TAG, "初期表示スレッド", "", "レイアウトの設定");

        // The layout is set on both paths, so the retry dialog also appears over an inflated but
        // unbound screen.
        setContentView(R.layout.act_temp_sensor);

        if (success && items != null) {
          setLayout();
        } else {
          // Retry starts a new task, which shows its own progress dialog and calls setContentView
          // again before binding.
          new InitRetryDialog()
              .setOkListener(() -> new AsyncInitializing().execute())
              .show(getSupportFragmentManager(), TAG);
        }

        LOG.ProcessLog(TAG, "初期表示スレッド", "", "アクションバーの表示");

        if (ComOther.OptionValidOnOff1.equals("1")) {
          Actionbar.showActionbar(getResources().getString(R.string.TemperatureSensor), "0", "1", "1");
        } else {
          Actionbar.showActionbar(getResources().getString(R.string.TemperatureSensor), "0", "0", "1");
        }

        LOG.ProcessLog(TAG, "初期表示スレッド", "", "プログレスダイアログの消去");

        progressDialog.close();
      } catch (Exception e) {
        LOG.ErrorLog(TAG, "初期表示スレッド", e);
      } finally {
        LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
      }
    }

    private void setLayout() {
      // The manager is started before the views ask it for sensors below.
      manager.start();

      // アイテムセンサー・冷凍
      ViewTempItemSensor vw1 = findViewById(R.id.vw_item_sensor_1);
      sensorViewers.put(TempSensorType.FROZEN_ITEM, vw1);

      // Only the first selected FROZEN item is shown. If none is selected, the view keeps its
      // default state.
      items.stream()
          .filter(TempItem::getSelected)
          .filter(i -> i.getType().equals(TempItemType.FROZEN))
          .findFirst()
          .ifPresent(vw1::setTempItem);

      vw1.setItemSelectOnClickListener(v -> selectItem(vw1, TempItemType.FROZEN));

      // アイテムセンサー・冷蔵
      ViewTempItemSensor vw2 = findViewById(R.id.vw_item_sensor_2);
      sensorViewers.put(TempSensorType.REFRIGERATED_ITEM, vw2);

      items.stream()
          .filter(TempItem::getSelected)
          .filter(i -> i.getType().equals(TempItemType.REFRIGERATED))
          .findFirst()
          .ifPresent(vw2::setTempItem);

      vw2.setItemSelectOnClickListener(v -> selectItem(vw2, TempItemType.REFRIGERATED));

      // プレースセンサー・冷凍
      ViewTempPlaceSensor vw3 = findViewById(R.id.vw_place_sensor_1);
      sensorViewers.put(TempSensorType.FREEZER, vw3);

      // プレースセンサー・冷蔵
      ViewTempPlaceSensor vw4 = findViewById(R.id.vw_place_sensor_2);
      sensorViewers.put(TempSensorType.REFRIGERATOR, vw4);

      // Each view gets its type first, then its sensor if the manager has one for that type; views
      // with no sensor are left unbound here.
      sensorViewers.entrySet().forEach(e -> {
        TempSensorType type = e.getKey();
        TempSensorViewer vw = e.getValue();
        vw.setType(type);
        manager.getSensor(type).ifPresent(sensor -> {
          Log.d(TAG, "setSensor:type=" + type + ",sensor=" + sensor.getAddress());
          vw.setSensor(sensor);
        });
      });

      btnPairing = findViewById(R.id.btn_pairing);
      btnPairing.setOnClickListener(v -> {
        Intent intent = ActTempSensorPairing.createIntent(ActTempSensor.this);
        startActivityForResult(intent, REQUEST_PAIRING);
        ActivityTransition.overridePendingTransition(ActTempSensor.this, 1);
      });

      //温度センサー一括アップロード画面に遷移
      btnbulkupload = findViewById(R.id.btn_bulk_upload);
      btnbulkupload.setOnClickListener(v -> {
        Intent intent = ActSensorCollect.createIntent(ActTempSensor.this, "温度センサー");
        intent.putExtra("BusinessDate", businessDate); //営業日
        startActivityForResult(intent, REQUEST_TEMP_COLLECT);
        ActivityTransition.overridePendingTransition(ActTempSensor.this, 1);
      });
    }
  }

  private void selectItem(ViewTempItemSensor itemSensor, TempItemType type) {
    // The filter keeps every item of the type, selected or not. An empty result means the server
    // sent nothing for that type, so a warning is shown instead of the list.
    List<TempItem> targetList = items.stream().filter(i -> i.getType().equals(type)).collect(Collectors.toList());

    if (targetList.isEmpty()) {
      DlgAlertMessage.get("PD00A11009W", "").show(getSupportFragmentManager(), TAG);
    } else {
      // The chain runs in this order: the pick is sent to the server, and only on success does the
      // confirm dialog open.
      new ItemSelectDialog()
          .setTitle(type.getDisplay())
          .setItems(targetList)
          .setSelectedListener(item -> updateItem(itemSensor, item, () -> confirmItem(item)))
          .show(getSupportFragmentManager(), TAG);
    }
  }

  private void confirmItem(TempItem item) {
    new ItemConfirmDialog().setItem(item).show(getSupportFragmentManager(), TAG);
  }

  @SuppressLint("StaticFieldLeak")
  private void updateItem(ViewTempItemSensor itemSensor, TempItem item, Runnable postAction) {
    // The server update runs off the UI thread. The local selection and the view change only after
    // it succeeds.
    new AsyncTask<Void, Void, Boolean>() {
      private DlgProgress progressDialog = null;

      @Override
      protected void onPreExecute() {
        progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
        progressDialog.show(getSupportFragmentManager(), getLocalClassName());
      }

      @Override
      protected Boolean doInBackground(Void... params) {
        try {
          TempItem.update(ActTempSensor.this, businessDate, item);
          return true;
        } catch (Exception e) {
          // The exception is dropped, so the user sees only the generic warning in onPostExecute.
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean success) {
        progressDialog.close();

        if (!success) {
          DlgAlertMessage.get("PD00A11010W", "").show(getSupportFragmentManager(), TAG);
        } else {
          // All items of the same type are cleared before the chosen one is marked, so each type
          // keeps at most one selected item. The flags are set on the shared items, so the next
          // pick list opens on this item.
          items.stream().filter(i -> i.getType().equals(item.getType())).forEach(i -> i.setSelected(false));
          item.setSelected(true);
          itemSensor.setTempItem(item);
          postAction.run();
        }
      }
    }.execute();
  }

  /**
   * Builder-style setters must be called before show, since onCreateDialog reads title, itemNames
   * and selectedIndex.
   */
  public static class ItemSelectDialog extends DialogFragment {
    public interface SelectedListener {
      void onSelected(TempItem tempItem);
    }

    private String title;
    private List<TempItem> items;
    private String[] itemNames;
    private int selectedIndex;
    private SelectedListener selectedListener;

    public ItemSelectDialog setTitle(String title) {
      this.title = title;
      return this;
    }

    public ItemSelectDialog setItems(List<TempItem> items) {
      this.items = items;
      // Names are taken in list order, so a clicked row index matches the same position in items.
      itemNames = items.stream().map(TempItem::getName).toArray(String[]::new);
      for (int i = 0; i < items.size(); i++) {
        // The last selected item wins, and the default is 0 when none is selected. Example: three
        // items with only the second selected gives selectedIndex 1, so that row starts checked.
        if (items.get(i).getSelected()) selectedIndex = i;
      }
      return this;
    }

    public ItemSelectDialog setSelectedListener(SelectedListener listener) {
      selectedListener = listener;
      return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // With cancelable off, back or an outside tap won't close the dialog; only OK or the cancel
      // button do.
      setCancelable(false);
      ItemSelectDialog self = this;
      return new AlertDialog.Builder(getActivity())
          .setTitle(title)
          .setSingleChoiceItems(itemNames, selectedIndex, (dialog, which) -> {
            // A tap only moves the mark. The listener fires on OK with whatever index is marked
            // then, which may be the preselected row if the user never tapped.
            selectedIndex = which;
          })
          .setPositiveButton("OK", (dialog, which) -> {
            if (self.selectedListener != null) selectedListener.onSelected(items.get(selectedIndex));
          })
          .setNegativeButton("キャンセル", null)
          .show();
    }
  }

  public static class ItemConfirmDialog extends DialogFragment {
    private TempItem item;

    public ItemConfirmDialog setItem(TempItem item) {
      this.item = item;
      return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      setCancelable(false);

      // The title is the item type's display name followed by a fixed suffix.
      String title = String.format(Locale.JAPAN, "%s 確認", item.getType().getDisplay());
      // The alert range is printed to one decimal place. For example, a lower bound of -20 and an
      // upper bound of -15 become -20.0～-15.0.
      String message =
          TextUtils.join("\n", new String[] {
              "■アラート設定",
              String.format(Locale.JAPAN, "　温度 : %.1f～%.1f", item.getAlertRange().getLower(), item.getAlertRange().getUpper()),
              "",
              "■測定アイテム",
              String.format(Locale.JAPAN, "　%s", item.getName())
          });

      return new AlertDialog.Builder(getActivity())
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton("OK", null)
          .show();
    }
  }

  public static class InitRetryDialog extends DialogFragment {
    private Runnable listener;

    public InitRetryDialog setOkListener(Runnable listener) {
      this.listener = listener;
      return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // This dialog can't be closed with back. Cancel closes it without retrying and leaves the
      // screen unbound.
      setCancelable(false);
      InitRetryDialog self = this;
      return new AlertDialog.Builder(getContext())
          .setIcon(R.drawable.ic_dialog_alert)
          .setMessage("サーバから情報が取得できませんでした。\nリトライしますか？")
          .setPositiveButton("OK", (dialog, which) -> {
            // OK runs the listener given by onPostExecute, which starts a new init task.
            if (self.listener != null) self.listener.run();
          })
          .setNegativeButton("キャンセル", null)
          .show();
    }
  }
}
