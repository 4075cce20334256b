/*
 * Callbacks a map view uses to report taps, double taps, long presses, rotation, readiness, scale,
 * scroll and transform changes, map-image errors and location updates.
 */
package caldavo.devcomponent.ga_android.tile;

import android.location.Location;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.DPoint;

public interface IMapListener {
	public void mapTapped(DPoint point);
	public void onDoubleTap(DPoint point);
	public void onLongPress(DPoint point);
	public void onReadyState(GAMapView map);
	public void onRotate(GAMapView map, float angle);
	public void onScaleChanged();
	public void onScrollMap();
	public void onScrollFinish();
	public void onTransformChanged(int mode);
	public void errorGetMapImage(GAMapView map, GAException exception);
	public void updateLocation(Location loc);
}
