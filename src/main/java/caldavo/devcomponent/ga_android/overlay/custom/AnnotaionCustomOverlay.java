/*
 * Draws annotations supplied by a GAAnnotationAdapter and turns taps on them into listener calls
 * and custom child views. draw maps each adapter item's geographic point to the screen and paints
 * the shared image centred there, shifted by the item's offset. It also re-positions the child
 * view of each highlighted item. onTouch pairs a down and an up event into a tap, finds the first
 * item whose image box or highlighted view contains it, and adds, re-tags or forgets that item's
 * view. Child views are linked to adapter positions through an Integer tag, and both draw and
 * onTouch read the adapter directly, so it must be set first.
 */
package caldavo.devcomponent.ga_android.overlay.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.utility.DPoint;

/// <summary>
/// アノテーション表示用オーバーレイです。
/// </summary>
/// <remarks>
/// this is Annotation overlay class.
/// </remarks>
public class AnnotaionCustomOverlay extends GAOverlay
{
	/// <summary>
	/// シングルタップリスナインターフェースです。
	/// </summary>
	/// <remarks>
	/// Interface for listener of single tap.
	/// </remarks>
	public interface AnnotationCustomOverlayListener
	{
		/// <summary>
		/// シングルタップリスナです。
		/// </summary>
		/// <param name="overlay">タッチされたオーバーレイ we tap this overlay.</param>
		/// <param name="annotation">タッチされたオーバーレイのアノテーションの情報 the annotation data.</param>
		void didTapAnnotation(AnnotaionCustomOverlay overlay, GAAnnotationData annotation);
	}
	
	/// <summary>
	/// タップ検出用座標
	/// </summary>
	private float lastTouchX = 0;
	/// <summary>
	/// タップ検出用座標
	/// </summary>
	private float lastTouchY = 0;
	
	/// <summary>
	/// アノテーションに表示するイメージ
	/// </summary>
	protected Bitmap annotationImage = null;
	/// <summary>
	/// シングルタップ用のリスナを指定します。
	/// </summary>
	private AnnotationCustomOverlayListener listener = null;
	
	/// <summary>
	/// アダプタ
	/// </summary>
	private GAAnnotationAdapter adapter = null;
	
	/**
	 * indexのリスト
	 */
	private ArrayList<Integer> index = new ArrayList<Integer>();

	/// <summary>
	/// コンストラクタ
	/// </summary>
	/// <param name="context">コンテキスト context class.</param>
	public AnnotaionCustomOverlay(Context context) throws GAException
	{
		super(context);
	}

	public GAAnnotationAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(GAAnnotationAdapter adapter) {
		this.adapter = adapter;
	}

	/// <summary>
	/// 描画イベントです。
	/// </summary>
	/// <remarks>
	/// 登録されたアノテーションに対して順に描画をします。
	/// </remarks>
	/// <param name="canvas">キャンバス canvas of GAView.
	/// </param>
	@Override
	public void draw(Canvas canvas)
	{
		// データ件数分描画ループする
		int count = adapter.getCount();
		// Items whose point maps to null from getPoint are skipped entirely, including their child
		// views.
		for (int i= 0; i< count; i++) {
			
			GAAnnotationData annotation = adapter.getItem(i);
			Point offset = annotation.getOffset();
			int x = 0;
			int y = 0;
			if(offset != null)
			{
				x = offset.x;
				y = offset.y;
			}
			
			// 座標をスクリーン座標系に変換する
			DPoint geoPoint = annotation.getPoint();
			Point screenPoint = getPoint(geoPoint);
			if (screenPoint == null)
			{
				continue;
			}
			
			
			
			// Example: a 32x48 image at screen point (100,200) with offset (0,-24) is drawn with
			// its top-left at (84,152), so the offset moves the image's centre.
			if(annotationImage != null)
			{
				// 描画イメージの中心が座標になるようオフセットを加算する
				canvas.drawBitmap(annotationImage, (float)(screenPoint.x - annotationImage.getWidth() / 2.0 + x), 
							  (float)(screenPoint.y - annotationImage.getHeight() / 2.0 + y), paint);
			}
			
			
			View view = null;
			// Only highlighted items move a view: the first child tagged with this position is
			// laid out with its top-left at screen point plus offset, keeping its current size;
			// untagged children are ignored.
			if(annotation.highlighted){
				int childCount = this.getChildCount();
				for (int j = 0; j < childCount; j++)
				{
					view = getChildAt(j);
					
					//タグの取得
					Object tag = view.getTag();
					
					if(tag instanceof Integer)
					{
						//すでに配置済みのviewを再配置する
						Integer hashcode = (Integer) tag;
						if(i == hashcode.intValue())
						{
							//Viewの描画
							int viewLeft = screenPoint.x + x;
							int viewTop = screenPoint.y + y;
							view.layout(viewLeft, viewTop, viewLeft + view.getWidth(), viewTop + view.getHeight());
							break;
						}
					}
				}
			}			
		}
	}
	
	/**
	 * 描画イメージをセットします。
	 */
	public void setAnnotationImage(Bitmap image)
	{
		//アノテーション描画用イメージを一度破棄する
		if(annotationImage != null && annotationImage != image)
		{
			// The previous bitmap is recycled, so a bitmap passed earlier must not be reused.
			annotationImage.recycle();
		}
		this.annotationImage = image;
	}
	

	/// <summary>
	/// シングルタップ用のリスナを指定します。
	/// </summary>
	/// <remarks>
	/// This is setting of listener for single tap events.
	/// </remarks>
	/// <param name="listener"> リスナ listener class.</param>
	public void setAnnotationCustomOverlayListener(AnnotationCustomOverlayListener listener)
	{
		this.listener = listener;
	}
	
