/*
 * A card view for a product-type sensor: it shows the paired sensor's serial and name, battery
 * icon, latest temperature and, once a TempItem is set, that item's alert range, turning the
 * temperature red when it falls outside. setSensor registers a listener on the sensor, whose
 * callbacks redraw the card, and readings older than the tracking interval are shown as the
 * placeholder. Every state change calls display, which resets all fields before filling them.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;

import java.util.Locale;
import java.util.OptionalInt;

public class ViewTempItemSensor extends ConstraintLayout implements TempSensorViewer {

    private final TextView txtSensorName;
    private final ImageView imgBattery;
    private final TextView txtTemperature;
    private final TextView txtTempRange;
    private final Button btnItemSelect;

    /**
     * Bound to the thread that built the view, so redraws requested from sensor callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable displayHandler = () -> display();
    /**
     * Removing the pending redraw before posting a new one keeps only one delayed redraw queued,
     * timed from the latest update; when it fires with no newer reading, the aged reading fails
     * the cutoff and the placeholder appears. An interval of 30 schedules it 30000 ms later.
     */
    private final TempSensor.Listener sensorListener = (sensor) -> {
        // 即時に表示を更新し、追跡間隔の経過後にも再表示する
        handler.post(() -> display());
        handler.removeCallbacks(displayHandler);
        ComLBSOperator.getInstance().getTrackingInterval()
                .ifPresent((trackingInterval) -> {
                    handler.postDelayed(displayHandler,
                            trackingInterval * 1000 );
                });
    };

    private TempSensor sensor;
    private TempItem item;

    public ViewTempItemSensor(Context context) {
        this(context, null);
    }

    public ViewTempItemSensor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTempItemSensor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_temp_item_sensor, this, true);
        txtSensorName = findViewById(R.id.txt_sensor_name);
        imgBattery = findViewById(R.id.img_battery);
        txtTemperature = findViewById(R.id.txt_temperature);
        txtTempRange = findViewById(R.id.txt_temp_range);
        btnItemSelect = findViewById(R.id.btn_item_select);

        // Draws the unpaired state before any sensor is set.
        display();
    }

    @Override
    public void setType(TempSensorType type) {
        // Only the two product types restyle the button; other types keep the layout's default.
        switch (type) {
            case FROZEN_ITEM:
                btnItemSelect.setText("冷凍\n製品");
                btnItemSelect.setBackgroundResource(R.drawable.btn_temp_frozen_item);
                break;

            case REFRIGERATED_ITEM:
                btnItemSelect.setText("冷蔵\n製品");
                btnItemSelect.setBackgroundResource(R.drawable.btn_temp_refrigerated_item);
                break;

            case FREEZER:
            case REFRIGERATOR:
            default:
                break;
        }
    }

    @Override
    public void setSensor(TempSensor sensor) {
        // Detaching first keeps the view listening to at most one sensor, so a replaced sensor no
        // longer triggers redraws here.
        removeSensor();
        sensor.addListener(sensorListener);
        this.sensor = sensor;
        display();
    }

    @Override
    public void removeSensor() {
        if (this.sensor != null) {
            this.sensor.removeListener(sensorListener);
        }
        this.sensor = null;
        display();
    }

    public void setItemSelectOnClickListener(View.OnClickListener listener) {
        btnItemSelect.setOnClickListener(listener);
    }

    public void setTempItem(TempItem item) {
        this.item = item;
        display();
    }

    private void display() {
        // All fields are reset first, so each call draws the current state from scratch.
        btnItemSelect.setEnabled(false);
        txtSensorName.setText(R.string.TemperatureSensorNotPairing);
        imgBattery.setVisibility(INVISIBLE);
        txtTemperature.setText("--.- \u2103");
        txtTemperature.setTextColor(Color.BLACK);
        txtTempRange.setText("");

        if (sensor == null) {
            return;
        }

        btnItemSelect.setEnabled(true);
        // The serial is printed as eight upper-case hex digits, so 255 gives 000000FF.
        txtSensorName.setText(String.format("%08X (%s)",
                sensor.getSerialNo(),
                sensor.getName()));
        sensor.getBatteryLevel()
                .ifPresent((batteryLevel) -> {
                    imgBattery.setVisibility(VISIBLE);
                    // Levels 1 to 5 choose an icon; any other level leaves the icon visible with
                    // its previous image.
                    switch (batteryLevel) {
                        case 1:
                            imgBattery.setImageResource(R.drawable.ic_battery_level1);
                            break;

                        case 2:
                            imgBattery.setImageResource(R.drawable.ic_battery_level2);
                            break;

                        case 3:
                            imgBattery.setImageResource(R.drawable.ic_battery_level3);
                            break;

                        case 4:
                            imgBattery.setImageResource(R.drawable.ic_battery_level4);
                            break;

                        case 5:
                            imgBattery.setImageResource(R.drawable.ic_battery_level5);
                            break;

                        default:
                            break;
                    }
                });
        sensor.getTemp().ifPresent((data) -> {
            // A reading at or before the cutoff from getEnableTime is left as the placeholder.
            if (data.getDate().getTime() <= getEnableTime()) {
                return;
            }
            data.getValue().ifPresent((value) -> {
                // Readings outside the global limits show the placeholder instead of a number.
                if (value < Const.LIMIT_TEMPERATURE_MIN || value > Const.LIMIT_TEMPERATURE_MAX) {
                    txtTemperature.setText("--.- \u2103");
                } else {
                    txtTemperature.setText(String.format(Locale.getDefault(), "%.1f \u2103", value));
                }
            });
        });
        if (item != null) {
            TempRange range = item.getAlertRange();
            txtTempRange.setText(String.format(Locale.JAPAN, "基準温度：%.1f ～ %.1f",
                    range.getLower(),
                    range.getUpper()));
            // The colour check uses the latest reading's value without the age cutoff or global
            // limits applied above.
            sensor.getTemp().ifPresent((tempData) -> {
                tempData.getValue().ifPresent((temperature) -> {
                    if (!range.isWithin(temperature)) {
                        txtTemperature.setTextColor(Color.RED);
                    }
                });
            });
        }
    }

    private long getEnableTime() {
        OptionalInt trackingIntervalOpt = ComLBSOperator.getInstance().getTrackingInterval();
        if (!trackingIntervalOpt.isPresent()) {
            return Long.MIN_VALUE;
        } else {
            // The cutoff is now minus the interval in milliseconds: an interval of 60 at now
            // 1,000,000 gives 940,000. With no interval, Long.MIN_VALUE lets every reading
            // through.
            return System.currentTimeMillis() - trackingIntervalOpt.getAsInt() * 1000;
        }
    }


}
