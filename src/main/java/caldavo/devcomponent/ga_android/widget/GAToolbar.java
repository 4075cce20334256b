package caldavo.devcomponent.ga_android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <p>GAToolbar is the toolbar to display map control bar.</p>
 */
public class GAToolbar extends LinearLayout{

	/** Search Button */
	public static final int BUTTON_SEARCH = 0;
	/** Upload Button */
	public static final int BUTTON_UPLOAD = 1;
	/** Theme Button */
	public static final int BUTTON_THEME = 2;
	/** Select Button */
	public static final int BUTTON_SELECT = 3;
	/** Analysis Button */
	public static final int BUTTON_ANALYSIS = 4;
	/** Measurement Button	 */
	public static final int BUTTON_MEASUREMENT = 5;
	/** Statistics Button */
	public static final int BUTTON_STATISTICS = 6;
	/** Circle Button */
	public static final int BUTTON_CIRCL = 7;
	/** Information Setting Button */
	public static final int BUTTON_SETTING = 8;
	/** Location Button */
	public static final int BUTTON_LOCATION = 9;
	
	/** Layout for the button to store toolbar */
	private LinearLayout layout = null;
	/** Object to call method when toolbar's button is touched */
	private GAToolbarListener listener;
	
	/** List of currnet storing button on toolbar's layout */
	private ArrayList<ToolbarItem> itemList;
	
	/**
	 * <p>The listener interface for receiving gaToolbaritem event.
	 * The class that is interested in processing a gaToolbaritem event implements this interface, 
	 * and the object created with that class is registered with a component using the component's setListener method. 
	 * When the gaToolbaritem event occurs, that object's appropriate method is invoke.</p>
	 */
	public interface GAToolbarListener {
		public void onClickSearchButton(ToolbarItem toolbarButtonItem);
		public void onClickUploadButton(ToolbarItem toolbarButtonItem);
		public void onClickDownloadButton(ToolbarItem toolbarButtonItem);
		public void onClickAnalysisButton(ToolbarItem toolbarButtonItem);
		public void onClickMeasurementButton(ToolbarItem toolbarButtonItem);
		public void onClickStatisticsButton(ToolbarItem toolbarButtonItem);
		public void onClickSelectButton(ToolbarItem toolbarButtonItem);
		public void onClickCircleButton(ToolbarItem toolbarButtonItem);
		public void onClickSettingButton(ToolbarItem toolbarButtonItem);
		public void onClickLocationButton(ToolbarItem toolbarButtonItem);
	}
	
	/**
	 * <p>Toolbar Item to display as toolbar's button.</p>
	 * @see GAToolbar
	 */
	public class ToolbarItem extends ImageButton implements OnClickListener{
		/**	Identifier to identify button or to load currect icon from icon resource */
		private int identifer;
		
		/**
		 * <p>It set button identifier which is used for loading resource.
		 * @param identifer
		 */
		void setIdentifier(int identifer) {
			// Only identifiers with an icon get an image and this item as click listener. SELECT,
			// CIRCL and SETTING get neither.
			this.identifer = identifer;
			String iconName = null;
			switch (identifer) {
			case BUTTON_SEARCH:
				iconName = "image/icon_magnify_glass.png";
				break;
			case BUTTON_UPLOAD:
				iconName = "image/icon_upload.png";
				break;
			case BUTTON_THEME:
				// BUTTON_THEME shows the download icon, and onClick reports it through
				// onClickDownloadButton.
				iconName = "image/icon_download.png";
				break;
			case BUTTON_ANALYSIS:
				iconName = "image/icon_graph_lines.png";
				break;
			case BUTTON_MEASUREMENT:
				iconName = "image/icon_measures.png";
				break;
			case BUTTON_STATISTICS:
				iconName = "image/icon_network.png";
				break;
			case BUTTON_LOCATION:
				iconName = "image/icon_location_arrow.png";
				break;
			default:
				break;
			}
			
			if (null != iconName) {
				// The icon is read from the class loader's resources by path, not from Android
				// resources.
				InputStream iconStream = this.getClass().getClassLoader().getResourceAsStream( iconName );
				Bitmap iconBitmap;
				try {
					iconBitmap = BitmapFactory.decodeStream(iconStream);
				} finally {
					if (iconStream != null) {
						try {
							iconStream.close();
						} catch (IOException e) {
						}
					}
				}
				setImageBitmap(iconBitmap);
				super.setOnClickListener(this);
			}
		}
		
		/**
		 * <p>Creates new toolbar item with a context.
		 * @see ImageButton
		 * @param context of the toolbar.
		 */
		public ToolbarItem(Context context) {
			super(context);
			// The pressed-state background is set here, before any identifier is assigned.
			setBackgroundDrawable(setImageButtonState());
		}

