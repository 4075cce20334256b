/*
 * A card view for a storage-place sensor: it shows the paired sensor's serial and name, battery
 * icon and latest temperature under a freezer or refrigerator label. setSensor attaches a listener
 * whose callbacks redraw the card, and readings older than the tracking interval fall back to the
 * placeholder. display resets the fields before filling them, so it can be called at any time.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;

import java.util.Locale;
import java.util.OptionalInt;

public class ViewTempPlaceSensor extends ConstraintLayout implements TempSensorViewer {

    private final TextView txtSensorName;
    private final ImageView imgBattery;
    private final TextView txtTemperature;
    private final TextView placeNameText;

    /**
     * Bound to the thread that built the view, so redraws requested from sensor callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable displayHandler = () -> display();
    /**
     * Removing the pending redraw before posting a new one keeps only one delayed redraw queued,
     * timed from the latest update; when it fires with no newer reading, the aged reading fails
     * the cutoff and shows as the placeholder.
     */
    private final TempSensor.Listener sensorListener = (sensor) -> {
        // 即時に表示を更新し、追跡間隔の経過後にも再表示する
        handler.post(() -> display());
        handler.removeCallbacks(displayHandler);
        ComLBSOperator.getInstance().getTrackingInterval()
                .ifPresent((trackingInterval) -> {
                    handler.postDelayed(displayHandler,
                            trackingInterval * 1000);
                });
    };

    private TempSensor sensor;

    public ViewTempPlaceSensor(Context context) {
        this(context, null);
    }

    public ViewTempPlaceSensor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTempPlaceSensor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_temp_place_sensor, this, true);
        txtSensorName = findViewById(R.id.txt_sensor_name);
        imgBattery = findViewById(R.id.img_battery);
        txtTemperature = findViewById(R.id.txt_temperature);
        placeNameText = findViewById(R.id.txt_place_name);

        // Draws the unpaired state before any sensor is set.
        display();
    }

    @Override
    public void setType(TempSensorType type) {
        // Only the two place types set the label; product types leave it as laid out.
        switch (type) {
            case FREEZER:
                placeNameText.setText("冷凍\n庫内");
                placeNameText.setTextColor(Color.WHITE);
                placeNameText.setBackgroundResource(R.drawable.txt_temp_freezer);
                break;

            case REFRIGERATOR:
                placeNameText.setText("冷蔵\n庫内");
                placeNameText.setTextColor(Color.WHITE);
                placeNameText.setBackgroundResource(R.drawable.txt_temp_refrigerator);
                break;

            case FROZEN_ITEM:
            case REFRIGERATED_ITEM:
            default:
                break;
        }
    }

    @Override
    public void setSensor(TempSensor sensor) {
        // Detaching first keeps the view listening to at most one sensor, so a replaced sensor
        // stops triggering redraws here.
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

    private void display() {
        // Resets name, battery and temperature text; the temperature colour is not reset here.
        txtSensorName.setText(R.string.TemperatureSensorNotPairing);
        imgBattery.setVisibility(INVISIBLE);
        txtTemperature.setText("--.- \u2103");

        if (sensor == null) {
            return;
        }

        // The serial is printed as eight upper-case hex digits, so 4096 gives 00001000.
        txtSensorName.setText(String.format(Locale.getDefault(),
                "%08X (%s)",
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
                    txtTemperature.setText(String.format(Locale.getDefault(),
                            "%.1f \u2103",
                            value));
                }
            });
        });
    }

    private long getEnableTime() {
        OptionalInt trackingIntervalOpt = ComLBSOperator.getInstance().getTrackingInterval();
        if (!trackingIntervalOpt.isPresent()) {
            return Long.MIN_VALUE;
        } else {
            // The cutoff is now minus the interval in milliseconds, so an interval of 30 at now
            // 100,000 gives 70,000; with no interval, Long.MIN_VALUE accepts every reading.
            return System.currentTimeMillis() - trackingIntervalOpt.getAsInt() * 1000;
        }
    }
}
