/*
 * Builds a legend image for the FeatureLayer entries among the layers it is given, draws it at
 * posX/posY over the map, and lets the user drag it or tap it. draw renders the legend once into a
 * cached bitmap: for each FeatureLayer, a title, then the previews for its renderers, including a
 * ranking grid. resizeBitmap then crops the result and puts a rounded background behind it. The
 * layer and color setters recycle the cache, so the next draw rebuilds it. onTouch uses
 * isTapOnRect for hit testing, keeps a dragged legend inside the map view and reports short taps
 * to the listener. setGAMapView must be called before touches or builds, since both read the map
 * view's size.
 */
package caldavo.devcomponent.ga_android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import javax.security.auth.DestroyFailedException;

import caldavo.devcomponent.ga_android.application.FeatureLayer;
import caldavo.devcomponent.ga_android.application.LayerBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.rendering.RendererBase;
import caldavo.devcomponent.ga_android.rendering.Renderer_ClassBreaks;
import caldavo.devcomponent.ga_android.rendering.Renderer_CrossRanking;
import caldavo.devcomponent.ga_android.rendering.Renderer_Single;
import caldavo.devcomponent.ga_android.rendering.Renderer_UniqueValue;
import caldavo.devcomponent.ga_android.symbol.ClientSymbolBase;
import caldavo.devcomponent.ga_android.symbol.SymbolBase;
import caldavo.devcomponent.ga_android.symbol.SymbolClass;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.utility.GAColor;

public class LegendOverlay extends GAOverlay implements View.OnTouchListener{
	
	/**
	 * Reports a tap: a press and release on the legend that stay within 10 px of the press point
	 * on both axes.
	 */
	public interface LegendOverlayListener{
		public void onLegendTap(LegendOverlay legend);
	}
	
	/**
	 * While null, taps are not reported, but drags still work.
	 */
	private LegendOverlayListener legendListener = null;
	public void setLegendListener(LegendOverlayListener legendListener) {
		this.legendListener = legendListener;
	}
	
	private GAColor legendBackgroundColor = null;
	public GAColor getLegendBackgroundColor() {
		return legendBackgroundColor;
	}
	/**
	 * A null color goes to GAExceptionManager with code 1400701 and the old color stays. A new
	 * color drops the cached bitmap so the next draw repaints the background.
	 */
	public void setLegendBackgroundColor(GAColor legendBackgroundColor) throws GAException {
		if(legendBackgroundColor != null){
			if(bitmap != null){
				bitmap.recycle();
			}
			bitmap = null;
			this.legendBackgroundColor = legendBackgroundColor;
		}
		else{
			StackTraceElement s = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(s, new String[]{"legendBackgroundColor"}, 1400701);
		}
	}
	
	private GAColor fontColor = null;
	public GAColor getFontColor() {
		return fontColor;
	}
	/**
	 * Same rule as the background color: null is rejected, and a new color discards the cache so
	 * the labels are redrawn in it.
	 */
	public void setFontColor(GAColor fontColor) throws GAException {
		if(fontColor != null){
			if(bitmap != null){
				bitmap.recycle();
			}
			bitmap = null;
			this.fontColor = fontColor;
		}
		else{
			StackTraceElement s = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(s, new String[]{"fontColor"}, 1400701);
		}
	}
	
	/**
	 * When false, drags on the legend are still consumed by onTouch, but the legend does not move.
	 */
	private boolean move = true;
	public boolean canMove(){
		return move;
	}
	public void setMove(boolean move){
		this.move = move;
	}
	
	private float posX = 0;
	private float posY = 0;
	
	/**
	 * Last pointer position during a drag; each ACTION_MOVE shifts the legend by the delta from
	 * it.
	 */
	private float touchX = 0;
	private float touchY = 0;
	
	/**
	 * Hit box and drag clamp size. It starts at 150x200. A build sets it to half the map view's
	 * width and 80% of its height, then resizeBitmap shrinks it to the final bitmap, so after a
	 * build it matches the drawn legend.
	 */
	private float maxWidth = 150;
	private float maxHeigth = 200;
	
