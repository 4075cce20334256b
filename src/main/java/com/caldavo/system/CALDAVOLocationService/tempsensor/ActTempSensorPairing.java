/*
 * Lets the user pick a sensor usage type from a spinner, shows the sensor already paired for that
 * type, and lists sensors heard by the manager's scan so one can be paired to that type or the
 * paired one removed. The layout is built only after the async initialiser finishes, and the list
 * adaptor subscribes to scan results while the screen is resumed. Scan callbacks and filter
 * changes both touch the adaptor's two item collections under one lock: a set of every distinct
 * address seen and the filtered list that is shown. Confirming either action in its dialog updates
 * the manager, returns RESULT_OK and closes the screen.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ELTEVAN.tracking.App;
import com.caldavo.library.ble.tr.TrAdData;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgAlertMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ActTempSensorPairing extends BaseActivity {

    TempSensorManager manager;
    private SensorListAdaptor availableSensorAdaptor;
    private TextView txtPairedSensorName;
    private TextView txtPairedSensorAddress;
    /**
     * When true the list shows every scanned sensor; when false it shows only those whose
     * advertised type matches the spinner. It starts false, so the first filter applied is the
     * spinner's type.
     */
    private boolean sensorFilterAll;
    private Button btnSensorType;
    private ArrayAdapter<SensorTypeItem> sensorTypeAdaptor;
    private Spinner spnSensorType;
    private ListView lstAvailableSensors;
    private Button btnDisconnect;
    private Button btnConnect;

    public static Intent createIntent(Context context) {
        return new Intent(context, ActTempSensorPairing.class).setAction(Intent.ACTION_VIEW);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // TAG and the screen identifiers are base-class fields assigned before super.onCreate, so
        // they are already set when the base onCreate runs.
        TAG = this.getClass().getSimpleName();
        SCREEN_ID = "PLSA08411";
        SCREEN_TYPE = "SUB";
        super.onCreate(savedInstanceState);
        manager = App.get().getTempSensorManager();

        // アクションバー初期化
        Actionbar = new ComActionbar(this, "1");

        // 非同期初期化
        new AsyncInitializing().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adaptor is null until the async initialisation has built the layout; scanning is
        // then started there.
        if (availableSensorAdaptor != null) {
            availableSensorAdaptor.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (availableSensorAdaptor != null) {
            availableSensorAdaptor.stop();
        }
    }

    /**
     * Runs on the UI thread once initialisation completes; it wires every control and creates the
     * adaptor, so onResume and onPause can start or stop scanning only after this has run.
     */
    private void setLayout() {
        setContentView(R.layout.act_temp_sensor_pairing);
        sensorTypeAdaptor = new ArrayAdapter<SensorTypeItem>(this,
                android.R.layout.simple_spinner_item,
                Arrays.stream(TempSensorType.values())
                        .map(SensorTypeItem::new)
                        .toArray(SensorTypeItem[]::new));
        sensorTypeAdaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSensorType = findViewById(R.id.spn_sensor_type);
        spnSensorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The paired-sensor labels are refreshed only from here, so they stay blank until
                // the spinner reports a selection; a type with no paired sensor clears them.
                TempSensorType type = sensorTypeAdaptor.getItem(position).getType();
                setPairedSensor(manager.getSensor(type).orElse(null));
                setSensorFilter();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The adapter is attached before setSensorFilter at the end of this method reads
        // getSelectedItem, which needs the spinner to hold items.
        spnSensorType.setAdapter(sensorTypeAdaptor);

        btnSensorType = findViewById(R.id.btn_sensor_type);
        btnSensorType.setOnClickListener(v -> {
            // Each press flips between the all-sensors filter and the same-usage filter and
            // re-applies it at once.
            sensorFilterAll = !sensorFilterAll;
            setSensorFilter();
        });

        txtPairedSensorName = findViewById(R.id.txt_paired_sensor_name);
        txtPairedSensorAddress = findViewById(R.id.txt_paired_sensor_address);

        availableSensorAdaptor = new SensorListAdaptor(this, manager);
        lstAvailableSensors = findViewById(R.id.lst_available_sensors);
        lstAvailableSensors.setAdapter(availableSensorAdaptor);
        // Single-choice mode makes the ListView check and uncheck the Checkable rows, and each
        // row's radio listener mirrors that into its item's selected flag.
        lstAvailableSensors.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        btnDisconnect = findViewById(R.id.btn_disconnect);
        btnDisconnect.setOnClickListener(v -> {
            TempSensorType type = ((SensorTypeItem)spnSensorType.getSelectedItem()).getType();
            // When nothing is paired for the selected type the click does nothing; removal happens
            // only after OK in the confirmation dialog.
            manager.getSensor(type).ifPresent(sensor -> {
                DlgAlertMessage dlg = DlgAlertMessage.get("PD00A11008Q", "", sensor.getName(), type.getDisplayName());
                dlg.setOnClickListener(new DlgAlertMessage.OnClickListener() {
                    @Override
                    public void onOkClick(String tag) {
                        manager.remove(type);
                        setResult(Activity.RESULT_OK);
                        finish();
                        Toast.makeText(ActTempSensorPairing.this, "解除しました", Toast.LENGTH_SHORT).show();
                    }

                    @Override public void onCancelClick(String tag) {}
                });
                dlg.show(getSupportFragmentManager(), TAG);
            });
        });

        btnConnect = findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(v -> {
            TempSensorType type = ((SensorTypeItem)spnSensorType.getSelectedItem()).getType();
            // The choice is read once here, so the sensor confirmed in the dialog is the one
            // paired even if the list selection changes while the dialog is open.
            TempSensor sensor = availableSensorAdaptor.getSelectedSensor().orElse(null);
            if (sensor == null) {
                DlgAlertMessage.get("PD00A11005W", "").show(getSupportFragmentManager(), TAG);
            }
            else {
                DlgAlertMessage dlg = DlgAlertMessage.get("PD00A11007Q", "", sensor.getName(), type.getDisplayName());
                dlg.setOnClickListener(new DlgAlertMessage.OnClickListener() {
                    @Override
                    public void onOkClick(String tag) {
                        manager.pairing(type, sensor);
                        setResult(Activity.RESULT_OK);
                        finish();
                        Toast.makeText(ActTempSensorPairing.this, "接続しました", Toast.LENGTH_SHORT).show();
                    }

                    @Override public void onCancelClick(String tag) {}
                });
                dlg.show(getSupportFragmentManager(), TAG);
            }
        });

        // Applies the initial filter now that both the spinner and the adaptor exist; called
        // before the adaptor was created it would have nothing to filter.
        setSensorFilter();
    }

    private void setPairedSensor(TempSensor sensor) {
        if (sensor == null) {
            txtPairedSensorName.setText("");
            txtPairedSensorAddress.setText("");
        }
        else {
            txtPairedSensorName.setText(String.format("%s (%s)", sensor.getSerialNo(), sensor.getName()));
            txtPairedSensorAddress.setText(String.format("アドレス : %s", sensor.getAddress()));
        }
    }

    private void setSensorFilter() {
        // The label names the filter currently in force, not the one the next press would switch
        // to.
        btnSensorType.setText(sensorFilterAll ? R.string.PairingSettingsFilterAll : R.string.PairingSettingsFilterSameUsage);
        if (sensorFilterAll) {
            availableSensorAdaptor.setType(null);
        }
        else {
            TempSensorType type = ((SensorTypeItem)spnSensorType.getSelectedItem()).getType();
            availableSensorAdaptor.setType(type);
        }
    }

    /**
     * Wraps a type so that the ArrayAdapter's row text, taken from toString, is the type's display
     * name.
     */
    private static class SensorTypeItem {
        private final TempSensorType type;
        public SensorTypeItem(TempSensorType type) {
            this.type = type;
        }
        public TempSensorType getType() {
            return type;
        }

        @Override
        public String toString() {
            return type.getDisplayName();
        }
    }

    /**
     * Backs the available-sensor list: the scan listener adds each newly seen address to
     * allSensors and, if it passes the current filter, to the visible list. sync guards both
     * collections and the filter type, since scan callbacks and UI-driven filter changes both
     * modify them.
     */
    private static class SensorListAdaptor extends BaseAdapter {
        private final Object sync = new Object();
        private final Context context;
        private final TempSensorManager manager;
        private final TempSensorManager.ScanListener listener;
        /**
         * Gives each new Item an increasing id used as its row id; it is bumped even for repeated
         * addresses that are then discarded, so ids are unique but may skip numbers.
         */
        private final AtomicLong id = new AtomicLong();
        /**
         * Items are equal by address, so this set keeps one entry per address in first-seen order;
         * for example a second advertisement from the same address is dropped and its newer ad
         * data is never stored.
         */
        private final Set<Item> allSensors = new LinkedHashSet<>();
        private final List<Item> sensors = new ArrayList<>();
        /**
         * Current filter; null means no filter, so every item is shown.
         */
        private TempSensorType type;

        public SensorListAdaptor(Context context, TempSensorManager manager) {
            this.context = context;
            this.manager = manager;
            listener = (address, adData) -> {
                // Addresses the manager reports as paired are skipped before any item is built, so
                // they never enter either collection.
                if (manager.isPairedAddress(address)) {
                    return;
                }

                synchronized (sync) {
                    Item item = new Item(id.incrementAndGet(), address, adData);
                    // Adding only on a first sighting keeps the visible list free of duplicates,
                    // and the list view is notified only when the visible list actually grows.
                    if (allSensors.add(item) && item.isTarget(type)) {
                        sensors.add(item);
                        notifyDataSetChanged();
                    }
                }
            };
        }

        public void start() {
            // The same listener object is registered here and removed in stop, so onPause removes
            // exactly what onResume added.
            manager.addScanListener(listener);
        }

        public void stop() {
            manager.removeScanListener(listener);
        }

        public void setType(TempSensorType type) {
            synchronized (sync) {
                // Re-applying the current filter returns early, leaving the list and all
                // selections untouched.
                if (this.type == type) {
                    return;
                }

                this.type = type;
                sensors.clear();
                // Rebuilds the visible list in first-seen order from allSensors; items filtered
                // out are unselected so getSelectedSensor cannot return a sensor the user can no
                // longer see.
                allSensors.forEach(item -> {
                    if (item.isTarget(this.type)) {
                        sensors.add(item);
                    } else {
                        item.setSelected(false);
                    }
                });
                // Invalidated rather than changed because the whole visible list was replaced.
                notifyDataSetInvalidated();
            }
        }

        /**
         * Returns the most recently selected item, wrapped in a new TempSensor on each
         * call.
         */
        public Optional<TempSensor> getSelectedSensor() {
            synchronized (sync) {
                // Several items can be checked at once, so the one with the highest selectedAt,
                // the latest to become checked, wins; for example checking A and then B returns B
                // even while A is still checked.
                return allSensors.stream()
                        .filter(Item::isSelected)
                        .max(Comparator.comparingLong((Item item) -> item.selectedAt))
                        .map(item -> new TempSensor(item.getAddress(), item.getAdData()));
            }
        }

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return sensors.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this adaptor creates no row type other than ItemView.
            ItemView view = (ItemView)convertView;
            if (view == null) {
                view = new ItemView(context);
            }
            view.setItem(sensors.get(position));
            return view;
        }

        static class Item {
            /**
             * Shared by all items, so selectedAt values order selections across the whole list
             * rather than per item.
             */
            private static final AtomicLong SELECTION_ORDER = new AtomicLong();
            private final long id;
            private final String address;
            private final TrAdData adData;
            private final TempSensorType type;
            private boolean checked;
            private long selectedAt;

            public Item(long id, String address, TrAdData adData) {
                this.id = id;
                this.address = address;
                this.adData = adData;
                // The type comes from the advertised local name; when parsing yields nothing it
                // stays null and the item then appears only under the all-sensors filter.
                type = TempSensorType.parse(adData.getLocalName()).orElse(null);
            }

            public long getId() {
                return id;
            }

            public String getAddress() {
                return address;
            }

            public TrAdData getAdData() {
                return adData;
            }

            public boolean isTarget(TempSensorType type) {
                // A null filter accepts every item; otherwise the types must match, and an item
                // with no parsed type never matches.
                return type == null || type.equals(this.type);
            }

            public boolean isSelected() {
                return checked;
            }

            public void setSelected(boolean checked) {
                // The stamp moves only on a change from unchecked to checked, so checking an
                // already checked item keeps its place in the order.
                if (checked && !this.checked) {
                    selectedAt = SELECTION_ORDER.incrementAndGet();
                }
                this.checked = checked;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Item item = (Item) o;
                // Equality and hash use only the address, which is what lets allSensors drop
                // repeat sightings of a sensor.
                return Objects.equals(address, item.address);
            }

            @Override
            public int hashCode() {
                return Objects.hash(address);
            }
        }

        /**
         * Implements Checkable so the ListView's single-choice mode can drive the row's radio
         * button.
         */
        static class ItemView extends ConstraintLayout implements Checkable {
            private final TextView txtSensorName;
            private final TextView txtSensorAddress;
            private final RadioButton rbSelect;
            private Item item;

            public ItemView(Context context) {
                super(context);
                LayoutInflater.from(context).inflate(R.layout.view_temp_available_sensor, this, true);
                txtSensorName = findViewById(R.id.txt_sensor_name);
                txtSensorAddress = findViewById(R.id.txt_sensor_address);
                rbSelect = findViewById(R.id.rb_select);
                rbSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The guard skips check changes that arrive before any item has been bound to
                    // this view.
                    if (item != null) {
                        item.setSelected(isChecked);
                    }
                });
            }

            public void setItem(Item item) {
                // The item is assigned before the radio button is set, so the check listener that
                // setChecked may fire updates this item rather than the one a recycled view showed
                // before.
                this.item = item;
                // The serial is shown as eight upper-case hex digits, for example 0x1A2B becomes
                // 00001A2B.
                txtSensorName.setText(String.format("%08X (%s)", item.getAdData().getSerialNo(), item.getAdData().getLocalName()));
                txtSensorAddress.setText(String.format("アドレス:%s", item.getAddress()));
                rbSelect.setChecked(item.isSelected());
            }

            @Override
            public void setChecked(boolean checked) {
                rbSelect.setChecked(checked);
            }

            @Override
            public boolean isChecked() {
                return rbSelect.isChecked();
            }

            @Override
            public void toggle() {
                rbSelect.toggle();
            }
        }
    }

    /**
     * 初期表示用非同期処理
     */
    private class AsyncInitializing extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Only the access log runs off the UI thread; a failure there is logged and does not
            // stop the layout from being set up.
            try {
                // アクセスログ出力
                ComLog.AccessLog(getApplicationContext(), SCREEN_ID);
            }
            catch (Exception ex) {
                LOG.ErrorLog(TAG, "初期表示スレッド", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread, where views may be built; scanning is started here because an
            // onResume that ran before the layout existed found no adaptor to start.
            try {
                LOG.ProcessLog(TAG, "初期表示スレッド", "", "レイアウトの設定");

                // レイアウトの設定
                setLayout();

                LOG.ProcessLog(TAG, "初期表示スレッド", "", "アクションバーの表示");

                // アクションバーの表示
                Actionbar.showActionbar(getResources().getString(R.string.PairingSettings), "1", "0", "0");

                // スキャンを開始する
                availableSensorAdaptor.start();
            }
            catch (Exception ex) {
                LOG.ErrorLog(TAG, "初期表示スレッド", ex);
            }
        }
    }
}
