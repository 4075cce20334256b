/*
 * Supplies GAAnnotationData items and their custom views to AnnotaionCustomOverlay, which reads
 * items by position and asks getView for each tapped item.
 */
package caldavo.devcomponent.ga_android.overlay.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class GAAnnotationAdapter extends ArrayAdapter<GAAnnotationData> {

	// コンストラクタ(textViewResourceIdは使用しない)
	public GAAnnotationAdapter(Context context, int textViewResourceId, List<GAAnnotationData> objects) {
		// The resource id is ignored; both constructors pass 0.
		super(context, 0, objects);
	}
	
	// コンストラクタ
	public GAAnnotationAdapter(Context context, List<GAAnnotationData> objects) {
		super(context, 0, objects);
	}
	
	// このメソッドをオーバーライドして、Viewをロードして返却すると実表示
	public abstract View getView (int position, View convertView, ViewGroup parent);
	

}