	/**
	 * Cached legend; null means the next draw with feature layers rebuilds it.
	 */
	private Bitmap bitmap = null;
	
	private  LayerBase[] layers = null;
	/**
	 * With null, or with no layer whose exact class is FeatureLayer, nothing is built and
	 * isTapOnRect never hits.
	 */
	public void setLayers(LayerBase[] layers){		
		if(bitmap != null){
			bitmap.recycle();
		}
		bitmap = null;
		this.layers = layers;
	}
	
	public LegendOverlay(Context context) throws GAException {
		super(context);
		
		legendBackgroundColor = new GAColor("50000000");
		fontColor = new GAColor("FFFFFFFF");
		
	}

	/**
	 * Not clamped here; only dragging keeps the legend inside the view.
	 */
	public void setPosX(int posX) {
		this.posX = posX;
	}

	public void setPosY(int posY) {
		this.posY = posY;
	}

	private float startTouchX = 0;
	private float startTouchY = 0;
	
	/**
	 * Set at each ACTION_DOWN and cleared at ACTION_UP; decides whether later MOVE and UP events
	 * belong to the legend.
	 */
	private Boolean tapOnRect;
	private GAMapView mapView = null;
	/**
	 * Needed by onTouch and draw, which read this view's width, height and legendTap flag.
	 */
	public void setGAMapView(GAMapView gaMapView) {
		mapView = gaMapView;
	}
	/**
	 * Returning true on a legend hit claims the whole gesture; returning false leaves the events
	 * to the map.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
			
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			tapOnRect = isTapOnRect(event.getX(), event.getY());
			
			//  タッチしたのが レジェンド
			if(tapOnRect){
				// Stays set for the whole legend gesture and is cleared at ACTION_UP.
				mapView.legendTap = true;
				// The start point is kept for tap detection, while touchX/touchY follow the
				// pointer.
				startTouchX = touchX = event.getX();
				startTouchY = touchY = event.getY();
				
				return true;
			}
			return false;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE){
			if(tapOnRect){
				if(this.move)
				{
					// Example: with posX 20 and touchX 100, a move to x 130 gives posX 50, then
					// the clamps apply.
					posX += event.getX()-touchX;
					posY += event.getY()-touchY;
					// keep the legend inside the map view
					if(posX < 0){
						posX = 0;
					}
					// If the legend is wider than the view, this clamp runs after the zero clamp,
					// so posX can end negative.
					if(mapView.getWidth() < posX + maxWidth){
						posX = mapView.getWidth() - maxWidth;
					}
					if(posY < 0){
						posY = 0;
					}
					if(mapView.getHeight() < posY + maxHeigth){
						posY = mapView.getHeight() - maxHeigth;
					}
					Log.v("legend", "posX = " + Integer.toString((int)(posX)));
					Log.v("legend", "posY = " + Integer.toString((int)(posY)));
					Log.v("legend", "width = " + Integer.toString(getWidth()));
					Log.v("legend", "height = " + Integer.toString(getHeight()));
					
					touchX = event.getX();
					touchY = event.getY();
					invalidate();
				}
				return true;
			}
			else{
				return false;
			}
		}
		
		else if(event.getAction() == MotionEvent.ACTION_UP){
			if(tapOnRect){
				if(legendListener != null){
					// Example: down at (100,100) and up at (105,108) gives diffs 5 and 8, so the
					// tap is reported; up at (100,112) counts as a drag.
					float diffX = Math.abs(event.getX() - startTouchX);
					float diffY = Math.abs(event.getY() - startTouchY);
					if(diffX < 10 && diffY < 10){
						legendListener.onLegendTap(this);
					}
				}
				mapView.legendTap = false;
				tapOnRect = false;
				return true;
			}
			else{
				return false;
			}
		}		
		
		// Other actions, such as ACTION_CANCEL, return false and leave tapOnRect and legendTap as
		// they were.
		return false;
	} 
	
	/**
	 * A layer counts only if its exact class is FeatureLayer, since subclasses fail
	 * getClass().equals. The box is closed at both edges.
	 */
	private boolean isTapOnRect(float x, float y){
		boolean ret = false;
		boolean isFeatureLayer = false;

		if(layers != null){
			
			for (LayerBase layerBase : layers) {
				if(layerBase.getClass().equals(FeatureLayer.class)){
					isFeatureLayer = true;
					break;
				}
			}
		}
		
		if(isFeatureLayer){
			if(posX <= x && x <= posX + maxWidth){
				if(posY <= y && y <= posY + maxHeigth){
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Pixel sizes; the font sizes go straight to setTextSize with no density scaling.
	 */
	private static int FONT_SIZE_TITLE = 14;
	private static int FONT_SIZE_VALUE = 11;
	private static int BASE_SYMBOL_WIDTH = 30;
	private static int BASE_SYMBOL_HEIGHT = 15;
	private static int CLOSS_SYMBOL_WIDTH = 15;
	private static int CLOSS_SYMBOL_HEIGHT = 15;
	
	/**
	 * Shared by draw and resizeBitmap; color, text size and alignment are set again before each
	 * use.
	 */
	private Paint mPaint = new Paint();
	/**
	 * Builds the cache only when it is empty, then blits it. After that, changes inside layers or
	 * renderers stay hidden until a setter clears the cache.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// baseMap comes from GAOverlay; nothing is drawn until it is set.
		if(baseMap != null)
		{
			boolean isFeatureLayer = false;
			if((layers != null) && (layers.length > 0)){
				
				for (LayerBase layerBase : layers) {
					if(layerBase.getClass().equals(FeatureLayer.class)){
						isFeatureLayer = true;
						break;
					}
				}
			}
			else{
				// With no layers, even a cached bitmap is not drawn.
				return;
			}
			if((bitmap == null) && isFeatureLayer){
				// Scratch size; anything beyond it is clipped. Example: an 800x1200 view gives
				// 400x960.
				maxHeigth = (int) (mapView.getHeight()*0.8);
				maxWidth = (int) (mapView.getWidth()*0.5);

				bitmap = Bitmap.createBitmap((int)maxWidth, (int)maxHeigth, Bitmap.Config.ARGB_8888);
				Canvas ca = new Canvas(bitmap);

				mPaint.setAntiAlias(true);
				mPaint.setColor(fontColor.getAndroidColor());
				
				// dx/dy are the left margin and the running vertical cursor.
				float maxRight = 0;
				float dx = 10;
				float dy = 10;
				
				for (LayerBase layerBase : layers) {
					
			     if(layerBase.getClass().equals(FeatureLayer.class)){
			    	 FeatureLayer fLayer = (FeatureLayer)layerBase;	    	 
			    	 mPaint.setTextSize(FONT_SIZE_TITLE);
			    	 String layerName = fLayer.name;  
			    	 // The baseline at dy + |ascent| puts the top of the text at dy.
			    	 ca.drawText(layerName, dx, dy + Math.abs(mPaint.ascent()), mPaint);
			    	 dy +=  Math.abs(mPaint.ascent()) + mPaint.descent() + 5;
			    	 // maxRight holds the rightmost pixel drawn so far and gives the cropped
			    	 // width.
			    	 maxRight = setMaxWidth(maxRight, dx + mPaint.measureText(layerName));
			    	
			    	 for (RendererBase rendererBase : fLayer.getRenderers()) {
			    		 Renderer_Single renSin;
			    		 Renderer_UniqueValue renUV;
			    		 Renderer_ClassBreaks renCB;
			    		 Bitmap  bmp = null;

			    		 // Renderers are matched by exact class in separate ifs; a renderer of any
			    		 // other class draws nothing and leaves dy unchanged.
			    		 if(rendererBase.getClass().equals(Renderer_Single.class)){
			    			 renSin = (Renderer_Single) rendererBase;
			    			 // One 30x15 swatch with no label, then a row step of 15 plus a 5 px
			    			 // gap.
			    			 bmp = renSin.symbols.getPreviewImage(BASE_SYMBOL_WIDTH, BASE_SYMBOL_HEIGHT);
			    			 ca.drawBitmap(bmp, dx, dy, null);

				    		 dy = dy + BASE_SYMBOL_HEIGHT + 5;

			    			 maxRight = setMaxWidth(maxRight, dx + bmp.getWidth());

			    			 bmp.recycle();
			    			 bmp = null;
			    		 }
			    		 if(rendererBase.getClass().equals(Renderer_UniqueValue.class)){
			    			 renUV = (Renderer_UniqueValue) rendererBase;
			    			 
			    			 // One row per class: the swatch, then value1 10 px to its right.
			    			 for (SymbolClass symbolClass : renUV.getClasses()) {

					    		 bmp = symbolClass.symbols.getPreviewImage(BASE_SYMBOL_WIDTH, BASE_SYMBOL_HEIGHT);
					    		 
				    			 ca.drawBitmap(bmp, dx, dy, null);

				    			 mPaint.setTextSize(FONT_SIZE_VALUE);

				    			 String value1 = symbolClass.value1;

				    			 // Centers the text on the swatch. With ascent -10 and descent 3,
				    			 // the baseline is dy + (15 + 10 - 3) / 2 = dy + 11.
				    			 float y = dy + (((BASE_SYMBOL_HEIGHT - mPaint.ascent())-mPaint.descent())/2);
				    			 ca.drawText(value1, dx + BASE_SYMBOL_WIDTH + 10, y , mPaint);
				    			 
				    			 dy = dy + BASE_SYMBOL_HEIGHT + 5;
				    			 
				    			 maxRight = setMaxWidth(maxRight, dx + BASE_SYMBOL_WIDTH + 10 + mPaint.measureText(value1));
				    			 
				    			 bmp.recycle();
				    			 bmp = null;
							}
			    			 
			    		 }
			    		 
			    		 if(rendererBase.getClass().equals(Renderer_ClassBreaks.class)){
			    			 renCB = (Renderer_ClassBreaks) rendererBase;
			    			 for (SymbolClass symbolClass : renCB.getClasses()) {

					    		 bmp = symbolClass.symbols.getPreviewImage(BASE_SYMBOL_WIDTH, BASE_SYMBOL_HEIGHT);
					    		 
				    			 ca.drawBitmap(bmp, dx, dy, null);

				    			 mPaint.setTextSize(FONT_SIZE_VALUE);

				    			 // A null or empty value2 leaves the label as "value1 ～ ".
				    			 String value1 = symbolClass.value1 + " ～ ";
				    			 String value2 = ((symbolClass.value2 == null) || (symbolClass.value2.length() == 0) ? "" : symbolClass.value2);
				    			 
				    			 value1 += value2;

				    			 float y = dy + (((BASE_SYMBOL_HEIGHT - mPaint.ascent())-mPaint.descent())/2);
				    			 
				    			 ca.drawText(value1, dx + BASE_SYMBOL_WIDTH + 10, y , mPaint);
				    			 
				    			 dy = dy + BASE_SYMBOL_HEIGHT + 5;			    			 
				    			 
				    			 maxRight = setMaxWidth(maxRight, dx + BASE_SYMBOL_WIDTH + 10 + mPaint.measureText(value1));

				    			 bmp.recycle();
				    			 bmp = null;
			    			 }
			    		 }

			    		 // Lays out a grid: one row per vertical bin (highest first), one column
			    		 // per horizontal bin, value labels at the left and bottom, and a rotated
			    		 // vertical title in the 15 px column at dx.
			    		 if(rendererBase.getClass().equals(Renderer_CrossRanking.class)){
			    			 Renderer_CrossRanking renCSR = (Renderer_CrossRanking) rendererBase;
			    			 
			    			 // n values are n-1 bin edges. If any aliases exist, they replace the
			    			 // range text bin by bin.
			    			 ArrayList<String> vlist = renCSR.verticalRanking.getValues();
			    			 ArrayList<String> hlist = renCSR.horizontalRanking.getValues();
			    			 
			    			 ArrayList<String> valist = renCSR.verticalRanking.getAlias();
			    			 ArrayList<String> halist = renCSR.horizontalRanking.getAlias();
			    			 
			    			 mPaint.setTextSize(FONT_SIZE_VALUE);
			    			 
			    			 // 縦軸 スケール の描画 数値
			    			 String tScaleNum = null;
	    					 // The grid area starts to the right of the 15 px column kept for the
	    					 // vertical title.
	    					 float cx = dx + CLOSS_SYMBOL_WIDTH + 5;

			    			 float dy1 = dy;
			    			 float max = 0;
			    			 
			    			 // With values [0,10,20], j=2 draws "10 ～ 20" on the first row, then
			    			 // "0 ～ 10". With aliases, bin j uses alias j-1, and bins past the
			    			 // alias list get an empty label.
			    			 for(int j = vlist.size() - 1; j > 0; j--)
			    			 {
			    				 tScaleNum = vlist.get(j-1) + " ～ " + vlist.get(j);
			    				 
			    				 if(0 != valist.size()){
			    					 if(j <= valist.size()){
			    						 tScaleNum = valist.get(j-1);
			    					 }
			    					 else{
			    						 tScaleNum = "";
			    					 }
			    				 }
			    				 
			    				 // max grows as rows are drawn; each label is right-aligned
			    				 // against the current max, and the final max sets where the grid
			    				 // starts.
			    				 if(max < mPaint.measureText(tScaleNum)){
			    					 max = mPaint.measureText(tScaleNum);
			    				 }
			    				 
			    				 
			    				 ca.drawText(tScaleNum,
			    						 max - mPaint.measureText(tScaleNum) + cx,
			    						 dy1 + (CLOSS_SYMBOL_HEIGHT/2) + mPaint.descent(),
			    						 mPaint);
			    				 
			    				 dy1 += CLOSS_SYMBOL_HEIGHT;
							}

			    			 // The cells start 5 px after the label column.
			    			 cx += (max + 5);
			    			 // 縦軸 ランキングシンボルの倍率の もとのシンボルから　凡例の描画
		    				 dy1 = dy;
			    			 
		    				 for(int j = vlist.size() - 1; j > 0; j--)
		    				 {
		    					 for(int i = 1; i < hlist.size(); i++)
		    					 {
		    						 bmp = null;
		    						 
		    						 for(SymbolClass sCls : renCSR.getClasses()){
		    							 // Cell (j, i) takes the class whose identifier is
		    							 // (j-1)*columns+i, where columns is hlist.size()-1. With
		    							 // 3 horizontal values, j=2, i=1 gives 3. Cells with no
		    							 // matching class stay blank.
		    							 if(sCls.identifier == (j - 1) * (hlist.size() - 1) + i){
		    								 ArrayList<SymbolBase> sbList = sCls.symbols.getSymbolList(); 
		    								 ArrayList<Integer> backupList = new ArrayList<Integer>(); 

		    								 // draw the preview with style 1, then restore the original styles
		    								 for(SymbolBase sBase : sbList){
		    									 // Only symbols whose direct superclass is
		    									 // ClientSymbolBase are changed; their old styles are
		    									 // saved in list order.
		    									 Class<?> superClass = sBase.getClass().getSuperclass();
		    									 if(superClass.equals(ClientSymbolBase.class)){
		    										 ClientSymbolBase sBase2 = (ClientSymbolBase) sBase; 
		    										 backupList.add(sBase2.symbolStyle.style);
		    										 sBase2.symbolStyle.style = 1;
		    									 }

		    								 }
		    								 
		    								 bmp = sCls.symbols.getPreviewImage(CLOSS_SYMBOL_WIDTH, CLOSS_SYMBOL_HEIGHT);
		    								 
		    								 int c = 0;
		    								 
		    								 // The restore pass walks the same list in the same
		    								 // order, and c indexes the saved styles.
		    								 for(SymbolBase sBase : sbList){
		    									 Class<?> superClass = sBase.getClass().getSuperclass();
		    									 if(superClass.equals(ClientSymbolBase.class)){
		    										 ClientSymbolBase sBase2 = (ClientSymbolBase) sBase; 
		    								    	backupList.add(sBase2.symbolStyle.style);
				    								sBase2.symbolStyle.style = backupList.get(c);
				    								c++;
		    									 }
		    								 }
		    								 break;
		    							 }
		    						 }

		    						 if(bmp != null){
		    							 ca.drawBitmap(bmp, cx, dy1, null);
		    							 bmp.recycle();
		    						 }
		    						 bmp = null;
		    						 cx += CLOSS_SYMBOL_WIDTH;
		    					 }
		    					 // Rewinds cx to the first column for the next row.
		    					 cx -= CLOSS_SYMBOL_WIDTH * (hlist.size() - 1);
		    					 dy1+= CLOSS_SYMBOL_HEIGHT;
		    				 }
	    					 
	    					 // 横軸 スケール の描画 数値
		    				 String hScaleNum = null;
		    				 
		    				 Bitmap vBitmap = null;
		    				 max = 0;
		    				 int rotate = 90;
		    				 float hx = cx;
		    				 
		    				 // One label per column: "v[i] ～ v[i+1]", or alias i when aliases
		    				 // exist.
		    				 for(int i = 0; i < hlist.size() - 1; i++)
		    				 {
		    					 hScaleNum = hlist.get(i) + " ～ " + hlist.get(i+1);
		    					 
		    					 if(0 != halist.size()){
		    						 if(i < halist.size()){
		    							 hScaleNum = halist.get(i);
		    						 }
		    						 else{
		    							 hScaleNum = "";
		    						 }
		    					 }
		    					 
		    					 if(max < mPaint.measureText(hScaleNum)){
		    						 max = mPaint.measureText(hScaleNum);
		    					 }
		    					 
		    					 // Each label goes into a 15 px strip as tall as the longest label
		    					 // so far, rotated 90 degrees, and is placed 5 px below the grid.
		    					 int width = CLOSS_SYMBOL_WIDTH;
		    					 int height = (int) max;
		    					 vBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    					 
		    					 Canvas valueC = new Canvas(vBitmap);
		    					 
		    					 // A y of -x after the rotation puts the baseline at 7 + ascent/2
		    					 // across the strip, so the glyphs are centered in it.
		    					 float x = width/2 + mPaint.ascent()/2;						 
		    					 valueC.rotate(rotate);
		    					 
		    					 valueC.drawText(hScaleNum, 0, -x, mPaint);
		    					 
		    					 ca.drawBitmap(vBitmap, hx, (dy1 + 5), null);
		    					 
		    					 hx += CLOSS_SYMBOL_WIDTH;
		    					 
		    					 vBitmap.recycle();
		    					 vBitmap = null;
							}
		    				 
		    				 // Moves the cursor below the tallest horizontal label.
		    				 dy1 += (max + 5);
		    				 
		    				 maxRight = setMaxWidth(maxRight, hx);
		    				 
	    					 // 横軸 スケール 名称 の描画
		    				 mPaint.setTextAlign(Paint.Align.LEFT);
	    					 String tStlNum = renCSR.horizontalRanking.title;
	    					 
	    					 if(tStlNum != null){
		    					 
		    					 // Centers the title under the columns if it fits. Example: 3
		    					 // values give 45 px; a 30 px title lands at cx + 22 - 15 = cx +
		    					 // 7.
		    					 if(mPaint.measureText(tStlNum) < (CLOSS_SYMBOL_WIDTH * hlist.size())){
		    						 cx = cx + (CLOSS_SYMBOL_WIDTH * hlist.size()/2) - mPaint.measureText(tStlNum)/2 ;
		    					 }
		    					 else{
		    						 mPaint.setTextAlign(Paint.Align.LEFT);
		    					 }
	    					 
		    					 ca.drawText(tStlNum,
				    					 cx,
				    					 dy1 + Math.abs(mPaint.ascent()) + mPaint.descent(),
				    					 mPaint);
	    					 
	    					 dy1 += Math.abs(mPaint.ascent()) + 5 + mPaint.descent();
	    					 
	    					 maxRight = setMaxWidth(maxRight, cx + mPaint.measureText(tStlNum));
	    					
	    					 }
	    					 
	    					 // 縦軸 スケール 名称 の描画
	    					 mPaint.setTextAlign(Paint.Align.CENTER);
	    					 // The vertical title is rotated into the 15 px column at dx. Its
	    					 // strip is at least as tall as the grid block, with the text centered
	    					 // along it.
	    					 tStlNum = renCSR.verticalRanking.title;
	    					 
	    					 if(tStlNum != null){

	    						 float height = mPaint.measureText(tStlNum);
		    					 
		    					 if(height < dy1 - dy){
		    						 height = dy1 - dy;
		    					 }
		    					 
		    					 vBitmap = Bitmap.createBitmap(CLOSS_SYMBOL_WIDTH, (int) height, Bitmap.Config.ARGB_8888);
		    					 
		    					 Canvas valueC = new Canvas(vBitmap);
		    					 
		    					 valueC.rotate(rotate);
		    					 
		    					 valueC.drawText(tStlNum, height/2 - mPaint.measureText(tStlNum)/2, -(mPaint.descent()), mPaint);
		    					 
		    					 ca.drawBitmap(vBitmap, dx, dy, null);
		    					 
		    					 // If the title is longer than the block, the cursor moves below
		    					 // the title.
		    					 if(dy1 < dy + height + 5){
		    						 dy1 = dy + height + 5;
		    					 }
		    					 
		    					 vBitmap.recycle();
		    					 vBitmap = null;

	    					 }
	    					 // The next renderer or layer starts below this block.
	    					 dy = dy1;
	    					 mPaint.setTextAlign(Paint.Align.LEFT);
			    			 
	    				 }
					}
				}
				}
				// The scratch image is cropped to the content plus a 10 px margin; e.g. maxRight 180
				// and dy 240 give 190x250, still capped by maxWidth and maxHeigth.
				Bitmap bmp1 = resizeBitmap(bitmap, (int) maxRight + 10, (int) dy + 10);
				if(bitmap != null){
					bitmap.recycle();
					bitmap = null;
				}
				bitmap = bmp1;
			}
			if(bitmap != null){
				canvas.drawBitmap(bitmap, posX, posY, null);
			}
		}
	}
	
	/**
	 * Clamps the size to maxWidth/maxHeigth, fills a rounded background (radius 10) and copies src
	 * at the origin, clipped. It stores the final size for hit tests and drag clamps; the caller
	 * recycles src.
	 */
	private Bitmap resizeBitmap(Bitmap src, int width, int height)
	{
		if(maxHeigth < height){
			height = (int) maxHeigth;
		}
		
		if(maxWidth < width){
			width = (int) maxWidth;
		}
		
		Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas ca = new Canvas(ret);
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(this.legendBackgroundColor.getAndroidColor());

		// 背景部分（ 塗りつぶし）
		RectF bkRect = new RectF(0, 0, width, height);
		ca.drawRoundRect(bkRect, 10, 10, mPaint);
		ca.drawBitmap(src, 0, 0 ,null);
		
		this.maxWidth = width;
		this.maxHeigth = height;
		
		return ret;
	}
	
	/**
	 * Releases the cached legend after the parent's cleanup.
	 */
	@Override
	public void destroy() throws DestroyFailedException {
		super.destroy();

		if(bitmap != null){
			bitmap.recycle();
		}
		bitmap = null;
	}
	
	/**
	 * Returns the larger of the two values and changes no state.
	 */
	private float setMaxWidth(float source, float target){
		if(source < target){
			source = target;
		}
		return source;
	}
}
