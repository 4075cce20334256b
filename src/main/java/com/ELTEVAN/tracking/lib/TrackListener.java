/*
 * Callback contract with two methods, each receiving a Location.
 */
package com.ELTEVAN.tracking.lib;

import android.location.Location;

public interface TrackListener {
    void onChange(Location location);
    void onChangeUnConditional(Location location);
}
