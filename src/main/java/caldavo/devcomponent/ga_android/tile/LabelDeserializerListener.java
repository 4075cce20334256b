/*
 * Receives the deserialized layer, or null when construction failed.
 */
package caldavo.devcomponent.ga_android.tile;

interface LabelDeserializerListener {
	public void finishDeserialize(BaseMapLayer layer);
}
