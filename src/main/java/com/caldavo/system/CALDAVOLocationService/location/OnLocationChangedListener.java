/*
 * Single-method callback interface that hands an implementer one android Location object.
 */
package com.caldavo.system.CALDAVOLocationService.location;

import android.location.Location;

public
interface OnLocationChangedListener {
	public void onLocationChanged(Location loc);
}
