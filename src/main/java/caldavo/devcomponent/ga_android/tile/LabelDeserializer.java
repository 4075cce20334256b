/*
 * Builds a BaseMapLayer from node and always notifies the listener; any construction failure
 * yields a null layer.
 */
package caldavo.devcomponent.ga_android.tile;

import caldavo.devcomponent.ga_android.utility.XmlNode;

class LabelDeserializer implements Runnable {
	XmlNode node = null;
	LabelDeserializerListener listener = null;

	@Override
	public void run() {
		BaseMapLayer layer = null;
		try {
			layer = new BaseMapLayer(node);
		}
		catch (Exception e) {}
		if (this.listener != null)
			this.listener.finishDeserialize(layer);
	}
}
