/*
 * Displays a tiled map on a SurfaceView and converts between latitude/longitude and view pixels.
 * Drawing runs on a single-thread executor: refresh cancels the pending task and submits one that
 * locks the surface and calls onDraw. Map metadata comes from an XML file, downloaded when online
 * (onResult saves it) or read from the cache directory; readLocalFile combines it with a mesh
 * SQLite database into mapObject. center, scale and savedKei (set by setMapExtent) drive the
 * L2D/D2L conversions and the optional rotation and trapezoid "transform" warp. Label layers draw
 * one per task on a separate pool, and LabelHandler brings each step back to the thread that built
 * the map.
 */
package caldavo.devcomponent.ga_android.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.CoordinateConverter;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.DatabaseOpenHelper;
import caldavo.devcomponent.ga_android.utility.GAUtil;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.Size;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;
import caldavo.devcomponent.ga_android.utility.async.InputStreamDownloaderTask;

/**
 * すべての地図サービスで共通の機能を持つクラスです。
 *
 */
@SuppressLint("WrongCall")
public class BaseMap
	extends SurfaceView implements TileCache.TileCacheListener, Destroyable, SurfaceHolder.Callback,
	BaseAsyncTask.AsyncTaskResultListener {

	/**
	 * Classpath resource that the constructor decodes and installs as the repeating background
	 * shader.
	 */
	private static final String BACKGROUND_PATH = "image/background/blueline.png";

	/**
	 * Cells per side of the warp grid: 10 gives 11×11 vertices for drawBitmapMesh, and each flat
	 * cell is width/10 by height/10 pixels.
	 */
	private static final int DEVIDE_MESH = 10;

	/**
	 * Set by setZoomMatrix and applied to the canvas in onDraw, after the background has been
	 * painted.
	 */
	protected Matrix zoomMatrix = new Matrix();

	protected GeoAccessEnum.CachePath path = GeoAccessEnum.CachePath.Default;

	private Bitmap copyright = null;

	/** Kei区域の左下の緯度経度を保持します。 */
	private DPoint basePoint_BL = new DPoint();

	/**
	 * Single thread, so draws run one at a time in submission order; it is null after destroy,
	 * which turns refresh into a no-op.
	 */
	private ExecutorService executor = null;

	/**
	 * Taken lazily from the extent of mapObject.getKei(0) on the first setCenterWithScale that has
	 * a map; used from then on to clamp the center.
	 */
	private DRect limitExtent = null;

	private float matrixScale = 0;

	private float matrixOffsetX = 0;

	private float matrixOffsetY = 0;

	private Future<?> future = null;

	/**
	 * Snapshot of the map drawn when a zoom gesture starts; transformDraw shows it while zooming
	 * is true, and code that recycles it synchronizes on the bitmap itself.
	 */
	protected Bitmap zoomBitmap = null;

	/**
	 * Offscreen bitmap the size of the view, created by setTransform when transform > 0;
	 * transformDraw warps it onto the trapezoid grid.
	 */
	private Bitmap birdViewBitmap = null;

	private Bitmap fillImage = null;

	/**
	 * One builder shared by getBuilder and getSavePath; it is emptied on each use, so a path must
	 * be turned into a String before the next call.
	 */
	private StringBuilder builder = null;

	protected Canvas birdViewCanvas = null;

	/**
	 * Kei last applied by setMapExtent; the coordinate conversions return null while it is null.
	 */
	protected Kei savedKei = null;

	protected String xmlFile = null;

	protected String copyrightPath = null;

	/**
	 * Display center in latitude/longitude; setCenterWithScale stores the caller's object without
	 * copying, and getCenter hands out clones.
	 */
	protected DPoint center = null;

	/**
	 * Denominator n of the scale 1/n.
	 */
	protected double scale = 25_000;

	/**
	 * Both caches report finished downloads to this map, and finishImageDownload then queues a
	 * redraw.
	 */
	protected TileCache tileCache = null;

	protected TileCache roughCache = null;

	/**
	 * Chooses between downloading the XML and reading the cached copy in setCachePath.
	 */
	protected boolean online = true;

	protected ArrayList<Tile> tiles = new ArrayList<Tile>();

	protected GAMapViewInfo target = null;

	protected boolean cancel = false;

	protected Rect rectTile = new Rect();

	/**
	 * Warp strength for the bird's-eye mesh; 0 or less draws the map flat.
	 */
	protected int transform = 0;

	/**
	 * Fill paint; after construction its shader is the repeated background image, and it is also
	 * used for the mesh and snapshot drawing.
	 */
	protected Paint paint = new Paint();

	protected MapObject mapObject = null;

	/**
	 * Pixel distance of the view from the lower-left corner of the current Kei area, recomputed by
	 * setMapExtent.
	 */
	Point contentOffset = new Point();

	/**
	 * Pixel size of the current Kei area at the current scale, recomputed by setMapExtent.
	 */
	Size maxContentSize = new Size(4194250, 4194250);

	/**
	 * True between a zoom start and the next setCenterWithScale; while it is set, the snapshot is
	 * kept and drawn.
	 */
	boolean zooming = false;

	private boolean labelVisible = true;

	protected float rotate = 0.0f;

	LabelHandler handler = null;

	/**
	 * Notified once the map metadata has been loaded after a download or local read.
	 */
	interface BaseMapListener {
		void onReadyState(BaseMap baseMap);
	}

	protected BaseMapListener listener = null;

	protected boolean isRoughCache = true;

	/**
	 * Cleared only while setZoomMatrix renders the snapshot, so that no background label task is
	 * queued against the throwaway canvas.
	 */
	boolean labelDBDraw = true;

	/**
	 * Center and scale recorded when a zoom gesture starts.
	 */
	DPoint tempCenter = null;

	double tempScale = 0;

	private ArrayList<BaseMapLayer> labelLayers = new ArrayList<BaseMapLayer>();

	protected static final int LABEL_REFRESH = 1000;
	protected static final int LABEL_REQUEST = 1001;

	/**
	 * Pending task of the running label chain; cleared by handleMessage when every layer has been
	 * drawn.
	 */
	Future<?> labelFuture = null;

	/**
	 * Position of the next label layer to draw; shared by LabelRunnable tasks and reset to 0 when
	 * a chain is cancelled or overruns.
	 */
	int index = 0;

	private ExecutorService labelExecutor = null;

	/**
	 * Sets up the draw executor, the surface callback, both tile caches and the fill paint, then
	 * loads the background image.
	 */
	BaseMap(Context context) {
		super(context);

		this.executor = Executors.newSingleThreadExecutor();
		this.getHolder().addCallback(this);

		tileCache = new TileCache();
		tileCache.setTileCacheListener(this);

		roughCache = new TileCache();
		roughCache.setTileCacheListener(this);

		paint.setAntiAlias(true);
		paint.setColor(Color.LTGRAY);
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);

		handler = new LabelHandler(this);

		// If decoding yields no bitmap, setBackgroundFillImage installs no shader and the paint
		// stays plain light gray.
		InputStream backgroundStream = this.getClass().getClassLoader().getResourceAsStream(BACKGROUND_PATH);
		this.setBackgroundFillImage(BitmapFactory.decodeStream(backgroundStream));
		if (backgroundStream != null) try {
			backgroundStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	BaseMap(Context context, GAMapViewInfo target) {
		this(context);
		this.target = target;
	}

	void setBaseMapListener(BaseMapListener listener) {
		this.listener = listener;
	}

	/**
	 * 背景用の塗りつぶし画像を設定します。
	 *
	 * @param image
	 */
	void setBackgroundFillImage(Bitmap image) {
		// The old image is recycled only when it differs from the new one, so passing the current
		// bitmap again keeps it usable.
		if (fillImage != null && fillImage != image) fillImage.recycle();
		this.fillImage = null;
		if (image != null) {
			this.fillImage = image;
			// REPEAT on both axes lets drawPaint in onDraw tile the image across the whole canvas.
			BitmapShader shader = new BitmapShader(fillImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			paint.setShader(shader);
		}
	}

	Bitmap getBackgroundFillImage() {
		return this.fillImage;
	}

	Bitmap getCopyright() {
		if (this.copyright == null && copyrightPath != null) {
			InputStream copyrightStream = this.getClass().getClassLoader().getResourceAsStream(copyrightPath);
			this.copyright = BitmapFactory.decodeStream(copyrightStream);
			if (copyrightStream != null) try {
				copyrightStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return this.copyright;
	}

	GeoAccessEnum.CachePath getCachePath() {
		return this.path;
	}

	/**
	 * 地図情報の保存パスの種別を設定します。
	 *
	 * @param path
	 *            保存パスの種別
	 * @throws GAException
	 */
	void setCachePath(GeoAccessEnum.CachePath path) throws GAException {
		// The path kind is accepted only if its string names an existing file or directory;
		// otherwise GAExceptionManager throws with the parameter name "path". With a target set,
		// online mode starts an async download of target.url + xmlFile, whose result arrives in
		// onResult, while offline mode reads the cached XML at once.
		if (new File(path.toString()).exists()) {
			this.path = path;
			if (this.target != null) {
				if (online) {
					new InputStreamDownloaderTask(getContext(), false, null, this)
						.execute(target.url + xmlFile);
				} else readLocalFile();
			}
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance()
				.throwGAException(element, new String[] { "path" }, 1400502);
		}
	}

	/** 取得サービスのオンライン・オフライン情報を取得・設定します。 */
	boolean getOnline() {
		return this.online;
	}

	/** 取得サービスのオンライン・オフライン情報を取得・設定します。 */
	void setOnline(boolean value) {
		// Acts only on a real change, re-running setCachePath with the current path so metadata
		// reloads from the new source; a GAException is printed, not passed on.
		if (this.online != value) {
			this.online = value;
			try {
				setCachePath(this.path);
			} catch (GAException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 表示中の地図画像を指定のパラメータに従って拡大・縮小します。 このメソッドは基本的にズーム用に利用されます。 特殊な用途以外は本メソッドを直接発行しません。
	 *
	 * @param scaleX
	 *            拡大率(x方向)
	 * @param scaleY
	 *            拡大率(y方向)
	 * @param offsetX
	 *            拡大の中心(x方向)
	 * @param offsetY
	 *            拡大の中心(y方向)
	 * @param startZoom
	 *            ズーム開始フラグ。 ズーム直前の地図画像をキャッシュします。
	 */
	void setZoomMatrix(float scaleX, float scaleY,
		float offsetX, float offsetY, boolean startZoom) {

		// Cancels the pending draw and drops a stale snapshot unless a zoom is already running,
		// then renders the current map once into a view-sized bitmap. zooming is false during that
		// render so the old snapshot is not painted into the new one, and labelDBDraw is false so
		// no label task is queued for this canvas.
		if (startZoom) {
			this.cancel();
			if (this.zoomBitmap != null && !zooming)
				synchronized (this.zoomBitmap) {
					if (this.zoomBitmap != null && !this.zoomBitmap.isRecycled())
						this.zoomBitmap.recycle();
					this.zoomBitmap = null;
				}
			if (zoomBitmap == null) {
				Bitmap map = Bitmap.createBitmap(
					this.getWidth(),
					this.getHeight(),
					Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(map);
				zooming = false;
				cancel = true;
				labelDBDraw = false;
				onDraw(canvas);
				labelDBDraw = true;
				zooming = true;
				this.zoomBitmap = map;
			}
			tempCenter = center;
			tempScale = scale;
		}
		// Reset, then scale about the pinch point: with a scale of 2 about (100,100), pixel
		// (150,100) lands at (200,100).
		this.zoomMatrix.reset();
		zoomMatrix.postScale(scaleX, scaleY, offsetX, offsetY);
		this.matrixScale = scaleX;
		this.matrixOffsetX = offsetX;
		this.matrixOffsetY = offsetY;
		this.refresh();
	}

	/**
	 * ズーム中にImageをポスト変換するために使用するMatrix値を取得します。
	 *
	 * @return Matrix
	 */
	public Matrix getZoomMatrix() {
		// Returns a copy, so callers cannot alter the matrix that onDraw applies.
		return new Matrix(this.zoomMatrix);
	}

	public boolean getZooming() {
		return this.zooming;
	}

	public int getTransform() {
		return this.transform;
	}

	public float getMatrixScale() {
		return matrixScale;
	}

	public float getMatrixOffsetX() {
		return matrixOffsetX;
	}

	public float getMatrixOffsetY() {
		return matrixOffsetY;
	}

	/**
	 * 地図の表示中心を取得します。
	 *
	 * @return 表示中心DPoint
	 */
	public DPoint getCenter() {
		return this.center != null ? this.center.clone() : null;
	}

	/**
	 * 地図の縮尺分母値を取得します。
	 *
	 * @return 縮尺（1/n）
	 */
	public double getScale() {
		return this.scale;
	}

	/**
	 * ズームレベルを計算（導出）します。
	 *
	 * @return レベル
	 */
	public double getLevel() {
		return this.convertLevel(this.scale);
	}

	public float getRotate() {
		return this.rotate;
	}

	public void setRotate(float rotate) {
		// A changed angle invalidates a snapshot drawn at the old angle, unless a zoom is in
		// progress, before redrawing.
		if (this.rotate != rotate) {
			this.rotate = rotate;
			if (this.zoomBitmap != null && !zooming)
				synchronized (this.zoomBitmap) {
					if (this.zoomBitmap != null && !this.zoomBitmap.isRecycled())
						this.zoomBitmap.recycle();
					this.zoomBitmap = null;
				}
			this.refresh();
		}
	}

	/**
	 * 地図の表示縮尺を設定します。 引数には1/nのnの部分を指定します。
	 *
	 * @param scale
	 *            縮尺
	 */
	void setScale(double scale) {
		// An out-of-range value is clamped: below getMaxScale it becomes that maximum, above
		// getMinScale it becomes that minimum. A value inside the range that mapObject rejects
		// leaves scale unchanged. The else branch runs only when mapObject is set, because
		// scaleValidate accepts everything without it.
		if (this.scaleValidate(scale)) {
			this.scale = scale;
		} else {
			int max = this.mapObject.getMaxScale();
			int min = this.mapObject.getMinScale();
			if (scale < max) this.scale = max;
			else if (min < scale) this.scale = min;
		}
	}

	boolean scaleValidate(double scale) {
		// Without a mapObject every value passes; otherwise the value is truncated, so 25000.7 is
		// looked up as 25000.
		return this.mapObject == null ? true : this.mapObject.getScale((int) scale, false) != null;
	}

	/**
	 * 地図の自由変形用の散乱度を設定します。 0の場合は変形しません。
	 */
	void setTransform(int value) {
		// The bird's-eye bitmap can only be created once the view has a size; surfaceChanged calls
		// this again after recycling, so it is rebuilt at the new size. A value of 0 or less frees
		// it.
		this.transform = value;

		if (transform > 0) {
			if (birdViewBitmap == null && this.getWidth() > 0 && this.getHeight() > 0) {
				birdViewBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(),
					Bitmap.Config.ARGB_8888);
				birdViewCanvas = new Canvas(birdViewBitmap);
			}
		} else {
			if (birdViewBitmap != null) birdViewBitmap.recycle();
			birdViewBitmap = null;
			birdViewCanvas = null;
		}
		this.refresh();
	}

	void setLabelLayers(ArrayList<BaseMapLayer> layers) {
		// The three-thread label pool is created on the first call and kept until destroy.
		if (labelExecutor == null) labelExecutor = Executors.newFixedThreadPool(3);
		this.labelLayers = layers;
		if (this.isReady) this.refresh();
	}

	void setLabelVisible(boolean visible) {
		this.labelVisible = visible;
		this.refresh();
	}

	boolean isLabelVisible() {
		return this.labelVisible;
	}

	/**
	 * 座標系の種別のEPSGコードを取得します。
	 *
	 * @return EPSGコード
	 */
	public int getSrid() {
		// An unset geodetic (-1) is derived from the current Kei number plus 30160. For a Kei
		// numbered above 0, a value in either open range is re-based onto that Kei: Kei 9 turns
		// 30161 into 30169 and 2443 into 2451. This writes into mapObject.geodetic; 4326 is
		// returned when there is no map.
		if (this.mapObject != null) {
			Kei kei = this.getKei();
			if (this.mapObject.geodetic == -1 && kei != null) {
				this.mapObject.geodetic = kei.getNo() + 30160;
			}
			if (kei != null && kei.getNo() > 0) {
				if (30160 < this.mapObject.geodetic && this.mapObject.geodetic < 30180) {
					this.mapObject.geodetic = kei.getNo() + 30160;
				} else if (2442 < this.mapObject.geodetic && this.mapObject.geodetic < 2462) {
					this.mapObject.geodetic = kei.getNo() + 2442;
				}
			}
			return this.mapObject.geodetic;
		}
		return 4326;
	}

	/**
	 * 地図の縮尺一覧を取得します。
	 *
	 * @return MapScale[]
	 */
	public MapScale[] getScaleArray() {
		return this.mapObject != null ? this.mapObject.getScaleArray() : null;
	}

	/**
	 * 縮尺一覧配列における現在の縮尺に該当する縮尺のインデックスを取得します。
	 * 該当する縮尺がない場合は-1を返します。
	 *
	 * @return インデックス
	 */
	public int getScaleIndex() {
		// Matches mapObject's scale entry for the truncated current scale against the array with
		// equals; returns -1 when there is no map, no array or no match.
		if (this.mapObject != null) {
			MapScale nowScale = this.mapObject.getScale((int) this.scale);
			MapScale[] array = this.getScaleArray();
			if (array != null) for (int i = 0; i < array.length; i++)
				if (array[i].equals(nowScale)) return i;
		}
		return -1;
	}

	/**
	 * この地図モデルが現在表示している地図範囲を緯度経度範囲で取得します。
	 *
	 * @return 緯度経度範囲
	 */
	DRect getExtent() {
		// Converts all four view corners through D2L, which undoes rotation and warp, and takes
		// their bounding box, so a rotated view yields the enclosing rectangle. top is the largest
		// y because latitude grows upward. On GAException the default DRect is returned.
		DRect rect = new DRect();
		try {
			DPoint point1 = this.D2L(new Point(0, 0));// 左上
			DPoint point2 = this.D2L(new Point(this.getWidth(), 0));// 右上
			DPoint point3 = this.D2L(new Point(this.getWidth(), this.getHeight()));// 右下
			DPoint point4 = this.D2L(new Point(0, this.getHeight()));// 左下
			rect.left = Math.min(Math.min(point1.x, point2.x), Math.min(point4.x, point3.x));
			rect.top = Math.max(Math.max(point1.y, point2.y), Math.max(point4.y, point3.y));
			rect.right = Math.max(Math.max(point1.x, point2.x), Math.max(point4.x, point3.x));
			rect.bottom = Math.min(Math.min(point1.y, point2.y), Math.min(point4.y, point3.y));
		} catch (GAException e) {
			e.printStackTrace();
		}
		return rect;
	}

	/**
	 * 緯度経度単位の地図範囲を設定します。
	 *
	 * @param extent
	 *            緯度経度範囲
	 * @throws GAException
	 */
	void setExtent(DRect extent) throws GAException {
		// Projects the top-left and bottom-right corners into the plane of the Kei holding the
		// extent's center and turns the span into a scale denominator for each axis. It keeps the
		// larger value so both axes fit: a width of 2000 units over 1000 px at 0.2 mm/px gives
		// 2000/1000*1000/0.2 = 10000.
		if (extent != null) {
			DPoint point = extent.getCenter();
			DPoint min = new DPoint(extent.left, extent.top);
			DPoint max = new DPoint(extent.right, extent.bottom);
			int no = this.mapObject.getKei(point).getNo();
			GeoAccessEnum.GeodeticDatum geodetic = this.mapObject.getDatum();
			DPoint minXY = CoordinateConverter.bl2xy(min, no, geodetic);
			DPoint maxXY = CoordinateConverter.bl2xy(max, no, geodetic);
			double width = maxXY.x - minXY.x;
			double height = minXY.y - maxXY.y;
			double mmPerPixel = this.mapObject.getMMPerPixel();
			double scale = Math.max(
				(width / this.getWidth() * 1000 / mmPerPixel),
				(height / this.getHeight() * 1000 / mmPerPixel));
			this.setCenterWithScale(point, (int) scale);
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance()
				.throwGAException(element, new String[] { "extent" }, 1400701);
		}
	}

	/**
	 * 表示中心と縮尺を設定します。 引数には1/nのnの部分を指定します。
	 *
	 * @param center
	 *            表示中心
	 * @param scale
	 *            縮尺
	 * @throws GAException
	 */
	void setCenterWithScale(DPoint center, double scale) throws GAException {
		if (center != null && 0 < scale) {
			// The scale is applied first because L2D and D2L below read this.scale.
			this.setScale(scale);

			// L2D returns null before any Kei has been saved, in which case clamping is skipped.
			Point p = this.L2D(center);
			if (p != null) {
				if (this.limitExtent == null) {
					if (mapObject != null) {
						Kei kei = this.mapObject.getKei(0);
						if (kei != null) this.limitExtent = kei.getExtentBL();
					}
				}
				if (this.limitExtent != null) {
					// Shifting by half the view and converting back gives the corner of a view
					// centered on the target, so withX and withY are half the view span in
					// degrees. Narrowing the allowed center range by that amount keeps the view
					// edges inside limitExtent.
					p.x -= this.getWidth() / 2;
					p.y -= this.getHeight() / 2;
					DPoint current = this.D2L(p);
					double withX = center.x - current.x;
					double withY = current.y - center.y;
					double minX = this.limitExtent.left + withX;
					double maxX = this.limitExtent.right - withX;
					double maxY = this.limitExtent.top - withY;
					double minY = this.limitExtent.bottom + withY;
					boolean lv = false;
					boolean rv = false;
					// The caller's DPoint is modified in place. When the view is wider than the
					// limits, both bounds fire and the center goes midway: limits 130–131 with
					// withX 0.6 give minX 130.6 and maxX 130.4, and the result is 130.6 + (−0.2)/2
					// = 130.5.
					if (center.x < minX) {
						center.x = minX;
						lv = true;
					}
					if (center.x > maxX) {
						center.x = maxX;
						rv = true;
					}
					if (center.y > maxY) center.y = maxY;
					if (center.y < minY) center.y = minY;
					if (lv && rv) center.x = minX + (maxX - minX) / 2;
				}
			}

			if (this.zoomBitmap != null && !zooming)
				synchronized (this.zoomBitmap) {
					if (this.zoomBitmap != null && !this.zoomBitmap.isRecycled())
						this.zoomBitmap.recycle();
					this.zoomBitmap = null;
				}
			this.center = center;

			// Recomputes savedKei and the content offsets for the new center before clearing
			// zooming, so the next draw no longer shows the snapshot.
			this.setMapExtent();
			zooming = false;
			this.tileCache.endService();
			this.refresh();
		} else {
			// Every invalid argument is named in the exception.
			List<String> list = new ArrayList<String>();
			if (center == null) list.add("center");
			if (scale <= 0) list.add("scale");
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance()
				.throwGAException(element, list.toArray(new String[list.size()]), 1400700);
		}
	}

	/** 地図を再描画します。 */
	void refresh() {
		// cancel raises the flag and interrupts the previous task; the flag is cleared before the
		// new task is submitted so that the new draw does not start out cancelled.
		this.cancel();
		cancel = false;
		if (this.executor != null)
			this.future = this.executor.submit(this.runnable);
	}

	/** 地図の描画処理をキャンセルします。 */
	void cancel() {
		// Label layers are closed only when a draw task has been submitted before.
		this.cancel = true;
		if (this.future != null) {
			this.future.cancel(true);
			if (this.labelLayers != null) synchronized (this.labelLayers) {
				for (BaseMapLayer layer : this.labelLayers) {
					layer.close(true);
				}
			}
		}
	}

	/**
	 * 地図が表示可能な最大縮尺を取得します。
	 *
	 * @return 縮尺
	 */
	int getMaxScale() {
		// Integer.MAX_VALUE stands for "no map loaded".
		return this.mapObject != null ? this.mapObject.getMaxScale() : Integer.MAX_VALUE;
	}

	/**
	 * タイルのキャッシュ・ファイルの保存に使用する記憶領域の容量を取得します。
	 *
	 * @return 容量
	 */
	long getCacheLimitSize() {
		return this.tileCache.limitSize;
	}

	/**
	 * キャッシュ・ファイル保存に使用する記憶領域の容量を設定します。
	 *
	 * @param size
	 *            容量
	 */
	void setCacheLimitSize(long size) {
	}

	/**
	 * タイル画像のダウンロード用スレッドの最大数を設定します。
	 *
	 * @param limit
	 */
	void setThreadLimit(int limit) {
		// A limit of 0 or less is ignored.
		if (limit > 0) this.tileCache.REQUEST_LIMIT = limit;
	}

	/**
	 * 座標系を経緯度座標系から画面のピクセル座標系へ変換します。
	 *
	 * @param point
	 *            経緯度座標点
	 * @return デバイス座標点
	 * @throws GAException
	 */
	public Point L2D(DPoint point) throws GAException {
		return this.virtualL2D(this.scale, this.center, point);
	}

	/**
	 * 仮想的な表示中心/縮尺を与えてそこからの位置から座標系を変換します。
	 *
	 * @param scale
	 *            縮尺
	 * @param center
	 *            中心点
	 * @param target
	 *            経緯度座標点
	 * @return デバイス座標点
	 * @throws GAException
	 */
	public Point virtualL2D(double scale, DPoint center, DPoint target) throws GAException {
		return this.virtualL2D(scale, center, target, true);
	}

	/**
	 * 仮想的な表示中心/縮尺を与えてそこからの位置から座標系を変換します。
	 *
	 * @param scale
	 *            縮尺
	 * @param center
	 *            中心点
	 * @param target
	 *            経緯度座標点
	 * @return デバイス座標点
	 * @throws GAException
	 */
	protected Point virtualL2D(double scale, DPoint center, DPoint target, boolean rotate)
		throws GAException {
		// Returns null until savedKei is set. Both points are projected into the savedKei plane,
		// and y is flipped because screen y grows downward. ratio is pixels per projected unit: at
		// scale 25000 and 0.25 mm/px it is 0.16, so a target 500 units east lands 80 px right of
		// the view center. The result is then rotated by −rotate and warped through dev2transform.
		if (this.savedKei != null) {
			if (target != null && center != null) {
				int no = this.savedKei.getNo();
				GeoAccessEnum.GeodeticDatum geodetic = this.mapObject.getDatum();
				DPoint p1 = CoordinateConverter.bl2xy(center, no, geodetic);
				DPoint p2 = CoordinateConverter.bl2xy(target, no, geodetic);
				if (no < 1 || no > 19) {
					Log.v("", "");
				}
				double diffX = p2.x - p1.x;
				double diffY = p1.y - p2.y;

				double ratio = 1000 / scale / this.mapObject.getMMPerPixel();
				double x = Math.round(diffX * ratio + this.getWidth() / 2.0);
				double y = Math.round(diffY * ratio + this.getHeight() / 2.0);
				Point device = new Point((int) x, (int) y);
				// The mirror flag compares the target with the current display center, which tells
				// getRotatePoint the point lies below the center on screen.
				return this.dev2transform(rotate ? this.getRotatePoint(x, y, -this.rotate, target.y < this.center.y) : device);
			}
			List<String> list = new ArrayList<String>();
			if (this.center == null) list.add("virtualCenter");
			if (target == null) list.add("target");

			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance()
				.throwGAException(element, list.toArray(new String[list.size()]), 1400701);
		}
		return null;
	}

	/**
	 * 画面上のピクセル座標系から経緯度座標系へ変換します。
	 *
	 * @param point
	 *            デバイス座標点
	 * @return 経緯度座標点
	 * @throws GAException
	 */
	public DPoint D2L(Point point) throws GAException {
		return this.virtualD2L(this.scale, this.center, point);
	}

	/**
	 * 仮想的な表示中心/縮尺を与えてそこからの位置から座標系を変換します。
	 *
	 * @param scale
	 *            縮尺
	 * @param center
	 *            中心点
	 * @param target
	 *            デバイス座標点
	 * @return 経緯度座標点
	 * @throws GAException
	 */
	public DPoint virtualD2L(double scale, DPoint center, Point target)
		throws GAException {
		return this.virtualD2L(scale, center, target, true);
	}

	/**
	 * 仮想的な表示中心/縮尺を与えてそこからの位置から座標系を変換します。
	 *
	 * @param scale
	 *            縮尺
	 * @param center
	 *            中心点
	 * @param target
	 *            デバイス座標点
	 * @return 経緯度座標点
	 * @throws GAException
	 */
	protected DPoint virtualD2L(double scale, DPoint center, Point target, boolean rotate)
		throws GAException {
		// Inverse of virtualL2D: it first undoes the rotation (+rotate) and the warp, then scales
		// the offset from the view center by units per pixel. At scale 25000 and 0.25 mm/px that
		// is 6.25 units/px, so 80 px right of center is 500 units east, matching the forward
		// example.
		if (savedKei != null) {
			if (target != null && center != null) {
				target = this.transform2dev(rotate ? this.getRotatePoint(target.x, target.y, this.rotate, this.getHeight() / 2.0 < target.y) : target);
				int no = this.savedKei.getNo();
				double x = target.x - this.getWidth() / 2.0;
				double y = target.y - this.getHeight() / 2.0;

				GeoAccessEnum.GeodeticDatum geodetic = this.mapObject.getDatum();
				DPoint xy = CoordinateConverter.bl2xy(center, no, geodetic);
				double withX = this.mapObject.getMMPerPixel() * scale / 1000;
				double withY = this.mapObject.getMMPerPixel() * scale / 1000;
				double diffX = x * withX + xy.x;
				double diffY = xy.y - (y * withY);

				return CoordinateConverter.xy2bl(new DPoint(diffX, diffY), no, geodetic);
			}
			List<String> list = new ArrayList<String>();
			if (this.center == null) list.add("virtualCenter");
			if (target == null) list.add("target");

			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance()
				.throwGAException(element, list.toArray(new String[list.size()]), 1400701);
		}
		return null;
	}

	/**
	 * デバイス座標系から散乱後のデバイス座標系への変換を行います。
	 *
	 * @param device
	 *            デバイス座標点
	 * @return 散乱後のデバイス座標点
	 */
	public Point dev2transform(Point device) {
		// Maps a flat view pixel onto the trapezoid grid drawn by transformDraw. Points outside −1
		// to 2 display sizes on either axis, and any point when transform is 0 or less, come back
		// as the same object.
		Point transform = device;
		if (this.transform > 0) {
			WindowManager wm = (WindowManager) this.getContext().getSystemService(
				Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();

			if (!(-displayWidth <= device.x && device.x <= displayWidth * 2 && -displayHeight <= device.y && device.y <= displayHeight * 2)) {
				return transform;
			}

			int width = this.getWidth();
			int height = this.getHeight();

			int devideWidth = width / DEVIDE_MESH;
			int devideHeight = height / DEVIDE_MESH;

			// keyX and keyY are the flat-grid cell that holds the point.
			int keyX = device.x / devideWidth;
			int keyY = device.y / devideHeight;

			// The devideWidth terms cancel, leaving transform*20: transform 3 gives an offset of
			// 60 px.
			int offset = (this.transform * 4 * DEVIDE_MESH + devideWidth - devideWidth) / 2;
			double hs = 1;
			double vs = 0;

			// hs sets the first row height and vs how much each lower row grows. Each full 10 of
			// transform above 10 takes 0.1 from hs and adds 0.01 to vs: transform 25 gives hs 0.8
			// and vs 0.02.
			for (int i = DEVIDE_MESH; i < this.transform; i += DEVIDE_MESH) {
				hs -= 0.1;
				vs += 0.01;
			}

			double hFactor = height;
			double haFactor = hFactor / 2;

			int v = device.y < 0 ? device.y : 0;

			// 格子の上端が基準位置より上に出るまで縦方向の変化率を調整する
			while (true) {
				// Places the grid top five shrinking rows above mid-height: vFactor = h/2 −
				// devideHeight*(5hs + 15vs). With h = 1000 and transform 5 this is 0 on the first
				// pass, so vs rises to 0.01 and the top becomes −15; a larger vs always lowers it,
				// which ends the loop.
				double step = 6.0 * vs + hs;
				double vFactor = haFactor;
				for (int i = 5; i > 0; i--) {
					step -= vs;
					vFactor -= devideHeight * step;
				}

				if (vFactor < v) {
					int sp = keyY < 0 ? keyY : 0;
					int ep = keyY < DEVIDE_MESH ? DEVIDE_MESH : keyY + 1;
					Point p1 = null;
					Point p2 = null;
					Point p3 = null;
					Point p4 = null;

					// Walks rows downward, adding each row's height (devideHeight*hs, with hs
					// growing by vs), until it has the top edge of row keyY and the bottom edge of
					// row keyY+1.
					for (int i = sp; i <= ep; i++) {
						if ((i == keyY || i == keyY + 1)) {
							double dm1x1 = (vFactor - hFactor) * (0 - (-offset));
							double dm2x1 = (0 - height) * (-offset - (-offset));
							double s1 = (dm1x1 - dm2x1) / 2.0;
							double dm1x2 = (0 - (-offset)) * (hFactor - vFactor);
							double dm2x2 = (0 - height) * (-offset - width);
							double sh1 = s1 + (dm1x2 - dm2x2) / 2.0;

							// The intersection works out to a left end of −offset*vFactor/height,
							// so rows widen linearly from the view width at y = 0 to width +
							// 2*offset at the bottom.
							int leftX = (int) (-offset + (width - (-offset)) * s1 / sh1);
							int leftY = (int) (vFactor + (vFactor - vFactor) * s1 / sh1);
							int cellWidth = (width - leftX * 2) / DEVIDE_MESH;

							if (i == keyY) {
								p1 = new Point();
								p1.x = leftX + cellWidth * keyX;
								p1.y = leftY;
								p2 = new Point();
								p2.x = p1.x + cellWidth;
								p2.y = leftY;
							} else if (i == keyY + 1) {
								p3 = new Point();
								p3.x = leftX + cellWidth * (keyX + 1);
								p3.y = leftY;
								p4 = new Point();
								p4.x = p3.x - cellWidth;
								p4.y = leftY;
								break;
							}
						}
						vFactor += devideHeight * hs;
						hs += vs;
					}
					// y is interpolated within the cell's height; dw is the cell's left edge at
					// that height, found with signed-area ratios, and x is spread linearly across
					// the cell width. If a corner was not found, the input point is returned
					// unchanged.
					if (p1 != null && p2 != null && p3 != null && p4 != null) {
						double y = p1.y + (device.y - devideHeight * keyY)
								* ((double) (p4.y - p1.y) / devideHeight);

						double s5 = ((p1.x - p4.x) * (y - p4.y) - (p1.y - p4.y) * (p4.x - p4.x)) / 2.0;
						double s6 = ((p1.x - p4.x) * (p4.y - y) - (p1.y - p4.y) * (p4.x - p3.x)) / 2.0;
						double dw = (int) (p4.x + (p3.x - p4.x) * s5 / (s5 + s6));

						double s7 = ((p2.x - p3.x) * (y - p3.y) - (p2.y - p3.y) * (p4.x - p3.x)) / 2.0;
						double s8 = ((p2.x - p3.x) * (p3.y - y) - (p2.y - p3.y) * (p3.x - p3.x)) / 2.0;
						double nw = (int) (p3.x + (p3.x - p3.x) * s7 / (s7 + s8)) - dw;

						double x = dw + (device.x - devideWidth * keyX) * (nw / devideWidth);

						transform = new Point((int) x, (int) y);
					}
					break;
				}
				vs += 0.01;
			}
		}
		return transform;
	}

	/**
	 * 散乱後のデバイス座標系からデバイス座標系への変換を行います。
	 *
	 * @param transform
	 *            散乱後のデバイス座標
	 * @return デバイス座標
	 */
	public Point transform2dev(Point transform) {
		// Inverse of dev2transform: it rebuilds the same grid, finds the warped cell holding the
		// point, and interpolates back to flat pixels. In this method p3 is a cell's bottom-left
		// corner and p4 its bottom-right.
		Point device = transform;
		if (this.transform > 0) {
			int width = this.getWidth();
			int height = this.getHeight();

			int devideWidth = width / DEVIDE_MESH;
			int devideHeight = height / DEVIDE_MESH;

			int offset = (this.transform * 4 * DEVIDE_MESH + devideWidth - devideWidth) / 2;
			double hs = 1;
			double vs = 0;

			for (int i = DEVIDE_MESH; i < this.transform; i += DEVIDE_MESH) {
				hs -= 0.1;
				vs += 0.01;
			}

			double hFactor = height;
			double haFactor = hFactor / 2;

			int v = transform.y < 0 ? transform.y : 0;

			// 格子の上端が基準位置より上に出るまで縦方向の変化率を調整する
			while (true) {
				double step = 6.0 * vs + hs;
				double vFactor = haFactor;
				for (int i = 5; i > 0; i--) {
					step -= vs;
					vFactor -= devideHeight * step;
				}

				if (vFactor < v) {
					Point p1 = new Point();
					Point p2 = new Point();
					Point p3 = new Point();
					Point p4 = new Point();
					Point ep = new Point();
					double x = -1;
					double y = -1;
					for (int k = 0; k <= DEVIDE_MESH; k++) {
						double dm2x1 = (0 - height) * (-offset - (-offset));
						double s1 = ((vFactor - hFactor) * (0 - (-offset)) - dm2x1) / 2.0;
						double dm2x2 = (0 - height) * (-offset - width);
						double sh1 = s1 + ((hFactor - vFactor) * (0 - (-offset)) - dm2x2) / 2.0;
						int topX = (int) (-offset + (width - (-offset)) * s1 / sh1);
						int topWidth = (width - topX * 2) / DEVIDE_MESH;
						int topY = (int) (vFactor + (vFactor - vFactor) * s1 / sh1);

						vFactor += devideHeight * hs;

						double s3 = ((vFactor - hFactor) * (0 - (-offset)) - dm2x1) / 2.0;
						double sh3 = s3 + ((hFactor - vFactor) * (0 - (-offset)) - dm2x2) / 2.0;
						int bottomX = (int) (-offset + (width - (-offset)) * s3 / sh3);
						int bottomY = (int) (vFactor + (vFactor - vFactor) * s3 / sh3);
						int bottomWidth = (width - bottomX * 2) / DEVIDE_MESH;

						for (int j = 0; j <= DEVIDE_MESH; j++) {
							p1.x = topX;
							p1.y = topY;
							topX += topWidth;
							p2.x = topX;
							p2.y = topY;

							p3.x = bottomX;
							p3.y = bottomY;
							bottomX += bottomWidth;
							p4.x = bottomX;
							p4.y = bottomY;

							// 対角線の交点をセルの中心とする
							double gd1 = ((p2.x - p3.x) * (p1.y - p3.y) - (p2.y - p3.y) * (p1.x - p3.x)) / 2;
							double gd2 = ((p2.x - p3.x) * (p3.y - p4.y) - (p2.y - p3.y) * (p3.x - p4.x)) / 2;
							double gdh = gd1 + gd2;

							ep.x = (int) (p1.x + (p4.x - p1.x) * gd1 / gdh);
							ep.y = (int) (p1.y + (p4.y - p1.y) * gd1 / gdh);

							boolean hit = false;

							// 中心から点への線分がセルの辺と交差する場合はセル外と判定する
							for (int l = 0; l < 4; l++) {
								Point sp = l == 1 ? p2 : l == 2 ? p4 : l == 3 ? p3 : p1;
								Point ep2 = l == 1 ? p4 : l == 2 ? p3 : l == 3 ? p1 : p2;

								double hantei1 = (transform.x - ep.x) * (sp.y - transform.y)
										+ (transform.y - ep.y) * (transform.x - sp.x);
								double hantei2 = (transform.x - ep.x) * (ep2.y - transform.y)
										+ (transform.y - ep.y) * (transform.x - ep2.x);
								double hantei3 = (sp.x - ep2.x) * (transform.y - sp.y)
										+ (sp.y - ep2.y) * (sp.x - transform.x);
								double hantei4 = (sp.x - ep2.x) * (ep.y - sp.y)
										+ (sp.y - ep2.y) * (sp.x - ep.x);
								// The point is outside the cell if the segment from the cell
								// center to the point properly crosses one of the four edges (the
								// cross-product signs differ on both segments).
								hit = hantei1 * hantei2 < 0 && hantei3 * hantei4 < 0;
								if (hit) break;
							}

							if (hit) continue;

							// Row k gives y by scaling the offset below the cell top; column j
							// gives x by scaling the offset from the left edge at that height.
							// When no cell accepts the point, the result stays (−1, −1).
							double hh = devideHeight / (double) (p3.y - p1.y);
							y = k * devideHeight + (transform.y - p1.y) * hh;

							double s5 = ((p1.x - p3.x) * (transform.y - p3.y) - (p1.y - p3.y) * (p3.x - p3.x)) / 2;
							double s6 = ((p1.x - p3.x) * (p3.y - transform.y) - (p1.y - p3.y) * (p3.x - p4.x)) / 2;
							int dw = (int) (p3.x + (p4.x - p3.x) * s5 / (s5 + s6));

							double s7 = ((p2.x - p4.x) * (transform.y - p4.y) - (p2.y - p4.y) * (p3.x - p4.x)) / 2;
							double s8 = ((p2.x - p4.x) * (p4.y - transform.y) - (p2.y - p4.y) * (p4.x - p4.x)) / 2;
							int dw2 = (int) (p4.x + (p4.x - p4.x) * s7 / (s7 + s8));

							x = j * devideWidth + (transform.x - dw) * ((double) devideWidth / (dw2 - dw));
							break;
						}

						if (x > -1 && y > -1) break;
						hs += vs;
					}

					device = new Point((int) x, (int) y);
					break;
				}
				vs += 0.01;
			}
		}
		return device;
	}

	/**
	 * この地図モデルが表示しているKei番号を取得します。 未設定の場合は-1を返します。
	 *
	 * @return Kei番号
	 */
	public int getKeiNo() {
		// Kei number last applied by setMapExtent, or -1 if none.
		return this.savedKei != null ? this.savedKei.getNo() : -1;
	}

	Kei getKei() {
		// Kei that contains the current center; null without a center or map.
		return this.center != null && this.mapObject != null ? this.mapObject.getKei(this.center) : null;
	}

	/** 画面中心を軸として点を回転します。 */
	protected Point getRotatePoint(double x, double y, float rotate, boolean mirrorFlag) {
		// Converts the point to a radius and angle about the view center and adds rotate. acos
		// covers only 0–180°, so mirrorFlag moves points below the center to 360 − angle. In a
		// 200×200 view, (200,100) rotated by 90 becomes (100,0). A point exactly at the center
		// gives NaN, which the checks below turn into 0, so it stays at the center.
		int tempX = (int) x;
		int tempY = (int) y;
		if (rotate != 0.0f) {
			double hangeiLength = Math.sqrt(Math.pow(x - this.getWidth() / 2.0, 2)
					+ Math.pow(y - this.getHeight() / 2.0, 2));

			double angle = Math.toDegrees(Math.acos((x - this.getWidth() / 2.0) / hangeiLength));
			if (mirrorFlag) angle = 360 - angle;
			double rotateAngle = Math.toRadians(angle + rotate);

			double cos = Math.cos(rotateAngle);
			double sin = Math.sin(rotateAngle);
			double cosPitch = Double.isNaN(cos) ? 0 : cos;
			double sinPitch = Double.isNaN(sin) ? 0 : sin;
			tempX = (int) (this.getWidth() / 2.0 + cosPitch * hangeiLength);
			tempY = (int) (this.getHeight() / 2.0 - hangeiLength * sinPitch);
		}
		return new Point(tempX, tempY);
	}

	/**
	 * Body of every task that refresh submits.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			doDraw(getHolder());
		}
	};

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Synchronized so the executor's draw and the snapshot render in setZoomMatrix do not
		// interleave. The background is painted before setMatrix, so the fill pattern does not
		// scale with the zoom.
		super.onDraw(canvas);

		canvas.drawColor(Color.LTGRAY);
		canvas.drawPaint(paint);
		canvas.setMatrix(zoomMatrix);

		if (this.isRoughCache)
			this.createTileList(true);
		this.transformDraw(canvas);
	}

	protected void labelDraw(Canvas c, boolean dbDraw) {
		// labelLayers is non-empty only after setLabelLayers, which also creates labelExecutor.
		// Every layer draws its cached content at once; the slower draw chain is restarted from
		// layer 0 only when both flags allow it.
		if (this.labelVisible && labelLayers.size() > 0) {
			DRect extent = this.getExtent();
			synchronized (labelLayers) {
				for (BaseMapLayer layer : labelLayers)
					layer.drawToCache(c, this, extent);
			}
			if (labelDBDraw && dbDraw) {
				if (labelFuture != null) {
					labelFuture.cancel(true);
					index = 0;
				}

				LabelRunnable runnable = new LabelRunnable();
				runnable.canvas = c;
				runnable.extent = extent;
				labelFuture = labelExecutor.submit(runnable);
			}
		}
	}

	/**
	 * The weak reference keeps queued messages from holding the map; once it is collected,
	 * messages are dropped.
	 */
	static class LabelHandler extends Handler {
		private final WeakReference<BaseMap> mBaseMap;

		LabelHandler(BaseMap baseMap) {
			mBaseMap = new WeakReference<BaseMap>(baseMap);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseMap baseMap = mBaseMap.get();
			if (baseMap != null) {
				baseMap.handleMessage(msg);
			}
		}
	}

	/**
	 * LABEL_REFRESH redraws the map and clears labelFuture once index has reached the end of the
	 * layer list. LABEL_REQUEST resubmits the same runnable to draw the next layer.
	 */
	public void handleMessage(Message msg) {
		LabelRunnable run = (LabelRunnable) msg.obj;
		switch (msg.what) {
		case LABEL_REFRESH:
			if (this.labelLayers != null) {
				if (index == this.labelLayers.size()) {
					this.labelFuture = null;
				}
				this.refresh();
			}
			break;
		case LABEL_REQUEST:
			if (this.labelExecutor != null && run != null)
				this.labelFuture = this.labelExecutor.submit(run);
			break;
		}
	}

	/**
	 * Each run draws the layer at index. A true result advances index and asks for the next layer,
	 * or for a refresh after the last one; a false result asks for a refresh without advancing.
	 * With three layers all returning true, the messages are REQUEST, REQUEST, then REFRESH with
	 * index 3.
	 */
	class LabelRunnable implements Runnable {

		Canvas canvas = null;
		DRect extent = null;

		@Override
		public void run() {
			try {
				// The sleep gives an interruption point: cancel(true) from labelDraw ends up in
				// the catch, which restarts the chain at 0.
				Thread.sleep(1);
				synchronized (labelLayers) {
					if (index < labelLayers.size()) {
						BaseMapLayer layer = labelLayers.get(index);
						boolean target = layer.draw(canvas, BaseMap.this, extent);
						int code = LABEL_REFRESH;
						if (target) {
							index++;
							if (index != labelLayers.size()) {
								code = LABEL_REQUEST;
							}
						}
						handler.sendMessage(handler.obtainMessage(code, this));
					} else {
						index = 0;
					}
				}
			} catch (InterruptedException e) {
				index = 0;
			}
		}
	}

	/**
	 * Set by onResult before the metadata is read; setLabelLayers redraws only once it is true.
	 */
	boolean isReady = false;

	/**
	 * surface が生成されたときに呼び出されます。
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * surface が破棄される直前に呼び出されます。
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * ファイルを読み込みます。
	 */
	protected void readLocalFile() throws GAException {

		// Reads the XML from the save directory; if it is missing, GAExceptionManager throws. On
		// first use mesh.db is copied there from the classpath in 4 KB chunks, and the empty file
		// is deleted if the resource is absent. The old MapObject is destroyed only after the new
		// one is built, so a failure keeps the previous map. Any failure is wrapped in a
		// GAException.
		String dir = getSavePath();
		String xFile = String.format("%s%s", dir, xmlFile);
		File file = new File(xFile);
		if (file.exists()) {
			try {

				String dbName = String.format("%smesh.db", dir);
				File dbFile = new File(dbName);

				if (!dbFile.exists()) {
					dbFile.getParentFile().mkdirs();
					dbFile.createNewFile();

					InputStream is = this.getClass().getClassLoader()
						.getResourceAsStream("assets/mesh.db");
					if (is != null) {
						OutputStream os = new FileOutputStream(dbFile);
						byte[] bs = new byte[4096];
						while (true) {
							int length = is.read(bs);
							if (length == -1) break;
							os.write(bs, 0, length);
						}
						os.flush();
						os.close();
						is.close();
					} else dbFile.delete();
				}

				DatabaseOpenHelper helper = new DatabaseOpenHelper(this.getContext(), dbName);
				SQLiteDatabase database = helper.getReadableDatabase();
				XmlDocument document = new XmlDocument();
				document.load(xFile);
				MapObject previousObject = this.mapObject;
				this.mapObject = new MapObject(database, document);
				if (previousObject != null) previousObject.destroy();
			} catch (Exception e) {
				throw new GAException(e);
			}
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(element, null, 1400103);
		}
	}

	/**
	 * 保存先パス取得します。
	 *
	 * @return パス
	 */
	protected String getSavePath() {
		// Produces "<path>/<rootName>/" for SDCard, and
		// "<path>/<package>/files/.nomedia/<rootName>/" for Default; other kinds omit "files/".
		// target must already be set.
		StringBuilder builder = this.getBuilder();
		builder.append(this.path.toString());
		builder.append("/");
		if (path != GeoAccessEnum.CachePath.SDCard) {
			builder.append(this.getContext().getPackageName());
			builder.append("/");
			if (path == GeoAccessEnum.CachePath.Default)
				builder.append("files/");
			builder.append(".nomedia/");
		}
		builder.append(this.target.rootName);
		builder.append("/");
		return builder.toString();
	}

	/**
	 * パスStringBuilderを取得します。
	 *
	 * @return StringBuilder
	 */
	protected StringBuilder getBuilder() {
		// Creates the shared builder on first use and empties it before returning.
		if (this.builder == null) {
			this.builder = new StringBuilder();
		}
		this.builder.delete(0, this.builder.length());
		int length = this.builder.length();
		this.builder.delete(0, length);
		return this.builder;
	}

	/**
	 * ビットマップ格子を用いた散乱描画を行います。
	 *
	 * @param canvas
	 *            キャンバス
	 */
	protected void transformDraw(Canvas canvas) {
		// Builds the same trapezoid rows as dev2transform, but raises vs until the grid top is
		// above the view. It then stores 11×11 vertices row by row and warps birdViewBitmap with
		// drawBitmapMesh.
		if (this.transform > 0) {
			int width = this.getWidth();
			int height = this.getHeight();
			int devideWidth = width / DEVIDE_MESH;
			int devideHeight = height / DEVIDE_MESH;
			float[] polyXY = new float[(DEVIDE_MESH + 1) * (DEVIDE_MESH + 1) * 2];

			int offset = (this.transform * 4 * DEVIDE_MESH + devideWidth - devideWidth) / 2;
			double hs = 1;
			double vs = 0;

			for (int i = DEVIDE_MESH; i < this.transform; i += DEVIDE_MESH) {
				hs -= 0.1;
				vs += 0.01;
			}

			double hFactor = height;
			double haFactor = hFactor / 2;

			// 格子の上端が画面上端より上に出るまで縦方向の変化率を調整する
			while (true) {
				double step = 6.0 * vs + hs;
				double vFactor = haFactor;
				for (int i = 5; i > 0; i--) {
					step -= vs;
					vFactor -= devideHeight * step;
				}

				if (vFactor < 0) {
					int index = 0;

					for (int i = 0; i <= DEVIDE_MESH; i++) {
						double dm1x1 = (vFactor - hFactor) * (0 - (-offset));
						double dm2x1 = (0 - height) * (-offset - (-offset));
						double s1 = (dm1x1 - dm2x1) / 2.0;
						double dm1x2 = (0 - (-offset)) * (hFactor - vFactor);
						double dm2x2 = (-offset - width) * (0 - height);
						double sh1 = s1 + (dm1x2 - dm2x2) / 2.0;
						int leftX2 = (int) (-offset + (width - (-offset)) * s1 / sh1);
						int leftY2 = (int) (vFactor + (vFactor - vFactor) * s1 / sh1);
						int nw2_ = (width - leftX2 * 2) / DEVIDE_MESH;

						for (int j = 0; j <= DEVIDE_MESH; j++) {
							polyXY[index] = leftX2;
							index++;
							polyXY[index] = leftY2;
							index++;
							leftX2 += nw2_;
						}

						vFactor += devideHeight * hs;
						hs += vs;
					}
					canvas.drawBitmapMesh(birdViewBitmap, DEVIDE_MESH, DEVIDE_MESH, polyXY, 0, null,
						0, paint);
					break;
				}
				vs += 0.01;
			}
		} else if (zoomBitmap != null && zooming)
			synchronized (this.zoomBitmap) {
				if (this.zoomBitmap != null && !this.zoomBitmap.isRecycled()) {
					canvas.drawBitmap(this.zoomBitmap, this.getLeft(), this.getTop(), paint);
				}
			}
	}

	/**
	 * キャッシュするタイルのリストを作成します。
	 *
	 * @param check
	 */
	protected void createTileList(boolean check) {
	}

	/**
	 * 散乱描画に用いる格子の分割数を取得します。
	 *
	 * @return 分割数
	 */
	public int getDevideMesh() {
		return DEVIDE_MESH;
	}

	/**
	 * リクエスト順に並べ替えた一覧を取得します。
	 *
	 * @return Object[]
	 */
	protected Object[] sortByRequestOrder() {
		return null;
	}

	/**
	 * キャッシュ・タイルのダウンロード結果を受け取ります。
	 */
	@Override
	public void finishImageDownload(Tile tile, Drawable drawable) {
		// Thread.interrupted also clears the flag; an interrupted download thread does not queue a
		// redraw.
		if (!Thread.interrupted())
			this.refresh();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
	 * , int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The snapshots match the old surface size, so they are discarded. The bird's-eye bitmap
		// is rebuilt and the center re-applied so clamping and content offsets use the new size; a
		// size of zero skips both.
		this.cancel();
		if (zoomBitmap != null) this.zoomBitmap.recycle();
		this.zoomBitmap = null;
		if (birdViewBitmap != null) this.birdViewBitmap.recycle();
		birdViewCanvas = null;
		this.birdViewBitmap = null;
		if (width > 0 && height > 0) try {
			this.setTransform(this.transform);
			if (this.center != null) {
				this.setCenterWithScale(this.center, this.scale);
			}
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 地図表示の描画処理を行います。
	 *
	 * @param surfaceHolder
	 *            サーフェスホルダ
	 */
	private void doDraw(SurfaceHolder surfaceHolder) {

		Canvas canvas = null;
		try {
			// lockCanvas returns null when no surface is available. Exceptions during drawing are
			// swallowed, and a locked canvas is always posted.
			canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				onDraw(canvas);
			}
		} catch (Exception e) {
		} finally {
			if (canvas != null) {
				// 描画終了
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * 縮尺分母から地図標準のズームレベルへの変換を行います。
	 *
	 * @param scale
	 *            縮尺分母値
	 * @return ズームレベル
	 */
	protected double convertLevel(double scale) {
		// Walks adjacent scaleLevel pairs, largest denominator first, keeping the latest buildable
		// entry as current. In the bracketing pair, a scale below the midpoint picks next with
		// flag set. With current 50000/level 10 and next 25000/level 11, scale 30000 gives ratio
		// 0.8 and level 10.8, while 45000 gives 10.2. If no pair brackets the scale, the result is
		// 0.
		double result = 0;
		if (this.mapObject != null) {
			int size = this.mapObject.scaleLevel.size() - 1;
			int flag = 0;
			MapScale found = null;
			MapScale current = null;
			MapScale next = null;
			for (int i = 0; i < size; i++) {
				MapScale level = this.mapObject.scaleLevel.get(i);
				if (!level.getNobuild()) current = level;
				if (current != null) {
					next = this.mapObject.scaleLevel.get(i + 1);
					int from = current.getScale();
					int to = next.getScale();
					if (to <= scale && scale < from) {
						if (next.getNobuild()) {
							found = current;
						} else if (scale < (to + (from - to) / 2)) {
							flag = 1;
							found = next;
						} else found = current;
						break;
					}
				}
			}
			int diff = current.getScale() - next.getScale();
			int subt = (int) (current.getScale() - scale);
			double ratio = diff == subt ? 0 : (double) subt / diff;
			if (found != null) {
				result = ratio != 0 ? flag != 0 ? found.getLevel() - 1 + ratio : found.getLevel() + ratio
					: found.getLevel();
			}
			return result;
		}
		return result;
	}

	/**
	 * 非同期通信結果を受け取ります。
	 */
	@Override
	public void onResult(BaseAsyncTask<?, ?, ?> baseAsyncTask) {
		// Ignored after destroy. A non-null download result overwrites the cached XML; otherwise
		// the existing local copy is read. Any failure is printed and the listener is not
		// notified.
		if (!this.isDestroyed()) {
			String result = (String) baseAsyncTask.getResult();
			try {
				if (result != null)
					GAUtil.save(String.format("%s%s", getSavePath(), xmlFile),
						new ByteArrayInputStream(result.getBytes()));
				this.isReady = true;
				this.readLocalFile();

				this.setMapExtent();
				this.refresh();
				if (this.listener != null) {
					this.listener.onReadyState(BaseMap.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the center moves into another Kei, the lower-left corner of that Kei (converted from XY
	 * when its number is not 0) becomes the base point, the tile cache is cleared, and savedKei is
	 * updated. savedKei must be set before virtualL2D, which returns null otherwise. The offsets
	 * and size use unrotated pixel positions of the Kei corners at the current scale.
	 */
	protected void setMapExtent() {

		try {
			Kei kei = this.getKei();
			if (kei != null) {
				int no = kei.getNo();
				DRect extentBL = kei.getExtentBL();
				DRect extentXY = kei.getExtentXY();
				GeoAccessEnum.GeodeticDatum geodetic = this.mapObject.getDatum();
				if (!kei.equals(this.savedKei)) {
					if (no == 0) {
						this.basePoint_BL.x = extentBL.left;
						this.basePoint_BL.y = extentBL.bottom;
					} else {
						this.basePoint_BL.x = extentXY.left;
						this.basePoint_BL.y = extentXY.bottom;
						this.basePoint_BL = CoordinateConverter.xy2bl(this.basePoint_BL, no,
							geodetic);
					}
				}

				// 表示中心のKei区域が変わった場合はタイルキャッシュを破棄する。
				if (!kei.equals(this.savedKei)) {
					synchronized (this.tileCache) {
						this.tileCache.removeAll();
					}
					this.savedKei = kei;
				}

				Point p = this.virtualL2D(this.scale, this.center, this.basePoint_BL, false);
				this.contentOffset.x = Math.abs(p.x);
				this.contentOffset.x += this.getLeft();
				this.contentOffset.y = Math.abs(p.y - this.getHeight());
				this.contentOffset.y -= this.getTop();

				DPoint target = new DPoint();
				if (no == 0) {
					target.x = extentBL.right;
					target.y = extentBL.top;
				} else {
					target.x = extentXY.right;
					target.y = extentXY.top;
					target = CoordinateConverter.xy2bl(target, no, geodetic);
				}
				Point q = this.virtualL2D(this.scale, this.center, target, false);

				this.maxContentSize.width = q.x - p.x;
				this.maxContentSize.height = p.y - q.y;

			}
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

	protected String getCopyrightText() {
		return null;
	}

	protected String getDirectoryPath(int no, int level, int revicedKeyY) {
		return null;
	}

	@Override
	public void destroy() throws DestroyFailedException {
		// Cancels and marks the map destroyed so a late onResult is ignored, then interrupts the
		// draw thread and nulls the executor so refresh does nothing. It then frees the caches,
		// owned bitmaps, map object and label pool, and recycles the background fill through
		// setBackgroundFillImage(null).
		this.cancel();
		this.isDestroyed = true;
		if (this.executor != null) this.executor.shutdownNow();
		this.executor = null;
		this.listener = null;
		tileCache.destroy();

		if (this.zoomBitmap != null) this.zoomBitmap.recycle();
		this.zoomBitmap = null;

		if (this.birdViewBitmap != null) this.birdViewBitmap.recycle();
		this.birdViewCanvas = null;
		this.birdViewBitmap = null;

		if (this.mapObject != null) this.mapObject.destroy();
		this.mapObject = null;
		if (this.copyright != null) this.copyright.recycle();
		this.copyright = null;
		if (this.labelExecutor != null) labelExecutor.shutdownNow();
		labelExecutor = null;
		this.labelLayers = null;

		this.setBackgroundFillImage(null);
	}

	private boolean isDestroyed = false;

	@Override
	public boolean isDestroyed() {
		return this.isDestroyed;
	}

}