		@Override
		public void onClick(View v) {
			// Nothing happens without a listener, and identifiers with no case below are ignored.
			if (listener != null)
				switch (identifer) {
				case BUTTON_SEARCH:
					listener.onClickSearchButton(this);
					break;
				case BUTTON_UPLOAD:
					listener.onClickUploadButton(this);
					break;
				case BUTTON_THEME:
					listener.onClickDownloadButton(this);
					break;
				case BUTTON_SELECT:
					listener.onClickSelectButton(this);
					break;
				case BUTTON_ANALYSIS:
					listener.onClickAnalysisButton(this);
					break;
				case BUTTON_MEASUREMENT:
					listener.onClickMeasurementButton(this);
					break;
				case BUTTON_STATISTICS:
					listener.onClickStatisticsButton(this);
					break;
				case BUTTON_CIRCL:
					listener.onClickCircleButton(this);
					break;
				case BUTTON_SETTING:
					listener.onClickSettingButton(this);
					break;
				case BUTTON_LOCATION:
					listener.onClickLocationButton(this);
					break;
				}
		}
	};
	
	/**
	 * <p>When using the xml which contains toolbar layout, the parent constructor calls.
	 * @see LinearLayout
	 * @param context
	 * @param attrs attributes from the xml
	 */
	public GAToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		createToolbar();
	}

	/**
	 * <p>With context, creates a toolbar.</p>
	 * @see LinearLayout
	 * @param context
	 */
	public GAToolbar(Context context) {
		super(context);
		createToolbar();
	}

	/**
	 * <p>Sets a listener object to listen button click events.</p>
	 * @param listener
	 */
	public void setListener(GAToolbarListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns a new array of the layout's children in display order. The cast relies on
	 * addBarButton adding only exact ToolbarItem instances.
	 */
	public ToolbarItem[] getItems() {
		int count = layout.getChildCount();
		ToolbarItem[] result = new ToolbarItem[count];
		
		for (int i=0; i<count; i++)
			result[i] = (ToolbarItem) layout.getChildAt(i);
		
		return result;
	}
	
	/**
	 * <p>Set a layout for currrent toolbar .
	 */
	private void createToolbar() {
		// Structure: this bar holds a HorizontalScrollView, which holds a horizontal LinearLayout
		// of items, so items wider than the screen scroll. The same fillParams object is shared by
		// all three views.
		setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		fillParams.gravity = Gravity.CENTER_VERTICAL;
		setLayoutParams(fillParams);

		HorizontalScrollView scroller = new HorizontalScrollView(getContext());
		scroller.setLayoutParams(fillParams);
		scroller.setBackgroundColor(Color.BLACK);
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.BLACK});
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setGradientRadius((float)(Math.PI * 1.5));
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		// Alpha 64 of 255 lays about 25% black over the white-to-black gradient.
		shapeDrawable.setAlpha(64);
		shapeDrawable.getPaint().setColor(Color.BLACK);
		
		Drawable[] layerList = {gradientDrawable, shapeDrawable};
		LayerDrawable layerDrawable = new LayerDrawable(layerList);
		scroller.setBackgroundDrawable(layerDrawable);
		
		addView(scroller);
		
	    layout = new LinearLayout(getContext());
	    layout.setOrientation(LinearLayout.HORIZONTAL);
	    layout.setLayoutParams(fillParams);
		scroller.addView(layout);
		
		itemList = new ArrayList<GAToolbar.ToolbarItem>();
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Walks all ten identifiers in constant order and skips SELECT, CIRCL and SETTING. That
		// leaves seven buttons: search, upload, theme, analysis, measurement, statistics,
		// location. All of them share wrapParams.
		for (int i=0; i<10; i++) {
			if(i != BUTTON_SELECT && i != BUTTON_CIRCL && i != BUTTON_SETTING) {
				ToolbarItem item = new ToolbarItem(getContext());
				item.setIdentifier(i);
				item.setLayoutParams(wrapParams);
				// itemList receives only these default items. Buttons added later through
				// addBarButton go into the layout only.
				itemList.add(item);
				layout.addView(item);
			}
		}
	}
	
	/**
	 * Add <code>ToolbarItem</code> to <code>GAToolbar</code>.
	 * @param toolbarItem
	 * 			ToolbarItem to insert to the toolbar.
	 */
	public void addBarButton(ToolbarItem toolbarItem) {
		// The exact class match drops subclasses of ToolbarItem without notice. A null item throws
		// NullPointerException.
		if (toolbarItem.getClass().equals(ToolbarItem.class))
			layout.addView(toolbarItem);
	}
	
	/**
	 * <p>If a button on toolbar is pressed, then it return a StateListDrawable drawable.
	 * @return StateListDrawable
	 */
	private StateListDrawable setImageButtonState() {
		StateListDrawable sld = new StateListDrawable();
		// StateListDrawable uses the first matching state set, so the pressed state must come
		// before the empty catch-all.
		sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#FFFFB711")));
		sld.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		return sld;
	}
}
