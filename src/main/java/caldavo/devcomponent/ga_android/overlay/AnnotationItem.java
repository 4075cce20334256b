/*
 * Holds one annotation balloon for a map overlay: a title, a detail URL, a map point, colours,
 * images and layout flags, built either from a title/point/URL triple or from an XML node. When
 * the item is highlighted and has a context, setHighlighted builds an AnnotationLayout from these
 * fields and paints a rounded, tailed balloon bitmap behind it. Every appearance setter calls
 * setHighlighted with the current state, so a shown balloon is rebuilt and its old bitmap recycled
 * after each change. Bitmaps are transient, so custom writeObject/readObject carry them as PNG
 * byte arrays. Button clicks from the layout are passed on to the item listener.
 */
package caldavo.devcomponent.ga_android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EnumSet;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.AnnotationItemLayout;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.AnnotationItemType;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 吹き出しのオーバーレイ項目を管理します。
 * 
 */
public class AnnotationItem implements Serializable, Destroyable, AnnotationLayout.AnnotationLayoutListener {
	private static final long serialVersionUID = 8043931961561458394L;
	/**
	 * Class-loader resource decoded by setType as the button image when BUTTON is requested and no
	 * button image has been set.
	 */
	private static final String DEFAULT_PATH = "image/annotation_default.png" ;

	/**
	 * 吹き出しのバーチェックル方向の最大値です。
	 */
	public static final int VERTEX_SIZE = 20 ;

	/** ID */
	private int id = 0 ;
	/** タイトル */
	private String title = null ;
	/** 詳細表示用URL */
	private String url = null ;
	/** 吹き出しの地図上の座標 */
	private DPoint point = null ;
	/** 表示状態 */
	private boolean highlighted = false ;
	/** 背景色 */
	private GAColor color = null ;
	/** 表示要素のフラグ */
	private EnumSet<AnnotationItemType> type = EnumSet.of(AnnotationItemType.MESSAGE) ;
	/** 表示するイメージ */
	private transient Bitmap image = null ;
	/**
	 * Filled only by writeObject, from image as PNG bytes; readObject decodes the stream copy
	 * straight into image and leaves this field unset.
	 */
	private byte[] imageArray = null ;
	/** 表示するボタンイメージ */
	private transient Bitmap buttonImage = null ;
	private byte[] buttonImageArray = null ;
	/** レイアウトの方向 */
	private AnnotationItemLayout layout = AnnotationItemLayout.HORIZONTAL ;
	/** タイトルの表示サイズ */
	private float titleSize = 20.0f ;
	/** 透過レベル */
	private int alpha = 128 ;
	/** アクティビティ */
	Context context = null ;


	/** 表示レイアウト */
	private AnnotationLayout annotationLayout = null ;
	/** リスナ */
	AnnotationItemListener listener = null ;

	/**
	 * Composite balloon drawn by setHighlighted. It is null while not highlighted, while a custom
	 * view is set, before any context is given, or when building fails early.
	 */
	transient Bitmap ballonImage = null ;
	/** 吹き出し合成画像表示可否フラグ */
	public boolean canShowCallout = true ;
	/** オプション文字列 */
	public String[] option = null ;
	/** オーバーレイするView */
	public transient View view = null ;
	/** 選択時の色 */
	private GAColor selectorColor ;

