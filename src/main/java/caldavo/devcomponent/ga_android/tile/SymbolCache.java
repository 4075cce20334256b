/*
 * Plain holder for an object, its x and y, and an id.
 */
package caldavo.devcomponent.ga_android.tile;

import caldavo.devcomponent.ga_android.application.GAObjectBase;

public class SymbolCache{

	public double x;

	public double y;

	public int id;

	public GAObjectBase object;
}