	/// <summary>
	/// タップイベントです。
	/// </summary>
	/// <param name="view">タッチされたビュー view of GAView.
	/// When we touch display, this event work.
	/// </param>
	/// <param name="event">イベント parameters.</param>
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean ret = false;
		// Non-tap events, including ACTION_DOWN, return false.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			//タッチを検出(座標保存)
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			try{
				//タッチ終了時の座標
				float x = event.getX();
				float y = event.getY();
				//指が一定以上の距離を移動したらドラッグとする
				float distanceX = Math.abs(lastTouchX - x);
				float distanceY = Math.abs(lastTouchY - y);
				
				// Movement of up to 20 pixels on each axis counts as a tap. Example: down at
				// (100,100) and up at (112,95) moves 12 and 5, so it is a tap; an up at (125,100)
				// is a drag and returns false.
				if (distanceX <= 20 && distanceY <= 20)
				{
					// シングルタップとして処理
					//イメージの取得
					int width = 20;
					int height = 20;
					if(annotationImage != null)
					{
						width = annotationImage.getWidth();
					}
					if(annotationImage != null)
					{
						height = annotationImage.getHeight();
					}
					// 全アノテーションに対し、タッチ座標から検索する

					int count = adapter.getCount();
					for(int i= 0; i< count; i++)
					{
						// 座標をスクリーン座標系に変換する
						GAAnnotationData annotation = adapter.getItem(i);
						
						Point offset = annotation.getOffset();
						int offsetX = 0;
						int offsetY = 0;
						if(offset != null)
						{
							offsetX = offset.x;
							offsetY = offset.y;
						}

						// Uses the base map's L2D here, whereas draw uses getPoint; both skip
						// items that have no screen point.
						Point screenPoint = baseMap.L2D(annotation.getPoint()); 
						if (screenPoint == null)
						{
							// 表示範囲の外
							continue;
						}
						
						// A fresh view is requested for each item with no convertView, and its
						// current bounds decide whether the tap hit it.
						View viewCustom = adapter.getView(i, null, (ViewGroup)this.getParent());
						// Example for the hit test below: a 40x40 image at screen point (200,300)
						// with offset (0,-20) is hit for x from 180 to 220 and y from 260 to 300;
						// a tap inside the view counts only while the item is highlighted.
						boolean selectedTag = false;
						if(viewCustom != null)
						{
							if(viewCustom.getLeft() <= x && viewCustom.getRight() >= x
								&& viewCustom.getTop() <= y && viewCustom.getBottom() >= y)
							{
								selectedTag = true;
							}
						}
						
						// アノテーションが座標上にあるか確認する
						if (screenPoint.x + offsetX - width/2.0 <= x && x <= screenPoint.x + offsetX + width/2.0 && y <= screenPoint.y + offsetY + height/2.0 && screenPoint.y + offsetY - height/2.0 <= y 
							|| selectedTag == true && annotation.highlighted)
						{
							// The first matching item in adapter order wins. The listener runs
							// before the view handling, so a change to highlighted made in the
							// callback decides whether the view is added or forgotten below.
							if (listener != null)
							{
								listener.didTapAnnotation(this, annotation);
							}

							if(viewCustom != null)
							{
								//viewのタグがnullの場合は未配置に設定
								boolean canAdd = false;
								// A view without a tag is treated as new: any child already tagged
								// with this position is removed first, then the new view gets the
								// position as its tag so draw can find it.
								if(viewCustom.getTag() == null)
								{
									canAdd = true;
									int childCount = this.getChildCount();
									for (int j = 0; j < childCount; j++)
									{
										View v = getChildAt(j);
										
										//タグの取得
										Object tag = v.getTag();
										
										if(tag instanceof Integer)
										{
											//すでにviewが配置済みの場合は削除
											Integer hashcode = (Integer) tag;
											if(i == hashcode.intValue())
											{
												removeViewAt(j);
												break;
											}
										}
									}
								}
								
								//未配置なら新規配置
								if(canAdd)
								{
									//タグの設定
									viewCustom.setTag(i);
								}
								
								// For highlighted items, the view is measured at its natural size
								// and placed with its top-left at screen point plus offset before
								// it is added as a child.
								if(annotation.highlighted){
									index.add(i);
									
									//Viewの描画
									int x0 = screenPoint.x + offsetX;
									int y0 = screenPoint.y + offsetY;
									viewCustom.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
									viewCustom.layout(x0, y0, x0 + viewCustom.getMeasuredWidth(), y0 + viewCustom.getMeasuredHeight());
									
									// Viewの追加
									this.addView(viewCustom);
								}
								// 指定のインデックスがindexの中にあるかを調べて消す
								else
								{
									// Otherwise the position is dropped from index; the view
									// itself is not removed here.
									for(int j= 0; j< index.size();j++)
									{
										if(index.get(j).intValue() == i)
										{
											index.remove(j);
										}
									}
								}
							}
							// A handled tap returns true even when no listener is set.
							return true;
						}
					}
					// 該当なし 
					ret = false;
					break;
				}
			}catch(GAException e){
				// A GAException during the search is only logged, and the event returns false.
				e.printStackTrace();
			}
			break;
		}
		return ret;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//子Viewを再配置
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View view = getChildAt(i);
			// Lays each child out at its current bounds, so the positions set by draw and onTouch
			// survive layout passes.
			view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec2) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec2);
		
		//子Viewを再スケーリング
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View view = getChildAt(i);
			int width = view.getWidth();
			int height = view.getHeight();
			// Example: an 80x120 child is measured with width exactly 80 and height unspecified; a
			// 120x80 child gets height exactly 80 and width unspecified.
			int widthMode = width < height ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED;
			int heightMode = width < height ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
			view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
		}
	}
}