	/**
	 * デフォルトコンストラクタ
	 */
	private AnnotationItem() {
		// GAColor construction can throw GAException; it is only printed, so color or
		// selectorColor may be left null.
		try {
			color = new GAColor(0,0,0) ;
			selectorColor = new GAColor(0,255,183,17) ;
			layout = AnnotationItemLayout.HORIZONTAL ;
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

	/**
	 * AnnotationItemを直接Overlayに登録して使用する場合のコンストラクタです。
	 * @param point
	 */
	public AnnotationItem(String title, DPoint point, String url) {
		this() ;
		// Only a newline after the first character shortens the title: "A\nB" becomes "A", while
		// "\nB" (n = 0) and "AB" (n = -1) are kept whole. A null title throws NullPointerException
		// here.
		int n = title.indexOf("\n") ;
		if (0 < n) {
			// 最初の行のみ
			this.title = title.substring(0, n) ;
		}
		else {
			// 改行なし、または先頭が改行
			this.title = title ;
		}
		this.url = url ;
		this.point = point ;
	}

	public AnnotationItem(XmlNode node) {
		this() ;
		// The point starts at (0,0), so a missing LATITUDE or LONGITUDE stays zero. Tags are
		// matched case-insensitively, unknown tags are ignored, a repeated tag overwrites the
		// earlier value, and non-numeric text throws NumberFormatException.
		point = new DPoint(0.0,0.0) ;
		for(XmlNode elementNode : node.getChildNodes()) {
			String name = elementNode.getTagName().toUpperCase() ;
			if (name.equals("ID")) {
				id = Integer.parseInt(elementNode.innerText) ;
			}
			else if (name.equals("TITLE")) {
				title = elementNode.innerText ;
			}
			else if (name.equals("URL")) {
				url = elementNode.innerText ;
			}
			else if (name.equals("LATITUDE")) {
				// Latitude is stored as y and longitude as x.
				point.y = Double.parseDouble(elementNode.innerText) ;
			}
			else if (name.equals("LONGITUDE")) {
				point.x = Double.parseDouble(elementNode.innerText) ;
			}
		}
	}

    /**
     * アノテーションアイテムのリスナー。
     * @see AnnotationLayout
     */
    public interface AnnotationItemListener {

	    public void annotationButtonOnClick(AnnotationItem item) ;

    }

    /**
     * アノテーションアイテムのリスナーを設定。
     */
	public void setAnnotationItemListener(AnnotationItemListener l) {
		listener = l ;
	}

	/**
	 * アノテーションアイテムのID取得。
	 * @return
	 */
	public int getId() {
		return id ;
	}

	/**
	 * アノテーションアイテムのタイトル取得。
	 * @return
	 */
	public String getTitle() {
		return title ;
	}

	/**
	 * アノテーションアイテムのURL取得。
	 * @return
	 */
	public String getUrl() {
		return url ;
	}

	/**
	 * アノテーションアイテムのポイント取得。
	 * @return
	 */
	public DPoint getPoint() {
		return point ;
	}

	/**
	 * アノテーションアイテムの表示状態を取得。
	 * @return
	 */
	public boolean getHighlighted() {
		return highlighted ;
	}

	/**
	 * アノテーションアイテムの表示状態を設定。
	 * @param highlighted
	 */
	public void setHighlighted(boolean highlighted) {
		// The balloon is rebuilt when the state changes or while it stays on. Turning it off
		// recycles and drops the old bitmap.
		if ((this.highlighted != highlighted) || highlighted) {
			this.highlighted = highlighted ;
			if (this.ballonImage != null) {
				this.ballonImage.recycle() ;
			}
			this.ballonImage = null ;
			// Nothing is built while a custom view is set, without a context, or unless the type
			// contains MESSAGE, BUTTON or IMAGE. In those cases ballonImage stays null after the
			// reset above.
			if ((null == this.view) && highlighted) {
				if (context != null) {
					if ((type.contains(AnnotationItemType.MESSAGE)) ||
							(type.contains(AnnotationItemType.BUTTON)) ||
							(type.contains(AnnotationItemType.IMAGE))) {
						try {
							// A balloon rebuilt while shown is taken off the overlay, which adds
							// the new one at its next draw.
							if ((annotationLayout != null) && (annotationLayout.getParent() instanceof ViewGroup)) {
								((ViewGroup) annotationLayout.getParent()).removeView(annotationLayout) ;
							}
							// The layout is configured from the current fields, and create() must
							// run before its width and height are read.
							annotationLayout = new AnnotationLayout(context) ;
							annotationLayout.setImage(image) ;
							annotationLayout.setButtonImage(buttonImage) ;
							annotationLayout.setTitleSize(titleSize) ;
							annotationLayout.setTitle(title) ;
							annotationLayout.setType(type) ;
							annotationLayout.setLayout(layout) ;
							annotationLayout.setSelectorColor(selectorColor) ;
							annotationLayout.setAnnotationLayoutListener(this) ;
							annotationLayout.create() ;

							// The tail triangle runs from the body's lower left down to the canvas
							// corner. Example: a 100x40 layout gives a 120x60 bitmap, with the
							// tail through (20,30), (0,60) and (30,40), and the body from (20,0)
							// to (120,40) with corner radius 5.
							int layoutWidth = annotationLayout.getLayoutWidth() ;
							int layoutHeight = annotationLayout.getLayoutHeight() ;
							Path path = new Path() ;
							path.moveTo(VERTEX_SIZE, layoutHeight-10) ;
							path.lineTo(0, layoutHeight+VERTEX_SIZE) ;
							path.lineTo(10+VERTEX_SIZE, layoutHeight) ;
							ballonImage = Bitmap.createBitmap(layoutWidth+VERTEX_SIZE, layoutHeight+VERTEX_SIZE, Bitmap.Config.ARGB_8888) ;
							Canvas canvas = new Canvas(ballonImage) ;
							// Clipping to the tail and then taking the union with the rounded
							// rectangle limits the full-canvas fill below to the balloon shape.
							canvas.clipPath(path) ;

							RectF oval = new RectF(VERTEX_SIZE, 0, layoutWidth+VERTEX_SIZE, layoutHeight) ;
							Path ellipse = new Path() ;
							ellipse.addRoundRect(oval, 5, 5, Path.Direction.CW) ;
							canvas.clipPath(ellipse, Region.Op.UNION);

							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
							// 透過レベルを反転して百分率に変換
							int ialpha = 255 - alpha ;
							int iratio = (ialpha * 100) / 255 ;
							GAColor backgroundColor = new GAColor(iratio, color.getRed(), color.getGreen(), color.getBlue()) ;
							paint.setColor(backgroundColor.getAndroidColor()) ;
							paint.setStyle(Paint.Style.FILL) ;
							Rect clipRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight()) ;
							canvas.drawRect(clipRect, paint) ;

							// The tail is outlined first. Its interior is then removed from the
							// clip, so the body outline is not drawn where the tail joins it.
							paint.setColor(Color.DKGRAY) ;
							paint.setStrokeWidth(5) ;
							paint.setStyle(Paint.Style.STROKE) ;
							canvas.drawPath(path, paint) ;
							canvas.clipPath(path, Region.Op.DIFFERENCE) ;
							canvas.drawPath(ellipse, paint) ;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 表示メッセージ要素のフラグを設定。
	 * @param type
	 */
	public void setType(EnumSet<AnnotationItemType> type) {
		// The balloon is rebuilt before the default button image is loaded. The stream is closed
		// only when the resource was found.
		this.type = type ;
		setHighlighted(highlighted) ;
		if ((this.type.contains(AnnotationItemType.BUTTON)) &&
			(buttonImage == null)) {
			ClassLoader loader = this.getClass().getClassLoader() ;
			InputStream istream = loader.getResourceAsStream(DEFAULT_PATH) ;
			Bitmap defaultImage = BitmapFactory.decodeStream(istream) ;
			if (istream != null) {
				try {
					istream.close() ;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			buttonImage = defaultImage ;
		}
	}

	/**
	 * 表示メッセージ要素のフラグを取得。
	 * @return
	 */
	public EnumSet<AnnotationItemType> getType() {
		return type ;
	}

	/**
	 * 表示イメージを設定。
	 * @param image
	 * @throws GAException
	 */
	public void setImage(Bitmap image) throws GAException {
		// The previous image is recycled unless it is the same object or already recycled, so
		// callers must not keep drawing a replaced bitmap. A null image is reported through
		// GAExceptionManager instead of being stored.
		if (image != null) {
			if ((this.image != null) && (this.image != image) &&
				(!this.image.isRecycled())) {
				this.image.recycle() ;
			}
			this.image = image ;
			setHighlighted( highlighted ) ;
		}
		else {
			// The first stack element of a fresh Throwable is this method, and it tells the
			// exception manager where the error was raised.
			StackTraceElement ste = (new Throwable()).getStackTrace()[0] ;
			GAExceptionManager.getInstance().throwGAException(ste, new String[]{"image"}, 1400701) ;
		}
	}

	/**
	 * 表示するイメージを取得。
	 * @return
	 */
	public Bitmap getImage() {
		return image ;
	}

	/**
	 * ボタンのイメージを設定。
	 * @param buttonImage
	 * @throws GAException
	 */
	public void setButtonImage(Bitmap buttonImage) throws GAException {
		if (buttonImage != null) {
			// Unlike setImage, the replaced button bitmap is recycled without checking whether it
			// was already recycled.
			if ((this.buttonImage != null) && (this.buttonImage != buttonImage)) {
				this.buttonImage.recycle() ;
			}
			this.buttonImage = buttonImage ;
			setHighlighted( highlighted ) ;
		}
		else {
			StackTraceElement ste = (new Throwable()).getStackTrace()[0] ;
			GAExceptionManager.getInstance().throwGAException(ste, new String[]{"buttonImage"}, 1400701) ;
		}
	}

	/**
	 * ボタンのイメージを取得。
	 * @return
	 */
	public Bitmap getButtonImage() {
		return buttonImage ;
	}

	/**
	 * レイアウトを設定。
	 * @param layout
	 */
	public void setLayout(AnnotationItemLayout layout) {
		this.layout = layout ;
		setHighlighted(highlighted) ;
	}

	/**
	 * レイアウトを取得。
	 * @return
	 */
	public AnnotationItemLayout getLayout() {
		return layout ;
	}

	/**
	 * フォントサイズを設定。
	 * @param size
	 * @throws GAException
	 */
	public void setTitleSize(float size) throws GAException {
		// Accepted range is (0, 200]: 200 is stored, while 0 or a negative size is reported.
		if ((0.0f < size) && (size <= 200.0f)) {
			titleSize = size ;
			setHighlighted(highlighted) ;
		}
		else {
			StackTraceElement ste = (new Throwable()).getStackTrace()[0] ;
			GAExceptionManager.getInstance().throwGAException(ste, new String[]{"size"}, 1400700) ;
		}
	}

	/**
	 * フォントサイズを取得。
	 * @return
	 */
	public float getTitleSize() {
		return titleSize ;
	}

	/**
	 * 透過レベルを設定。
	 * @param alpha
	 * @throws GAException
	 */
	public void setAlpha(int alpha) throws GAException {
		// Inclusive range 0 to 255. setHighlighted inverts it into the background opacity
		// percentage.
		if ((0 <= alpha) && (alpha <= 255)) {
			this.alpha = alpha ;
			setHighlighted(highlighted) ;
		}
		else {
			StackTraceElement ste = (new Throwable()).getStackTrace()[0] ;
			GAExceptionManager.getInstance().throwGAException(ste, new String[]{"alpha"}, 1400700) ;
		}
	}

	/**
	 * 透過レベルを取得。
	 * @return
	 */
	public int getAlpha() {
		return alpha ;
	}

	/**
	 * 背景色を設定。
	 * @param color
	 * @throws GAException
	 */
	public void setBackgroundColor(GAColor color) throws GAException {
		if (color != null) {
			this.color = color ;
			setHighlighted(highlighted) ;
		}
		else {
			StackTraceElement ste = (new Throwable()).getStackTrace()[0] ;
			GAExceptionManager.getInstance().throwGAException(ste, new String[]{"color"}, 1400700) ;
		}
	}

	/**
	 * 背景色を取得。
	 * @return
	 */
	public GAColor getBackgroundColor() {
		return color ;
	}

	/**
	 * 選択色を設定。
	 * @param selectorColor
	 * @throws GAException
	 */
	public void setSelectorColor(GAColor selectorColor) throws GAException {
		if (selectorColor != null) {
			this.selectorColor = selectorColor ;
			setHighlighted(highlighted) ;
		}
		else {
			StackTraceElement ste = (new Throwable()).getStackTrace()[0] ;
			GAExceptionManager.getInstance().throwGAException(ste, new String[]{"selectorColor"}, 1400700) ;
		}
	}

	/**
	 * 選択色を取得。
	 * @return
	 */
	public GAColor getSelectorColor() {
		return selectorColor ;
	}

	/**
	 * 表示レイアウトのサイズを取得。
	 * @return
	 */
	public int getLayoutWidth() {
		// Returns 0 until setHighlighted has built a layout.
		int width = 0 ;
		if (annotationLayout != null) {
			width = annotationLayout.getLayoutWidth() ;
		}
		return width ;
	}

	/**
	 * 表示レイアウトのサイズを取得。
	 * @return
	 */
	public int getLayoutHeight() {
		int height = 0 ;
		if (annotationLayout != null) {
			height = annotationLayout.getLayoutHeight() ;
		}
		return height ;
	}

	/**
	 * 表示レイアウトを取得。
	 * @return
	 */
	public View getAnnotationLayout() {
		// A custom view, when set, takes precedence over the built layout.
		if (null == view) return annotationLayout ;
		else              return view ;
	}

	/**
	 * Blank titles and URLs, a null point, null colors and empty options are omitted, so
	 * readObject restores them as null. highlighted, listener, view and the built layout are not
	 * written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		ObjectOutputStream.PutField fields = out.putFields() ;
		fields.put( "id", 	id ) ;
		if (title != null && title.trim().length() > 0)
			fields.put( "title", 	title ) ;
		if (url != null && url.trim().length() > 0)
			fields.put( "url", 		url ) ;
		if (null != point)
			fields.put( "point", 	point ) ;
		fields.put( "canShowCallout", canShowCallout) ;
		if (null != option && option.length > 0)
			fields.put ("option", option) ;
		if (null != color)
			fields.put( "color", 	color ) ;
		fields.put( "type", 	type ) ;
		if (null != image) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
			image.compress(Bitmap.CompressFormat.PNG, 100, baos) ;
			// PNG is lossless, so the quality argument has no effect. As a side effect, the bytes
			// are also kept in imageArray.
			imageArray = baos.toByteArray() ;
			fields.put( "imageArray", imageArray ) ;
		}
		if (null != buttonImage) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
			buttonImage.compress(Bitmap.CompressFormat.PNG, 100, baos) ;
			buttonImageArray = baos.toByteArray() ;
			fields.put( "buttonImageArray", buttonImageArray ) ;
		}
		fields.put( "layout", 	layout ) ;
		fields.put( "titleSize",titleSize ) ;
		fields.put( "alpha", 	alpha ) ;
		if (selectorColor != null)
			fields.put( "selectorColor",selectorColor ) ;
		// Only a Serializable context is written; any other context is written as null, so a
		// deserialized item cannot build a balloon until a context is assigned.
		fields.put( "context", (context instanceof Serializable) ? context : null ) ;
		out.writeFields() ;
	}

	private void readObject(ObjectInputStream oin)
            throws IOException, ClassNotFoundException {
        // Each field falls back to the given default when absent. titleSize defaults to 10.0f
        // here, not to the 20.0f initializer, because field initializers do not run during
        // deserialization. For the same reason, highlighted, listener and view come back as false
        // or null.
        ObjectInputStream.GetField fields = oin.readFields();
        id 		= 			fields.get( "id", 		0 ) ;
        title 	=	(String)	fields.get( "title", 	null ) ;
        url 	= 	(String)	fields.get( "url", 		null ) ;
        point 	= 	(DPoint)	fields.get( "point", 	null ) ;
        canShowCallout = fields.get( "canShowCallout", true );
        option	=	(String[])	fields.get( "option", 	null ) ;
        color 	= 	(GAColor)	fields.get( "color", 	null ) ;
        type 	= 	(EnumSet<AnnotationItemType>)
        						fields.get( "type", 	EnumSet.of(AnnotationItemType.MESSAGE) ) ;
        Object tempButton = 			fields.get( "buttonImageArray", null ) ;
        // The instanceof test also rejects null. The button image is decoded from the PNG bytes
        // written by writeObject.
        if ( (tempButton != null) &&
        	 (tempButton instanceof byte[]) ) {
        	byte[] tempButtonArray = (byte[])tempButton ;
        	buttonImage = BitmapFactory.decodeByteArray(tempButtonArray, 0, tempButtonArray.length) ;
        }
        Object temp = 					fields.get( "imageArray", 		null ) ;
        if ( (temp != null) &&
        	 (temp instanceof byte[]) ) {
        	byte[] tempArray = (byte[])temp ;
        	image = BitmapFactory.decodeByteArray(tempArray, 0, tempArray.length) ;
        }
        layout 	= 	(AnnotationItemLayout)
        						fields.get( "layout", 	AnnotationItemLayout.HORIZONTAL ) ;
        titleSize=			fields.get( "titleSize",10.0f) ;
        alpha 	= 			fields.get( "alpha", 	128) ;
        selectorColor = (GAColor) fields.get( "selectorColor", null ) ;
        context	=	(Context)	fields.get( "context",	null ) ;
    }

	@Override
	public void annotationButtonOnClick(AnnotationLayout layout) {
		if (listener != null) {
			listener.annotationButtonOnClick(this) ;
		}
	}

	/**
	 * Null unless setHighlighted(true) has successfully built a balloon.
	 */
	public Bitmap getBallonImage() {
		return ballonImage ;
	}

	@Override
	/**
	 * 保持している画像の破棄処理。
	 * @see javax.security.auth.Destroyable
	 */
	public void destroy() throws DestroyFailedException {
		// Recycles and drops all three bitmaps. A later setHighlighted(true) would build a balloon
		// with no image or button image.
		if (this.ballonImage != null) {
			this.ballonImage.recycle() ;
		}
		this.ballonImage = null ;
		if ((this.image != null) &&
			(!this.image.isRecycled())) {
			this.image.recycle() ;
		}
		this.image = null ;
		if (buttonImage != null) {
			this.buttonImage.recycle() ;
		}
		buttonImage = null ;
	}

	@Override
	/**
	 * 破棄状態の確認。常にfalseを返します。
	 * @see javax.security.auth.Destroyable
	 */
	public boolean isDestroyed() {
		boolean result = false ;
		
		return result ;
	}

}
