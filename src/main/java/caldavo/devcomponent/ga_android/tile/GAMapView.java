package caldavo.devcomponent.ga_android.tile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.application.GeoAccessImage;
import caldavo.devcomponent.ga_android.application.LayerBase;
import caldavo.devcomponent.ga_android.application.LocalGeoAccessImage;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.overlay.LegendOverlay;
import caldavo.devcomponent.ga_android.overlay.LocationOverlay;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.DatabaseOpenHelper;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.XmlNode;
import caldavo.devcomponent.ga_android.utility.jni.OfflineRendererManager;

public class GAMapView extends ViewGroup implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, Destroyable,
		LocationOverlay.LocationOverlayListener, GeoAccessImage.GeoAccessImageListener,
		LegendOverlay.LegendOverlayListener, BaseMap.BaseMapListener, LabelDeserializerListener {

	/**
	 * Stays null until setMapListener is called; every notification site checks for null first, so
	 * events are simply dropped when there is no listener.
	 */
	private IMapListener mapListener = null;
	/**
	 * Built in init with this view as the listener. dispatchTouchEvent feeds it only while baseMap
	 * is not zooming, and only onFling and onLongPress do real work.
	 */
	private GestureDetector gestureDetector = null;
	// GeoAccessImage
	private GAOverlay gsdbOverlay = null;
	// LocationOverlay
	private LocationOverlay locationOverlay = null;
	// GAImage
	private GeoAccessImage gaImage = null;
	// GAOverlay配列
	private ArrayList<GAOverlay> overlays = new ArrayList<GAOverlay>();
	// 凡例画像
	private LegendOverlay legendOverlay = null;
	// Zoom
	private float zoomScaleFactor = 0.0f;
	// スクローラ
	private Scroller scroller = null;
	// Zoom時のアニメーション
	private ScaleAnimation zoomInAnimation = null;
	private ScaleAnimation zoomOutAnimation = null;
	// 最後にタッチした座標
	private PointF lastTouchPos = null;
	// 押下時に属性のタッチ個所
	private PointF touchDownPos = null;
	// タッチ指本数
	private int touchFingerCount = 0;
	// スクロールを行った際のフラグ
	private boolean isScrolling = false;
	// 背景となる画像
	private BaseMap baseMap = null;
	// 背景情報
	private GAMapViewInfo[] infos = null;
	// 現在背景インデックス
	private int mapIndex = 0;
	// Zoom時の最初の２点間の長さ
	private double zoomBeginBetweenLength = 0;
	// Zoom中ならtrue
	private boolean isZoomMode = false;
	// BirdViewモード中ならtrue
	private boolean isBirdViewMode = false;
	// BirdViewモードの2本の指のタッチ位置
	private PointF pointer1TouchPos = new PointF();
	private PointF pointer2TouchPos = new PointF();
	// BirdViewモードの傾きを保存
	private float preTransformValue = 0;
	// BirdViewモード中の傾き調整値
	private float birdViewTransformFactor = 0.75f;
	// 最後にタッチした経緯度
	private DPoint lastTouchLonlat = null;
	// Zoom開始時の経緯度
	private DPoint zoomStartLonlat = null;
	// Zoom中のピンチの中心点
	private DPoint zoomOffsetLonlat = null;
	// ダブルタップイベント用
	private int tapCount = 0;
	/**
	 * Tap tracking: position 1 is the first ACTION_DOWN of a sequence, position 2 is the latest
	 * ACTION_UP, and position 3 is the second ACTION_DOWN that counts as a double tap.
	 */
	private PointF touchDitectPos1 = null;
	private PointF touchDitectPos2 = null;
	private PointF touchDitectPos3 = null;
	/**
	 * Copied from isDoubleTapTimerChecking on each ACTION_UP, so a single tap is reported only
	 * when a finger lifted while the 300 ms tap timer was still running.
	 */
	private boolean isDoubleTapDitectingActionUp = false;
	private boolean isDoubleTapTimerChecking = false;
	/**
	 * Tolerance in pixels on each axis between tap positions; for example a down at (100,100) and
	 * an up at (125,90) still count as one tap.
	 */
	private float tapDetectsize = 30f;
	/**
	 * Upper bound for setTransform degrees and for the tilt value accumulated by the two-finger
	 * vertical gesture.
	 */
	private int birdviewLimit = 20;
	//バージョン情報
	private ImageView copyrightView = null;

	// センターへの移動
	private int first_map_move_count = 6;// アニメーション第一段階の回数
	/**
	 * Both step counts are overwritten by setCenter(value, true): 3 and 5 for a short move, 14 and
	 * 14 for a long one.
	 */
	private int last_map_move_count = 6;// アニメーション第二段階の回数
	/**
	 * Counts the steps already run by the animated move; the animation ends when it reaches
	 * first_map_move_count + last_map_move_count.
	 */
	private int moveRepeatCount = 0;// 移動繰り返し回数
	/**
	 * Target center of the animated move; the last step snaps exactly onto it.
	 */
	private DPoint toCenter = null;
	/**
	 * Per-step lon/lat change that each animation step subtracts from the center. For example, a
	 * center x of 135.00, a target of 135.56 and 28 steps give a step of -0.02, so subtracting it
	 * moves x 0.02 toward the target each time.
	 */
	private DPoint moveLen = new DPoint(0, 0);// 移動距離
	/**
	 * Scale before the animated move starts; the final step restores it.
	 */
	private int orgScale = 0;
	/**
	 * Peak scale reached halfway through an animated move; it equals orgScale for short moves, so
	 * the scale does not change.
	 */
	private int whileMovingScale = 0;
	/**
	 * Runs the animation steps; destroy clears its queue, so pending steps stop.
	 */
	private Handler mapMoveHandler = new Handler();

	/**
	 * バージョン情報を表示するかどうか
	 */
	private boolean showCopyright = true;
	//凡例画像をタップしたか
	public boolean legendTap = false;
	/**
	 * BirdViewモードかどうか
	 */
	private boolean isBirdviewMode = false;
	/**
	 * 解放されている場合はtrue
	 */
	private boolean isDestroyed = false;

	private TextView copyrightText = null;
	/**
	 * 地点図画像を常に背景のキャッシュに含める場合はtrue
	 */
	private boolean isCacheGSDBLayer = true;

	/**
	 * When null, checkExtentLimit does nothing; otherwise the center is clamped into this
	 * rectangle on every setCenterWithScale.
	 */
	private DRect extentLimit = null;

	/**
	 * Holds {min, max} after setScaleLimit; null means setCenterWithScale and pinch zoom apply no
	 * scale bounds.
	 */
	private int[] scaleLimit = null;

	// 共通辞書
	String baseLabelXml = null;
	// 共通辞書と地図ラベルのDBを管理するためのDB
	SQLiteDatabase gaManagementDB = null;
	// 共通辞書と地図ラベルを読み込むスレッドを管理するThreadPool
	private ExecutorService labelExecutor = null;
	// 共通辞書及び地図ラベルのXmlをデシリアライズする処理のFuture
	private Future<?> initialLabelFuture = null;
	// 全LabelLayerデータ読込の判定用
	int counter = 0;
	/**
	 * counter counts finishDeserialize calls, and length is set by the loader to the number of
	 * Layer nodes; when the two match, labelLayers is sorted once.
	 */
	int length = 0;
	// 共通辞書及び地図ラベルクラス
	private ArrayList<BaseMapLayer> labelLayers = new ArrayList<BaseMapLayer>();
	// 描画オブジェクト
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Time of the last finger lift. One-finger panning is ignored for 500 ms after it, and
	 * ACTION_UP after a drag decides between a full recenter and a plain refresh by comparing
	 * against it.
	 */
	long upTime = System.currentTimeMillis();

	/**
	 * GAMapViewクラスのコンストラクタです。コンテキストを指定します。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public GAMapView(Context context) throws GAException {
		// super must run first. A null context skips init and goes to GAExceptionManager instead,
		// so none of the children are created.
		super(context);
		if (context != null) {
			init();
		} else {// GAException
			// スタックトレースデータを取得
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,
					new String[] { "context" }, 1400701);
		}
	}

	/**
	 * GAMapViewクラスのコンストラクタです。コンテキストを指定します。
	 *
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性セット
	 */
	public GAMapView(Context context, AttributeSet attrs) {
		// The inflation constructors run init without a null check, because the framework supplies
		// the context.
		super(context, attrs);
		init();
	}

	/**
	 * GAMapViewクラスのコンストラクタです。コンテキストを指定します。
	 *
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性セット
	 * @param defStyle
	 *            スタイル
	 */
	public GAMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 初期化メソッド
	 *
	 */
    private void init() {
        // The order matters. The placeholder BaseMap must exist before setGAImage reads its
        // rotation, and locationOverlay is added before any overlay. GAException is only printed,
        // so construction still finishes with whatever was built so far.
        try {
            setOnTouchListener(this);
            setOnClickListener(this);
            setBackgroundColor(Color.LTGRAY);
            scroller = new Scroller(getContext());

            gestureDetector = new GestureDetector(this);

            zoomInAnimation = new ScaleAnimation(1f, 2f, 1f, 2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            zoomOutAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            zoomInAnimation.setDuration(500);
            zoomOutAnimation.setDuration(500);

            // Placeholder built with null info and not added as a child here; setMapIndex later
            // destroys it and replaces it with a real map.
            baseMap = new BaseMap(getContext(), null);
            locationOverlay = new LocationOverlay(getContext());
            locationOverlay.setLocationOverlayListener(GAMapView.this);
            addView(locationOverlay);
            setGAImage(new GeoAccessImage());
        }
        catch (GAException ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * マップのリスナーを設定します。
	 *
	 * @param mapListener
	 *            マップのリスナー
	 */
	public void setMapListener(IMapListener mapListener) {
		this.mapListener = mapListener;
	}

	/**
	 * マップのリスナーを取得します。
	 *
	 * @return マップのリスナー
	 */
	public IMapListener getMapListener() {
		return mapListener;
	}

	/**
	 * キャッシュのファイルサイズの上限値を設定します。
	 *
	 * @param limitSize
	 *            キャッシュのファイルサイズの上限値
	 */
	public void setCacheLimitSize(long limitSize) {
		// Ignored when there is no base map, in which case getCacheLimitSize reports 0.
		if (baseMap != null) {
			baseMap.setCacheLimitSize(limitSize);
		}
	}

	/**
	 * キャッシュのファイルサイズの上限値を取得します。
	 *
	 * @return キャッシュのファイルサイズの上限値
	 */
	public long getCacheLimitSize() {
		if (baseMap != null) {
			return baseMap.getCacheLimitSize();
		}
		else {
			return 0;
		}
	}

	/**
	 * オフラインモードの設定をします。
	 *
	 * @param value
	 *            オフラインモード設定
	 */
	public void setOffline(boolean value) {
		// Acts only on an actual change. The flag is stored inverted on baseMap as online, and the
		// view is redrawn only when switching back to online.
		if (baseMap != null && getOffline() != value) {
			baseMap.setOnline(!value);
			if (value == false) {
				this.invalidate();
			}
		}
	}

	/**
	 * オフラインモードの設定状態を取得します。
	 *
	 * @return オフラインモードの設定状態
	 */
	public boolean getOffline() {
		if (baseMap != null) {
			return !baseMap.getOnline();
		}
		else {
			return false;
		}
	}

	/**
	 * 粗密のキャッシュを行うかを設定します。
	 */
	public void setRoughCache(boolean isRoughCache) {
		if (baseMap != null) {
			// Writes the base map's field directly; setMapIndex reads it back and copies it onto
			// the replacement map.
			baseMap.isRoughCache = isRoughCache;
		}
	}

	/**
	 * 粗密のキャッシュを行うかを取得します。
	 */
	public boolean isRoughCache() {
		if (baseMap != null) {
			return baseMap.isRoughCache;
		}
		else {
			// Falls back to true, the same default setMapIndex uses when there is no previous map.
			return true;
		}
	}

	/**
	 * 地点図画像を背景のキャッシュに含めるかを設定します。
	 */
	public void setThemeLayerCache(boolean isCacheGSDBLayer) {
		// When false, every ACTION_MOVE clears the point-image overlay's bitmap instead of keeping
		// it visible while panning.
		this.isCacheGSDBLayer = isCacheGSDBLayer;
	}

	/**
	 * 地点図画像を背景のキャッシュに含めるかを取得します。
	 */
	public boolean isThemeLayerCache() {
		return this.isCacheGSDBLayer;
	}

	/**
	 * 地図画像を格納しているディレクトリのパスを設定します。
	 *
	 * @param path
	 *            地図画像を格納しているディレクトリのパス
	 * @throws GAException
	 */
	@Deprecated
	public void setUrl(String path) throws GAException {
		// Wraps the single path into a one-element info array of type PFM with root "map", then
		// follows the same path as setGAMapViewInfo, including the reset to index 0.
		GAMapViewInfo info = new GAMapViewInfo();
		info.setUrl(path);
		info.rootName = "map";
		info.type = GeoAccessEnum.DirectoryType.PFM;
		setGAMapViewInfo(new GAMapViewInfo[] { info });
	}

	/**
	 * 地図画像を格納しているディレクトリ情報を設定します。
	 *
	 * @param infos
	 *            地図画像を格納しているディレクトリ情報
	 * @throws GAException
	 */
	public void setGAMapViewInfo(GAMapViewInfo[] infos) throws GAException {
		// 引数が存在すれば処理を行う
		if (infos != null && infos.length > 0) {
			// Stores the caller's array itself, not a copy. setMapIndex(0) then rebuilds the base
			// map from the first entry.
			this.infos = infos;
			setMapIndex(0);
		}
		else {
			// GAExceptionを送出する
			// スタックトレースデータを取得する
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,
					new String[] { "infos" }, 1400705);
		}
	}

	/**
	 * 地図画像を格納しているディレクトリ情報の複製を取得します。
	 *
	 * @return 地図画像を格納しているディレクトリ情報
	 */
	public GAMapViewInfo[] getGAMapViewInfo() {
		// 情報が存在すれば処理を行う
		if (infos != null && infos.length > 0) {
			// Copies element by element, and null entries stay null. The subtype is cast before
			// copy() so its own copy method runs and the copy keeps its type.
			GAMapViewInfo[] temp = new GAMapViewInfo[infos.length];
			for (int i = 0; i < temp.length; i++) {
				if (infos[i] != null) {
					if (infos[i] instanceof NokiaMapInfo) {
						temp[i] = ((NokiaMapInfo)infos[i]).copy();
					}
					else {
						temp[i] = infos[i].copy();
					}
				}
			}
			return temp;
		}
		else {
			return null;
		}
	}

	/**
	 * 現在のMapInfo配列のインデックスを取得します。
	 *
	 * @return 現在のインデックス
	 */
	public int getMapIndex() {
		return mapIndex;
	}

	/**
	 * 表示する背景をインデックスを指定して選択します。
	 *
	 * @param index
	 *            指定する背景のインデックス
	 * @throws GAException
	 */
	public void setMapIndex(int index) throws GAException {
        try {
            // 0 means success, and each failing branch sets a nonzero code that is raised at the
            // end. Any exception inside the try, including one from reflection, is rethrown
            // wrapped in a new GAException.
            int exceptionCode = 0;
            if (infos != null) {
                if (0 <= index && index < infos.length) {
                    // mapIndex is reset before the old map is torn down and set to the requested
                    // index only after the old map and overlays are detached.
                    mapIndex = 0;
                    GeoAccessEnum.CachePath cachePath = GeoAccessEnum.CachePath.Default;
                    float rotate = getRotate();
                    // 以前のBaseMapを破棄する
                    DPoint center = null;
                    int scale = -1;
                    boolean online = true;
                    Bitmap src = null;
                    Bitmap backgroundImage = null;
                    int transform = 0;
                    String labelXML = null;
                    boolean isvisiblelabel = false;
                    boolean israughcache = true;
                    // Captures the old map's cache path, center, scale, online flag, tilt, label
                    // path, label visibility, rough-cache flag and background bitmap so they can
                    // be reapplied to the new map. Without an old map the defaults above are used.
                    if (baseMap != null) {
                        cachePath = baseMap.getCachePath();
                        center = getCenter();
                        scale = getScale();
                        online = !getOffline();
                        transform = getTransform();
                        labelXML = getBaseMapXmlPath();
                        isvisiblelabel = isLabelVisible();
                        israughcache = isRoughCache();
                        src = baseMap.getBackgroundFillImage();
                        if (src != null) {
                            // The background fill is drawn into a new ARGB_8888 bitmap before the
                            // old map is destroyed, so the new map receives this new bitmap rather
                            // than the old map's own object.
                            backgroundImage = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(backgroundImage);
                            canvas.drawBitmap(src, 0, 0, null);
                        }
                        removeView(baseMap);
                        baseMap.destroy();
                    }

                    // GAOverlay配列
                    for (GAOverlay overlay : overlays) {
                        overlay.setBaseMap(null);
                    }
                    locationOverlay.setBaseMap(null);
                    if (gsdbOverlay != null) {
                        gsdbOverlay.setBaseMap(null);
                    }
                    baseMap = null;

                    if (copyrightView != null) {
                        removeView(copyrightView);
                    }
                    copyrightView = null;
                    if (copyrightText != null) {
                        removeView(copyrightText);
                    }
                    copyrightText = null;

                    mapIndex = index;
                    GAMapViewInfo info = infos[mapIndex];
                    // The concrete BaseMap class comes from the DirectoryType. One type needs a
                    // constructor taking its GAMapViewInfo subtype and gets a cast; every other
                    // type uses the (Context, GAMapViewInfo) constructor.
                    Class<?> clazz = info.type.getMapClass();
                    if (info.type == GeoAccessEnum.DirectoryType.NOKIA) {
                        Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class, NokiaMapInfo.class);
                        baseMap = (BaseMap)constructor.newInstance(getContext(), (NokiaMapInfo)info);
                    }
                    else {
                        Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class, GAMapViewInfo.class);
                        baseMap = (BaseMap)constructor.newInstance(getContext(), info);
                    }
                    // The new map gets this view as its listener, and the overlay list, location
                    // overlay and point-image overlay are all pointed at it.
                    baseMap.setBaseMapListener(this);
                    for (GAOverlay myOverlay : overlays) {
                        myOverlay.setBaseMap(baseMap);
                    }
                    locationOverlay.setBaseMap(baseMap);
                    if (gsdbOverlay != null) {
                        gsdbOverlay.setBaseMap(baseMap);
                    }

                    baseMap.online = online;
                    baseMap.isRoughCache = israughcache;
                    // The code is set before setCachePath and cleared only if that call succeeds.
                    // A cache-path failure therefore still finishes building the map and raises
                    // the error only at the end.
                    exceptionCode = 1400502;
                    try {
                        setCachePath(cachePath);
                        exceptionCode = 0;
                    }
                    catch (GAException ex) {
                    }
                    baseMap.setBackgroundFillImage(backgroundImage);
                    this.addView(baseMap, 0);
                    // State is restored only when the old map had a center. Tilt is restored only
                    // when above 0, and setTransform itself does nothing unless bird view mode is
                    // on. Label layers are reattached only when a label XML path was set.
                    if (center != null) {
                        setCenterWithScale(center, scale);
                        if (transform > 0) {
                            setTransform(transform);
                        }
                        setRotate(rotate);
                        if (labelXML != null) {
                            baseMap.setLabelLayers(labelLayers);
                        }
                        baseMap.setLabelVisible(isvisiblelabel);
                    }
                    setCopyright(showCopyright);
                }
                else {
                    // Out-of-range index; a null infos array skips everything and raises nothing.
                    exceptionCode = 1400703;
                }
            }

            if (exceptionCode > 0) {
                // スタックトレースデータを取得する
                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
                GAExceptionManager.getInstance().throwGAException(stackTraceElement, new String[] { "index" }, exceptionCode);
            }
        }
        catch (Exception ex) {
            throw new GAException(ex);
        }
	}

	/**
	 * 背景のキャッシュの格納先のパスを設定します。
	 *
	 * @param cacheMode 背景のキャッシュの格納先のパス
	 * @throws GAException
	 */
	public void setCachePath(GeoAccessEnum.CachePath cacheMode) throws GAException {
		// Silently ignored without a base map, which is why setMapIndex can apply it only after
		// building the new map.
		if (baseMap != null) {
			baseMap.setCachePath(cacheMode);
		}
	}

	/**
	 * 地点画像のクラスを設定します。
	 *
	 * @param gaImage 地点画像のクラス
	 */
	public void setGAImage(GeoAccessImage gaImage) {
		// Destroys the previous image before storing the new one. A non-null image gets the
		// current rotation (truncated to int), a legend overlay created on first use, the offline
		// renderer opened for local images with a non-blank URL, and a fresh render request. Null
		// removes the legend and point-image overlays instead. Any exception is only printed.
		try {
			if (this.gaImage != null) {
				this.gaImage.destroy();
			}

			this.gaImage = gaImage;
			if (this.gaImage != null) {
				float rotate = getRotate();
				this.gaImage.setGeoAccessImageListener(this);
				this.gaImage.gaOptions.setRotate((int)rotate);
				// 凡例レイヤーをセット
				if (legendOverlay == null) {
					legendOverlay = new LegendOverlay(getContext());
					legendOverlay.setGAMapView(this);
					legendOverlay.setLegendListener(this);
					this.addOverlay(legendOverlay);
				}
				legendOverlay.setLayers(this.gaImage.getLayers());

				if (gaImage instanceof LocalGeoAccessImage) {
					String url = gaImage.getUrl();
					if (url != null && url.trim().length() > 0) {
						OfflineRendererManager.open(url);
					}
				}
				refreshGsdbLayer();
			}
			else {
				// 凡例レイヤーを削除
				if (legendOverlay != null) {
					removeOverlay(legendOverlay);
				}
				legendOverlay = null;
				// 地点画像のオーバーレイを削除
				if (gsdbOverlay != null) {
					removeOverlay(gsdbOverlay);
				}
				gsdbOverlay = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 地点画像のクラスを取得します。
	 *
	 * @return 地点画像のクラス
	 */
	public GeoAccessImage getGAImage() {
		return gaImage;
	}

	public LegendOverlay getLegendOverlay() {
		return legendOverlay;
	}

	public boolean getCopyright() {
		return showCopyright;
	}

	public void setCopyright(boolean visible) {
		showCopyright = visible;
		if (copyrightView == null) {
			copyrightView = new ImageView(getContext());
			// -2 and -1 are WRAP_CONTENT and MATCH_PARENT, so the image wraps its bitmap and the
			// text spans the full width.
			addView(copyrightView, -2, -2);
		}
		if (copyrightText == null) {
			copyrightText = new TextView(getContext());
			copyrightText.setPadding(10, 0, 0, 0);
			copyrightText.setTextColor(Color.BLACK);
			addView(copyrightText, -1, -2);
		}
		if (baseMap != null) {
			Bitmap copyRight = baseMap.getCopyright();
			String copyRightText = baseMap.getCopyrightText();
			if (copyRight != null) {
				copyrightView.setImageBitmap(copyRight);
				int height = 20;
				if (copyRightText != null) {
					height += 10;
				}
				int top = getHeight() - (height + copyRight.getHeight());
				copyrightView.layout(0, top, copyRight.getWidth(), top + copyRight.getHeight());
			}
		}

		if (copyrightView != null) {
			int visibility = showCopyright ? View.VISIBLE : View.INVISIBLE;
			copyrightView.setVisibility(visibility);
		}

		if (copyrightText != null) {
			int visibility = showCopyright ? View.VISIBLE : View.INVISIBLE;
			copyrightText.setVisibility(visibility);
		}
	}

	/**
	 * 地図画像以外の背景画像を設定します。
	 *
	 * @param image 背景画像
	 */
	public void setBackgroundFillImage(Bitmap image) {
		// 背景の設定
		if (baseMap != null) {
			baseMap.setBackgroundFillImage(image);
		}
	}

	/**
	 * 地点画像に対する回転角を取得します。
	 *
	 * @return 角度
	 */
	public float getRotate() {
		if (baseMap != null) {
			return baseMap.getRotate();
		}
		else {
			return 0;
		}
	}

	/**
	 * 地点画像に対する回転角を設定します。
	 *
	 * @param value 角度
	 */
	public void setRotate(float value) {
		// Acts only on a change. The point-image overlay is turned by the difference so the old
		// image follows the map until finishGetMapImage replaces it; for example going from 10 to
		// 30 adds 20. Its corners are cleared and a new image is requested with the integer angle.
		float rotate = getRotate();
		if (rotate != value) {
			if (baseMap != null) {
				baseMap.setRotate(value);
			}

			if (gaImage != null) {
				try {
					if (gsdbOverlay != null) {
						gsdbOverlay.rotate += value - rotate;
						gsdbOverlay.setLeftTop(null);
						gsdbOverlay.setRightBottom(null);
					}
					gaImage.gaOptions.setRotate((int)value);
					gaImage.getMapImage(this);
				}
				catch (GAException ex) {
					ex.printStackTrace();
				}
			}
			if (mapListener != null) {
				mapListener.onRotate(this, value);
			}
			invalidate();
		}
	}

	/**
	 * マップの中心の経緯度を取得します。
	 *
	 * @return マップの中心の経緯度座標
	 */
	public DPoint getCenter() {
		if (baseMap != null) {
			return baseMap.getCenter();
		}
		else {
			return null;
		}
	}

	/**
	 * マップの中心の経緯度を設定します。
	 *
	 * @param value
	 *            マップの中心の経緯度座標
	 * @throws GAException
	 */
	public void setCenter(DPoint value) throws GAException {
		setCenter(value, false);
	}

	/**
	 * マップの中心の経緯度を設定します。
	 *
	 * @param  value
	 *             マップの中心の経緯度座標
	 * @param animation
	 *            マップの中心を変える時にアニメーションつけるか
	 * @throws GAException
	 */
	public void setCenter(DPoint value, boolean animation) throws GAException {
		try{
			if(animation){
				// Returns without animating when the target already equals the current center.
				if(getCenter().x ==value.x && getCenter().y ==value.y) return;
				orgScale = getScale();//移動前Scale
				toCenter = value;//移動先Center

				// es becomes the scaleLevel entry just before the current one, or the current one
				// if it is first; if the current entry is never matched, es ends as the last
				// entry. The peak scale is halfway between them: with 25000 current and 50000
				// before it, whileMovingScale = 25000 + 12500 = 37500.
				ArrayList<MapScale> scaleLevel = baseMap.mapObject.scaleLevel;
				double m = baseMap.getScale();
				MapScale bs = baseMap.mapObject.getScale((int)m);
				MapScale es = bs;
				for(MapScale sl:scaleLevel){
					if(sl.equals(bs)){
						break;
					}else{
						es = sl;
					}
				}
				MapScale temp = bs;
				whileMovingScale =  temp.getScale()+((es.getScale() - bs.getScale())/2);//移動の途中最大Scale

				Point basePoint = L2D(getCenter());
				Point centerPoint = L2D(this.toCenter);
				int difX = centerPoint.x-basePoint.x;
				int difY = centerPoint.y - basePoint.y;
				// A target within half the map's width and half its height, measured in device
				// pixels, moves in 3 + 5 steps at a constant scale. Anything farther uses 14 + 14
				// steps that zoom out and back in.
				if((Math.abs(difX) <= Math.abs(baseMap.getWidth())/2 && Math.abs(difY) <= Math.abs(baseMap.getHeight())/2)){
					whileMovingScale = orgScale; first_map_move_count = 3; last_map_move_count = 5;
				}else{
					first_map_move_count = 14; last_map_move_count = 14;
				}
				// The distance is split over all steps, and each step subtracts this amount from
				// the center.
				moveLen.x = (getCenter().x-this.toCenter.x)/(first_map_move_count+last_map_move_count);//移動のＸ距離
				moveLen.y = (getCenter().y-this.toCenter.y)/(first_map_move_count+last_map_move_count);

				// The step counter is reset before the task starts, because MapMoveTimerTask reads
				// it and these shared fields directly.
				moveRepeatCount = 0;
				new MapMoveTimerTask().start();
			}else{
				setCenterWithScale(value, getScale());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The per-step scale deltas are computed once when the task is constructed, using integer
	 * division. For example, 37500 - 25000 over 14 steps gives 892.
	 */
	class MapMoveTimerTask extends Thread{
		int diffScaleFirst = (whileMovingScale - orgScale) / first_map_move_count;
		int diffScaleLast = (whileMovingScale - orgScale) / last_map_move_count;
	    int tmpMovingScale = whileMovingScale;
		@Override
		public void run() {

			// The thread only posts. Each step then runs on the handler's thread and posts
			// the next step 10 ms later.
			mapMoveHandler.post(new Runnable() {
				@Override
				public void run() {

					// The loop always ends with break after one step. An exception is printed and
					// the same step is retried in place.
					while(true){
						try{
							// The final step snaps exactly onto toCenter at the original scale,
							// then reports onScrollFinish.
							if(moveRepeatCount >= first_map_move_count+last_map_move_count){
								setCenterWithScale(toCenter, orgScale);
								if(mapListener != null){
									mapListener.onScrollFinish();
								}
								break;
							}
							// Scale ramp: before the peak step it is orgScale plus diffScaleFirst
							// per step; at exactly step first_map_move_count it is
							// whileMovingScale; after that it shrinks by diffScaleLast per step
							// past the peak. With 14/14 steps and 892: step 13 gives 36596, step
							// 14 gives 37500, step 20 gives 32148.
							tmpMovingScale = whileMovingScale;
							if(moveRepeatCount<first_map_move_count){
								tmpMovingScale = orgScale + diffScaleFirst*moveRepeatCount;

							}else if(first_map_move_count < moveRepeatCount){
								tmpMovingScale -= diffScaleLast*(moveRepeatCount-first_map_move_count);
							}
							// Moves the current center by one step and applies it at the ramped
							// scale.
							DPoint dpoint = getCenter();
							dpoint.x -= moveLen.x;
							dpoint.y -= moveLen.y;
							GAMapView.this.setCenterWithScale(dpoint, tmpMovingScale);
							++moveRepeatCount;
							// The same Runnable reposts itself to run 10 ms later until the step
							// count is reached.
							mapMoveHandler.postDelayed(this, 10);
							break;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			});
		}

	}

	/**
	 * マップの縮尺を取得します。
	 *
	 * @return マップの縮尺
	 */
	public int getScale() {
		// Truncates the base map's scale to int and, unlike most getters here, has no null check
		// on baseMap.
		return (int) baseMap.getScale();
	}

	/**
	 * マップの縮尺を設定します。
	 *
	 * @param value
	 *            マップの縮尺
	 * @throws GAException
	 */
	public void setScale(float value) throws GAException {
		// Keeps the current center, so the extent clamp and the point-image refresh in
		// setCenterWithScale still apply.
		setCenterWithScale(getCenter(), value);
	}

	/**
	 * マップのレベルを取得します。
	 *
	 * @return マップのレベル
	 */
	public double getLevel() {
		return baseMap.getLevel();
	}

	/**
	 * MapScaleの縮尺の情報が格納された配列を取得します。
	 *
	 * @return 縮尺配列
	 */
	public MapScale[] getScaleArray() {
		if (baseMap != null) {
			return baseMap.getScaleArray();
		}
		else {
			return null;
		}
	}

	/**
	 * 縮尺配列内の現在の縮尺のインデックスを取得します。
	 *
	 * @return 縮尺配列内の現在の縮尺のインデックス
	 */
	public int getScaleIndex() {
		if (baseMap != null) {
			return baseMap.getScaleIndex();
		}
		else {
			return -1;
		}
	}

	public DRect getExtent() {
		if (baseMap != null) {
			return baseMap.getExtent();
		}
		else {
			return null;
		}
	}

	public void setExtent(DRect value) throws GAException {
		if (baseMap != null) {
			baseMap.setExtent(value);
		}
	}

	public void setExtentLimit(DRect value) {
		this.extentLimit = value;
	}

	public DRect getExtentLimit() {
		return extentLimit;
	}

	/**
	 * Clamps the given point in place, each axis on its own, and returns whether any axis was
	 * clamped. y is kept between top and bottom, so top is the lower bound. Example: left 135 and
	 * right 140 turn x = 141 into 140 and return true.
	 */
	protected boolean checkExtentLimit(DPoint centerLonlat) {
		DRect limit = getExtentLimit();
		if (limit == null) {
			return false;
		}

		boolean hit = false;
		if (centerLonlat.x < limit.left) {
			centerLonlat.x = limit.left;
			hit = true;
		}
		if (centerLonlat.x > limit.right) {
			centerLonlat.x =  limit.right;
			hit = true;
		}

		if (centerLonlat.y < limit.top) {
			centerLonlat.y = limit.top;
			hit = true;
		}
		if (centerLonlat.y > limit.bottom) {
			centerLonlat.y = limit.bottom;
			hit = true;
		}

		return hit;
	}

	public void setScaleLimit(int min, int max) {
		scaleLimit = new int[] { min, max };
	}

	public int[] getScaleLimit() {
		return scaleLimit;
	}

	/**
	 * Returns true when the scale falls outside the inclusive [min, max] range; with no limit set,
	 * nothing is out of range.
	 */
	protected boolean isScaleLimit(int scale) {
		int[] scales = getScaleLimit();
		if (scales == null) {
			return false;
		}

		if (scale > scales[1] || scale < scales[0]) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * マップの中心と縮尺を設定します。
	 *
	 * @param centerLonlat
	 *            マップの中心の経緯度座標
	 * @param scale
	 *            マップの縮尺
	 */
	public void setCenterWithScale(DPoint centerLonlat, float scale) throws GAException {
		// 縮小上限に到達
		if (isScaleLimit((int)scale)) {
			// Pulls the scale back to the nearest bound; for example limits {1000, 100000} turn
			// 250000 into 100000.
			int[] scaleLinit = getScaleLimit();
			if (scale > scaleLinit[1]) {
				scale = scaleLinit[1];
			}
			else if (scale < scaleLinit[0]) {
				scale = scaleLinit[0];
			}
		}

		// 範囲制限に達しているか
		checkExtentLimit(centerLonlat);

		// The center has already been clamped in place, so the caller's DPoint is changed too.
		if (baseMap != null) {
			baseMap.setCenterWithScale(centerLonlat, scale);
		}
		invalidate();
		// The point image is not re-requested during a one-finger drag; ACTION_UP refreshes it
		// when the drag ends.
		if(isScrolling == false){
			if (gaImage != null) {
				gaImage.getMapImage(this);
			}
		}
	}

	/**
	 * ロケーションの画像を設定します。
	 *
	 * @param image
	 *            画像
	 */
	public void setLocationImage(Bitmap image) {
		locationOverlay.setAnnotationImage(image);
	}

	/**
	 * ロケーションの取得を行うかを設定します。
	 *
	 * @param value
	 *            ロケーションの取得を行う場合はtrue
	 */
	public void setUpdateLocation(boolean value) {
		locationOverlay.setOnLocation(value);
	}

	public void canShowUserLocationCallout(boolean show_location_info) {
		locationOverlay.canShowUserLocationCallout(show_location_info);
	}

	/**
	 * 水平面に対する背景の傾きを設定します。BirdViewモードでない場合は何もしません。
	 *
	 * @param degree
	 *            0以上birdviewLimit以下の傾き
	 * @throws GAException
	 */
	public void setTransform(int degree) throws GAException {
		// Silently does nothing unless setBirdviewMode(true) was called. isBirdviewMode is that
		// API flag, while isBirdViewMode only marks a tilt gesture in progress. Degrees outside
		// 0..birdviewLimit inclusive raise an exception instead.
		if (!isBirdviewMode) {
			return;
		}

		// 例外情報の初期化
		int exceptionCode = 0;
		// 値が範囲内の場合
		if (0 <= degree && degree <= birdviewLimit) {
			// The listener is notified only after the map's tilt has been changed.
			baseMap.setTransform(degree);
			if (mapListener != null) {
				mapListener.onTransformChanged(degree);
			}
			invalidate();
		}
		else {
			exceptionCode = 1400700;
		}

		// Exceptionが発生している場合
		if (exceptionCode > 0) {
			// スタックトレースデータを取得する
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			// 例外を送出する
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,
					new String[] { "degree" }, exceptionCode);
		}
	}

	/**
	 * 水平面に対する背景の傾きの度数を取得します。
	 */
	public int getTransform() {
		// No null check on baseMap, unlike most getters here.
		return baseMap.getTransform();
	}

	public void setThreadLimit(int value) {
		if (baseMap != null) {
			baseMap.setThreadLimit(value);
		}
	}

	public void setBirdviewMode(boolean value) {
		// Turning the mode off flattens the tilt first, while the flag is still true, because
		// setTransform returns immediately once the flag is false.
		if (value == false) {
			if (baseMap != null && baseMap.transform > 0) {
				try {
					setTransform(0);
				}
				catch (GAException ex) {
					ex.printStackTrace();
				}
			}
		}
		this.isBirdviewMode = value;
	}

	public boolean getBirdViewMode() {
		return this.isBirdviewMode;
	}

	/**
	 * オーバーレイをインデックスを指定して取得します。
	 *
	 * @param index
	 *            オーバーレイのインデックス
	 * @return インデックスに応じたオーバーレイ
	 * @throws GAException
	 */
	public GAOverlay getOverlay(int index) throws GAException {
		// An out-of-range index goes to GAExceptionManager, and overlay stays null.
		GAOverlay overlay = null;

		// インデックスが有効範囲の場合
		if (0 <= index && index < overlays.size()) {
			overlay = overlays.get(index);
		}
		else {
			// スタックトレースデータを取得
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			// 例外送出
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,
					new String[] { "index" }, 1400703);
		}

		return overlay;
	}

	/**
	 * オーバーレイの配列を取得します。
	 *
	 * @return オーバーレイの配列
	 */
	public GAOverlay[] getOverlays() {
		// 要素数の取得
		int count = overlays.size();
		// A new array holding the same overlay objects, so changes to the array do not affect the
		// internal list.
		GAOverlay[] items = new GAOverlay[count];
		// 作成したArrayListからコピーする
		for (int i = 0; i < count; i++) {
			items[i] = this.overlays.get(i);
		}

		return items;
	}

	/**
	 * オーバーレイ追加API
	 *
	 * @param value
	 *            追加するオーバーレイ
	 */
	public void addOverlay(GAOverlay value) throws GAException {
		if (value != null) {
			// The overlay goes both into the touch-dispatch list and into the view tree at full
			// size. It is appended after existing children, so it draws above them.
			overlays.add(value);
			value.setBaseMap(baseMap);
			this.addView(value, new LayoutParams(-1, -1));
		}
		else {
			// スタックトレースデータを取得
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			// 例外送出
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,
					new String[] { "overlay" }, 1400701);
		}
	}

	/**
	 * オーバーレイ削除API
	 *
	 * @param value
	 *            削除するオーバーレイ
	 */
	public void removeOverlay(GAOverlay value) throws GAException {
		if (value != null) {
			// Removes the overlay both from the touch list and from the view tree; it is not
			// destroyed.
			overlays.remove(value);
			this.removeView(value);
		}
		else {
			// スタックトレースデータを取得
			StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
			// 例外送出
			GAExceptionManager.getInstance().throwGAException(stackTraceElement,
					new String[] { "overlay" }, 1400701);
		}
	}

	/**
	 * オーバーレイを全て削除します。
	 */
	public void removeAllOverlays() {
		// Removes the views and clears the list without destroying the overlays.
		for (GAOverlay myOverlay : overlays) {
			this.removeView(myOverlay);
		}
		overlays.clear();
	}

	// /////////////////////////////////////////////
	// デバイス座標と経緯度相互変換API
	// /////////////////////////////////////////////
	/**
	 * 経緯度をデバイス座標に変換します。
	 *
	 * @param value
	 *            経緯度座標
	 * @return デバイス座標
	 * @throws GAException
	 */
	public Point L2D(DPoint value) throws GAException {
		// Returns null without a base map, so callers must check the result.
		Point point = null;
		if (baseMap != null) {
			point = baseMap.L2D(value);
		}

		return point;
	}

	/**
	 * デバイス座標を経緯度に変換します。
	 *
	 * @param value
	 *            デバイス座標
	 * @return 経緯度座標
	 * @throws GAException
	 */
	public DPoint D2L(Point value) throws GAException {
		DPoint point = null;
		if (baseMap != null) {
			point = baseMap.D2L(value);
		}

		return point;
	}

	/**
	 * -1 when there is no base map or the map has no Kei.
	 */
	public int getKei() {
		if(baseMap != null){
			Kei kei = baseMap.getKei();
			if(kei != null)
				return kei.getNo();
		}
		return -1;
	}

    public void setBaseMapXmlPath(String value) throws GAException {
        // A null path and the path already loaded are both ignored; a path to a file that does not
        // exist raises an exception.
        if (value != null) {
            if (!value.equals(baseLabelXml)) {
                // 指定のPathにファイルが存在しなければ、例外を送出する
                if (new File(value).exists()) {
                    // Busy-waits in 1 ms sleeps for the previous loader task, then shuts down the
                    // label pool and waits without a time limit for the queued deserializers, so
                    // no earlier task is still running when the old layers are cleared.
                    if (initialLabelFuture != null) {
                        while (true) {
                            try {
                                Thread.sleep(1);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (initialLabelFuture.isDone()) {
                                break;
                            }
                        }
                    }
                    initialLabelFuture = null;
                    if (labelExecutor != null) {
                        labelExecutor.shutdown();
                        try {
                            labelExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // 既にラベルが存在していれば全て破棄する
                    synchronized (labelLayers) {
                        for (BaseMapLayer _layer : labelLayers) {
                            try {
                                _layer.destroy();
                            }
                            catch (DestroyFailedException e) {
                                e.printStackTrace();
                            }
                        }
                        labelLayers.clear();
                    }
                    // SQLiteDatabaseが開いていたら閉じる
                    if (gaManagementDB != null && gaManagementDB.isOpen()) {
                        gaManagementDB.close();
                    }
                    gaManagementDB = null;
                    baseLabelXml = value;
                    // counter restarts at 0 here; length is set by the loader once it has counted
                    // the Layer nodes.
                    counter = 0;
                    // ３つのスレッドを作成
                    labelExecutor = Executors.newFixedThreadPool(3);
                    // 共通辞書及び地図ラベルをXmlからデシリアライズするスレッドを作成
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // LayerSetXmlを読込
                            XmlDocument xml = new XmlDocument();
                            // The loader reads the path from baseLabelXml when it runs, not from
                            // the method argument.
                            xml.load(baseLabelXml);

                            // RootDir情報取得
                            XmlNode[] rootnodes = xml.getElementsByTagName("RootDirs");

                            // gaManagementDBを開く
                            if (rootnodes.length != 0) {
                                // The management DB path is the inner text of the first child of
                                // the first RootDirs node. Without one, gaManagementDB stays null
                                // and every layer receives null.
                                XmlNode[] dbnodes = rootnodes[0].getChildNodes();
                                if (dbnodes.length != 0) {
                                    XmlNode dbnode = dbnodes[0];
                                    DatabaseOpenHelper dataHelper = new DatabaseOpenHelper(getContext(), dbnode.innerText);
                                    gaManagementDB = dataHelper.getReadableDatabase();
                                }
                            }

                            // Layerを取得
                            XmlNode[] layernodes = xml.getElementsByTagName("Layer");

                            // Layerをループ
                            length = layernodes.length;
                            // length is set before any task is submitted, so finishDeserialize
                            // cannot see an old count. Each Layer node is deserialized on the
                            // 3-thread pool and reported back through finishDeserialize on a pool
                            // thread.
                            for (XmlNode layernode : layernodes) {
                                LabelDeserializer labelDeserializer = new LabelDeserializer();
                                labelDeserializer.node = layernode;
                                labelDeserializer.listener = GAMapView.this;
                                // デシリアライズを開始
                                labelExecutor.submit(labelDeserializer);
                            }
                        }
                    };
                    // 共通辞書及び地図ラベルをXmlからデシリアライズするスレッドを開始
                    ExecutorService initialExecutor = Executors.newSingleThreadExecutor();
                    // The single-thread executor runs the loader, and shutdown right after submit
                    // lets it finish and then exit. The future is kept so the next call and
                    // destroy can wait for it.
                    initialLabelFuture = initialExecutor.submit(runnable);
                    initialExecutor.shutdown();
                }
                else {
                    // スタックトレースデータを取得
                    StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
                    // 例外送出
                    GAExceptionManager.getInstance().throwGAException(stackTraceElement,
                            new String[] { "path" }, 1400103);
                }
            }
        }
    }


	public String getBaseMapXmlPath() {
		return baseLabelXml;
	}

	public void setLabelVisible(boolean visible) {
		if (baseMap != null) {
			baseMap.setLabelVisible(visible);
		}
	}

	public boolean isLabelVisible() {
		if (baseMap != null) {
			return baseMap.isLabelVisible();
		}
		else {
			return false;
		}
	}

	/**
	 * Euclidean distance in pixels; for example (0,0) to (30,40) gives 50.
	 */
	private float calcDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 各コントロールのレイアウトを行う
		int count = getChildCount();
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		int extra = 50;
		if (copyrightText != null) {
			paint.setTextSize(copyrightText.getTextSize());
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			extra = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent) + 5;
		}

		for (int i = 0; i < count; i++) {
			View view = this.getChildAt(i);
			// バージョン表示画像
			if (view.equals(copyrightView)) {
				if (baseMap != null) {
					Bitmap copyRight = baseMap.getCopyright();
					if (copyRight != null) {
						int top = viewHeight - (extra + copyRight.getHeight());
						view.layout(0, top, copyRight.getWidth(), top + copyRight.getHeight());
					}
				}
			}
			else if (view.equals(copyrightText)) {
				if (baseMap != null) {
					String copyRightText = baseMap.getCopyrightText();
					paint.setTextSize(copyrightText.getTextSize());
					if (copyRightText != null) {
						copyrightText.setText(copyRightText);
					}
					int top = copyrightView.getBottom();
					view.layout(0, top, viewWidth, top + extra);
				}
			}
			else {
				view.layout(0, 0, viewWidth, viewHeight);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child is measured with this view's own specs, matching onLayout giving most
		// children the full area.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// UI部品を配置
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = this.getChildAt(i);
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// A disabled view consumes the event and does nothing with it.
		if (!isEnabled()) {
			return true;
		}

		touchFingerCount = event.getPointerCount();

		// タッチ座標デバイス情報
		Point touchPoint = null;

		// タッチイベントを処理したか
		boolean result = false;

		// The legend gets the first chance, and if it handles the event nothing else sees it.
		// Otherwise the location overlay and every other overlay all receive the event, and any
		// one returning true claims it.
		if (legendOverlay != null) {
			result = legendOverlay.onTouch(legendOverlay, event);
		}

		if (!result) {
			result = locationOverlay.onTouch(locationOverlay, event);
			for (GAOverlay overlay : overlays) {
				if (!overlay.equals(legendOverlay)) {
					boolean flag  = overlay.onTouch(overlay, event);
					if (!result) {
						result = flag;
					}
				}
			}

			if (!result) {
				// Map gestures run only when no overlay claimed the event. The switch uses the raw
				// action, so the pointer cases match only the constants for pointer indices 0 and
				// 1, and pi is taken from that same value.
				super.onTouchEvent(event);
				// タッチイベントの種類を取得
				int action = event.getAction();
				// ピボットインデックスを取得
				int pi = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				// タッチイベントのタイプ別処理
				switch (action) {

				// Stores the down position both as the tap origin and as the pan reference, plus
				// its lon/lat for the first pan delta.
				case MotionEvent.ACTION_DOWN:
					try {
						touchDownPos = new PointF(event.getX(), event.getY());
						lastTouchPos = new PointF(touchDownPos.x, touchDownPos.y);
						lastTouchLonlat = baseMap.D2L(new Point((int) touchDownPos.x,
								(int) touchDownPos.y));
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}

					// The first down of a sequence starts a 300 ms Timer. Its result is posted
					// back through a Handler created on this thread, so the listener runs on this
					// thread rather than the timer thread.
					if(tapCount == 0){
						touchDitectPos1 = new PointF(touchDownPos.x, touchDownPos.y);
						final Handler handler = new Handler();
						final Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							public void run() {
								timer.cancel();
								handler.post(new Runnable() { public void run() {
									if(isEnabled() && mapListener != null){
										// One tap is reported as mapTapped only if a finger lifted
										// during the window within 30 px of the down. Two or more
										// taps are reported as onDoubleTap only if the second down
										// landed within 30 px of the first.
										if(tapCount==1){
											if(isDoubleTapDitectingActionUp == true){
												if(Math.abs(touchDitectPos1.x - touchDitectPos2.x) < tapDetectsize
														&& Math.abs(touchDitectPos1.y - touchDitectPos2.y) < tapDetectsize){
													mapListener.mapTapped(lastTouchLonlat);
												}	}
										}else if(tapCount >= 2){
											if(Math.abs(touchDitectPos1.x - touchDitectPos3.x) < tapDetectsize
													&& Math.abs(touchDitectPos1.y - touchDitectPos3.y) < tapDetectsize){
												mapListener.onDoubleTap(lastTouchLonlat);//ダブルタップ
											}
										}
									}
										// The tap state is reset after every window, reported or
										// not, so the next down starts a new sequence.
										tapCount = 0;
										isDoubleTapDitectingActionUp = false;
										isDoubleTapTimerChecking = false;
									}});
								}
							};
						timer.schedule(task, 300);
						isDoubleTapTimerChecking = true;
						tapCount++;
					}else if(touchDitectPos2 != null){
						if(Math.abs(touchDitectPos1.x - touchDitectPos2.x) < tapDetectsize
								&& Math.abs(touchDitectPos1.y - touchDitectPos2.y) < tapDetectsize){
							touchDitectPos3 = new PointF(touchDownPos.x, touchDownPos.y);
							tapCount++;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Ending a drag: if the last lift was more than 500 ms ago, setCenter runs
					// again with isScrolling already false, which re-requests the point image, and
					// onScrollFinish is reported. A drag ending sooner only refreshes the point
					// image.
					if (isScrolling) {
						isScrolling = false;
						if (500 < (System.currentTimeMillis() - upTime)) {
							try {
								this.setCenter(baseMap.center);
							}
							catch (GAException e1) {
								e1.printStackTrace();
							}
							if (mapListener != null) {
								mapListener.onScrollFinish();
							}
						}
						else {
							refreshGsdbLayer();
						}
					}
					// Every lift resets the 500 ms pan guard and records the lift position for tap
					// detection.
					upTime = System.currentTimeMillis();
					isDoubleTapDitectingActionUp = isDoubleTapTimerChecking;
					touchDitectPos2 = new PointF(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					// 凡例を移動させない
					if(legendTap) return false;

					// Location情報を初めて取得する等の理由でnullの場合
					if(lastTouchLonlat == null){
						// Nothing to pan from when the down position could not be converted.
						return false;
					}
					GAOverlay gsdbOverlay = this.gsdbOverlay;
					// With theme-layer caching off, the point image is hidden while the map moves
					// and reappears when it is re-requested.
					if (gsdbOverlay != null && !isCacheGSDBLayer) {
						gsdbOverlay.setLayerImage(null);
					}
					// 1本指の場合
					if (touchFingerCount == 1) {
						try {
							// Panning is ignored within 500 ms of the last lift, including the
							// pointer lift that ends a pinch.
							if (500 < (System.currentTimeMillis() - upTime)) {
								// 指先の取得
								// pivotIndex=0はデフォルトのピボットインデクックス
								touchPoint = new Point((int) event.getX(), (int) event.getY());
								// The pan uses the lon/lat difference between the current and
								// previous finger positions, and the center moves the opposite
								// way. If the finger's lon/lat x grows by 0.01, the center x drops
								// by 0.01 and the map follows the finger.
								DPoint newLonlat = baseMap.D2L(touchPoint);

								// 移動量の算出
								double deltaX = newLonlat.x - lastTouchLonlat.x;
								double deltaY = newLonlat.y - lastTouchLonlat.y;

								// 新しい中心座標を取得
								DPoint newCenter = getCenter();
								newCenter.x -= deltaX;
								newCenter.y -= deltaY;

								// スクロールを行った際にtrueを入れる
								isScrolling = true;

								// 中心経緯度を設定
								this.setCenter(newCenter);
								// イベントの発生
								if (mapListener != null) {
									mapListener.onScrollMap();
								}

								lastTouchPos = new PointF(event.getX(), event.getY());
								// Re-read after the center moved, so the next delta is measured
								// against the map as now drawn.
								lastTouchLonlat = baseMap.D2L(new Point(
										(int) lastTouchPos.x,
										(int) lastTouchPos.y));
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

					}
					// 2本以上の指を検知した場合
					else if (touchFingerCount >= 2) {
						// Pinch zoom, skipped while a tilt gesture is active.
						if (!isBirdViewMode){//ピンチイン・ピンチアウト操作
						try {
								// ２点のデバイス座標を取得
								float pointX1 = Math.min(event.getX(0), event.getX(1));
								float pointY1 = Math.min(event.getY(0), event.getY(1));
								float pointX2 = Math.max(event.getX(0), event.getX(1));
								float pointY2 = Math.max(event.getY(0), event.getY(1));
								// ２点の経緯度を取得
								DPoint beginLonlat = D2L(new Point((int) pointX1,/* top */(int) pointY1));
								DPoint endLonlat = D2L(new Point((int) pointX2,/* bottom */(int) pointY2));
								// D2L returns null without a base map, and then this move is
								// skipped.
								if (beginLonlat != null && endLonlat != null) {
									// ２点間の距離を算出
									double _length = calcDistance(pointX1, pointY1, pointX2, pointY2);
									// 距離の変化量
									double _percent = zoomBeginBetweenLength - _length;
									// 中心経緯度
									DPoint offserCenter = new DPoint(beginLonlat.x + ((endLonlat.x - beginLonlat.x) / 2.0),
											beginLonlat.y + ((endLonlat.y - beginLonlat.y) / 2.0));

									// Zoom前に20以上変化があったら
									if (Math.abs(_percent) >= 20.0f && !isZoomMode) {
										// Animation
										if (!isZoomMode) {
											// baseMapもZoomMode
											baseMap.setZoomMatrix(1.0f, 1.0f, 0f, 0f, true);
										}
										// Zoom mode starts once the finger distance has changed by
										// 20 px since the pointer went down. The factor resets to
										// 1, and the pivot and base length are anchored.
										isZoomMode = true;
										// Zoomの初期化
										zoomScaleFactor = 1.0f;
										zoomStartLonlat = new DPoint(offserCenter.x,
												offserCenter.y);
										zoomBeginBetweenLength = _length;
									}
									// ZoomModeの場合
									if (isZoomMode) {
										// ２本の指の現在位置を計算して保存
										double Distance = _length / zoomBeginBetweenLength;
										// The ratio is taken against the previous move, and the
										// base length is updated every time, so the factors
										// multiply: 200 to 220 px gives 1.1, then 220 to 242 px
										// gives 1.21 in total.
										zoomBeginBetweenLength = _length;
										// 現在の縮尺を取得
										double currentScale = baseMap.getScale();
										// 累積の拡大率
										double totalFactor = zoomScaleFactor * Distance;
										// ZoomOut
										if (totalFactor < 1) {
											// Zooming out this is also scale/factor, so 10000 at
											// factor 0.8 gives 12500. Zooming in it is
											// scale/factor, so 10000 at factor 2 gives 5000. The
											// result is only checked against the limits here. The
											// real scale changes when a finger is lifted.
											currentScale = currentScale / totalFactor;
										}
										// ZoomIn
										else {
											currentScale = currentScale / totalFactor;
										}
										// 縮尺縮小限界にいたっていないか
										if (baseMap.scaleValidate(currentScale)
												&& !isScaleLimit((int)currentScale)) {
											// 拡大率の更新
											zoomScaleFactor = (float)(zoomScaleFactor * Distance);

											// オフセット位置の変更
											zoomOffsetLonlat = new DPoint(offserCenter.x, offserCenter.y);
											// When zoomed in, the offset is mirrored about the
											// start pivot: offset = start - (current - start). A
											// start x of 135.00 and a current x of 135.01 give
											// 134.99.
											if (1 < zoomScaleFactor) {
												zoomOffsetLonlat.x = zoomStartLonlat.x - (zoomOffsetLonlat.x - zoomStartLonlat.x);
												zoomOffsetLonlat.y = zoomStartLonlat.y - (zoomOffsetLonlat.y - zoomStartLonlat.y);
											}

											// Only the zoom matrix changes during the pinch; the
											// real scale and center are set when a finger lifts.
											Point offsetDevice = baseMap.L2D(zoomOffsetLonlat);

											// baseMapの拡大用のマトリクスを変更
											baseMap.setZoomMatrix(zoomScaleFactor,
													zoomScaleFactor,
													(float) offsetDevice.x,
													(float) offsetDevice.y, false);
											invalidate();
										}
									}
								}
							}
							catch (GAException ex) {
								ex.printStackTrace();
							}
						}
						// Tilt is considered only while not pinch-zooming. Despite their names,
						// both values are vertical distances, and the tilt gesture starts once
						// each finger has moved at least 20 px vertically from its pointer-down
						// position.
						if (!isZoomMode){// pinch in・pinch out中は鳥瞰モードに入らない
							// Bird view
							if (!isBirdViewMode){
								float pointX1_tmpforBV = pointer1TouchPos.y; float pointX2_tmpforBV = event.getY(0);
								float pointY1_tmpforBV = pointer2TouchPos.y; float pointY2_tmpforBV = event.getY(1);
								pointX1_tmpforBV = Math.abs(pointX1_tmpforBV - pointX2_tmpforBV);
								pointY1_tmpforBV = Math.abs(pointY1_tmpforBV - pointY2_tmpforBV);
								if (pointX1_tmpforBV >= 20f && pointY1_tmpforBV >= 20f) {
									isBirdViewMode = true;
									preTransformValue = getTransform();
								}
							}
							// Each move adds -0.75 degrees when finger 0 is above its start and
							// +0.75 otherwise, clamped to 0..birdviewLimit. The float total
							// carries the fractions, and setTransform gets the int part: 5 plus
							// three downward moves is 7.25, applied as 7.
							if (isBirdViewMode){
								float pointX1 = pointer1TouchPos.y - event.getY(0);
								float factorValue = 0f;

								if(pointX1 > 0){
									factorValue = -birdViewTransformFactor;
								}
								else{
									factorValue = birdViewTransformFactor;
								}

								// 傾きの取得
								float transform = preTransformValue + factorValue;
								if (transform >= birdviewLimit) {
									transform = birdviewLimit;
								}
								else if (transform <= 0) {
									transform = 0;
								}
								preTransformValue = transform;

								// 傾きの設定
								try {
									setTransform((int) transform);
								}
								catch (GAException ex) {
									ex.printStackTrace();
								}
							}
						}
					}
					break;
				// Lifting a finger ends the gestures. The pinch turns into a real scale of current
				// / factor; 10000 at factor 1.25 becomes 8000.
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_POINTER_1_UP:
					upTime = System.currentTimeMillis();
					// Zoomモードを終了
					if (isZoomMode) {
						try {
							// ２点のデバイス座標を取得
							float pointX1 = Math.min(event.getX(0), event.getX(1));
							float pointY1 = Math.min(event.getY(0), event.getY(1));
							float pointX2 = Math.max(event.getX(0), event.getX(1));
							float pointY2 = Math.max(event.getY(0), event.getY(1));

							// 経緯度に変換
							DPoint beginLonlat = D2L(new Point((int) pointX1,/* top */
									(int) pointY1));
							DPoint endLonlat = D2L(new Point((int) pointX2,/* bottom */
									(int) pointY2));

							// Zoomの縮尺を変更
							double currentScale = baseMap.getScale();
							double changeScale = currentScale / zoomScaleFactor;

							DPoint baseCenter = getCenter();
							DPoint pivotCenterLonlat = new DPoint(beginLonlat.x
									+ ((endLonlat.x - beginLonlat.x) / 2.0),
									beginLonlat.y + ((endLonlat.y - beginLonlat.y) / 2.0));

							// ２本の座標に応じてオフセットを算出
							if (1 < zoomScaleFactor) {
								pivotCenterLonlat.x = zoomStartLonlat.x
										- (pivotCenterLonlat.x - zoomStartLonlat.x);
								pivotCenterLonlat.y = zoomStartLonlat.y
										- (pivotCenterLonlat.y - zoomStartLonlat.y);
							}
							// デバイスの中点から計算した位置ではなく、座標から中心座標を作成し、最終的に中心座標を変更する
							double distanceLonlatX = pivotCenterLonlat.x - baseCenter.x;
							double deltaLonlatX = distanceLonlatX / zoomScaleFactor;
							double offsetLonlatX = distanceLonlatX - deltaLonlatX;
							double lastCenterLonlatX = baseCenter.x + offsetLonlatX;

							double distanceLonlatY = pivotCenterLonlat.y - baseCenter.y;
							double deltaLonlatY = distanceLonlatY / zoomScaleFactor;
							double offsetLonlatY = distanceLonlatY - deltaLonlatY;
							double lastCenterLonlatY = baseCenter.y + offsetLonlatY;

							DPoint lastCenterLonlat = new DPoint(lastCenterLonlatX,
									lastCenterLonlatY);

							// GSDBのオーバーレイをクリア
							if (this.gsdbOverlay != null) {
								// The old point image is cleared before the rescale;
								// setCenterWithScale then requests a new one.
								this.gsdbOverlay.setLayerImage(null);
							}

							this.setCenterWithScale(lastCenterLonlat, (int) changeScale);

							if (isEnabled()) {
								if (mapListener != null) {
									mapListener.onScaleChanged();
								}
							}
						}
						catch (GAException ex) {
							ex.printStackTrace();
						}
						upTime = System.currentTimeMillis();
						isZoomMode = false;
					}
					// The tilt accumulated during the gesture is applied once more as its int
					// part.
					if (isBirdViewMode) {
						isBirdViewMode = false;
						// 傾き設定
						try {
							setTransform((int) preTransformValue);
						}
						catch (GAException ex) {
							ex.printStackTrace();
						}
					}

					// 前回指先位置の指定
					// 残っている指のindexを指定して座標取得
					int anotherPivot = 0;
					// The pan reference moves to the finger that stays down, of indices 0 and 1,
					// so a one-finger drag continuing after the pinch does not jump.
					if (pi == 0) {
						anotherPivot = 1;
					}
					lastTouchPos = new PointF(event.getX(anotherPivot),
							event.getY(anotherPivot));

					int pivotIndex = 0;
					if (pi != 0) {
						pivotIndex = 1;
					}
					touchDownPos = new PointF(event.getX(pivotIndex),
							event.getY(pivotIndex));
					try {
						lastTouchLonlat = baseMap.D2L(new Point((int) lastTouchPos.x,
								(int) lastTouchPos.y));
					}
					catch (GAException ex) {
						ex.printStackTrace();
					}
					break;
				// Records the starting finger distance for the 20 px pinch threshold and both
				// positions for tilt detection.
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_1_DOWN:
					// ２本指でのタッチを計測

					zoomBeginBetweenLength = calcDistance(event.getX(0), event.getY(0),
							event.getX(1), event.getY(1));
					pointer1TouchPos = new PointF(event.getX(0), event.getY(0));
					pointer2TouchPos = new PointF(event.getX(1), event.getY(1));
					break;
				}

			}
		}
		// Always returns true, so this view keeps receiving the rest of every gesture.
		return true;
	}

	/**
	 * Of the GestureDetector callbacks, only onFling and onLongPress act; the rest return fixed
	 * values.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		if (isEnabled()) {
			if (baseMap != null) {
				if (!baseMap.zooming) {
					gestureDetector.onTouchEvent(ev);
				}
				if(baseMap != null && baseMap instanceof Nokia){
					copyrightText.setText(baseMap.getCopyrightText() );
				}
			}

		}
		return onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
	}

	/**
	 * Starts the Scroller from the map's content offset with negated velocity, bounded to three
	 * view sizes either way; computeScroll then turns it into center moves.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!isEnabled()) {
			return false;
		}
		try {
			Point point = baseMap.contentOffset;
			int maxX = point.x + (this.getWidth() * 3);
			int maxY = point.y + (this.getHeight() * 3);
			scroller.fling(point.x, point.y, (int) -velocityX, (int) -velocityY, point.x
					- (this.getWidth() * 3), maxX, point.y - (this.getHeight() * 3), maxY);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Each frame moves the center by 1% of the scroller's remaining distance, in device pixels;
	 * with final x 1000 and current x 200, x moves 8 px. onScrollFinish is reported once the
	 * scroller finishes.
	 */
	@Override
	public void computeScroll() {
		try {
			if (isEnabled()) {
				if (scroller.computeScrollOffset()) {
					baseMap.getMaxScale();
					getScale();
					// スクロール量に掛ける係数
					double changeScale = 0.01;

					Point point = baseMap.L2D(getCenter());
					if (point != null) {
						point.x += (scroller.getFinalX() - scroller.getCurrX()) * changeScale;
						point.y += (scroller.getFinalY() - scroller.getCurrY()) * changeScale;

						DPoint newCenter = baseMap.D2L(point);
						this.setCenter(newCenter);

						if (mapListener != null) {
							mapListener.onScrollMap();
						}
					}

					if (scroller.isFinished()) {
						if (mapListener != null) {
							mapListener.onScrollFinish();
						}
					}
					invalidate();
				}
			}
		}
		catch (GAException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reported only for one finger that stayed within 10 px of the last recorded touch position,
	 * converted to lon/lat.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (touchFingerCount == 1) {
			if (baseMap != null) {
				if (mapListener != null) {
					try {
						float pointX = e.getX();
						float pointY = e.getY();
						if (Math.abs(lastTouchPos.x - pointX) < 10
								&& Math.abs(lastTouchPos.y - pointY) < 10) {
							DPoint newLonlat = baseMap.D2L(new Point((int) pointX, (int) pointY));
							mapListener.onLongPress(newLonlat);
						}
					}
					catch (GAException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void updateLocation(Location value) {
		if (mapListener != null) {
			mapListener.updateLocation(value);
		}
	}

	@Override
	public void onLegendTap(LegendOverlay overlay) {
	}

	@Override
	public void didTapAnnotation(AnnotationOverlay overlay, AnnotationItem item){
	}

	/**
	 * Any layer change on the point image triggers a redraw and a new render request.
	 */
	@Override
	public void addLayer(GeoAccessImage image, LayerBase layer) {
		refreshGsdbLayer();
	}

	@Override
	public void exchangeLayers(GeoAccessImage image, LayerBase[] oldlayers, LayerBase[] newlayers) {
		refreshGsdbLayer();
	}

	@Override
	public void removeLayer(GeoAccessImage image, LayerBase layer) {
		refreshGsdbLayer();
	}

	/**
	 * 地点画像を最新の状態に更新します。
	 */
	private void refreshGsdbLayer() {
		// gaImageが既にnullの場合は何もしない
		if (gaImage != null) {
			// Redraws first, then asks gaImage to render; the result comes back through
			// finishGetMapImage or errorGetMapImage.
			this.invalidate();
			gaImage.getMapImage(this);
		}
	}

	/**
	 * Creates the overlay on first use at child index 1, just above the base map. A non-null image
	 * is pinned to the lon/lat of device points (0,0) and (width,height) at the current view, and
	 * rotate is reset to 0, undoing the difference setRotate added. A null image just clears the
	 * overlay.
	 */
	@Override
	public void finishGetMapImage(GeoAccessImage image, Bitmap value) {
		try {
			// 地点画像のオーバーレイがなければ作成する
			if (gsdbOverlay == null) {
				gsdbOverlay = new GAOverlay(getContext());
				gsdbOverlay.setBaseMap(baseMap);
				this.addView(gsdbOverlay, 1, new LayoutParams(-1, -1));
			}
			if (value != null) {
				gsdbOverlay.rotate = 0;
				gsdbOverlay.setLeftTop(D2L(new Point(0, 0)));
				gsdbOverlay.setRightBottom(D2L(new Point(value.getWidth(), value.getHeight())));
				gsdbOverlay.center = this.getCenter();
			}
			gsdbOverlay.setLayerImage(value);
			gsdbOverlay.invalidate();
		}
		catch (GAException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Render failures reach only the map listener; without one they are dropped.
	 */
	@Override
	public void errorGetMapImage(GeoAccessImage image, GAException ex) {
		if (mapListener != null) {
			mapListener.errorGetMapImage(this, ex);
		}
	}

	/**
	 * Defaults to EPSG 4326 when there is no base map.
	 */
	public int getSrid() {
		int epsg = 4326;
		if (baseMap != null) {
			epsg = baseMap.getSrid();
		}
		return epsg;
	}

	/**
	 * The overlays are captured before setGAImage(null) nulls these fields. Pending move steps are
	 * dropped, every overlay is destroyed, the loader is awaited, the label pool is shut down
	 * immediately, then the layers, base map and DB are released.
	 */
	@Override
	public void destroy() throws DestroyFailedException {
		GAOverlay destroyingGsdbOverlay = gsdbOverlay;
		LegendOverlay destroyingLegendOverlay = legendOverlay;
		setGAImage(null);
		// Removes every queued animation step, so none runs against a destroyed map.
		mapMoveHandler.removeCallbacksAndMessages(null);
		// GAImage
		if (destroyingGsdbOverlay != null) {
			destroyingGsdbOverlay.destroy();
		}
		gsdbOverlay = null;
		// LocationOverlay
		if (locationOverlay != null) {
			locationOverlay.destroy();
		}
		locationOverlay = null;
		// LegendOverlay
		if (destroyingLegendOverlay != null) {
			destroyingLegendOverlay.destroy();
		}
		legendOverlay = null;

		// GAOverlay配列
		for (GAOverlay gaoverlay : overlays) {
			gaoverlay.destroy();
		}
		// 配列をクリア
		overlays.clear();

		//initialLabelFutureのスレッドが処理中の場合は完了を待つ
		if(initialLabelFuture != null){
			// Busy-waits for the label loader so it cannot submit work to a pool that is about to
			// be shut down.
			while(true){
				try {Thread.sleep(1);}
				catch (InterruptedException e) {e.printStackTrace();}
				if(initialLabelFuture.isDone()){
					break;
				}
			}
		}
		initialLabelFuture = null;

		// Executorの破棄
		if(labelExecutor != null) labelExecutor.shutdownNow();
		// shutdownNow interrupts running deserializers; the layers they already delivered are
		// destroyed below under the list's lock.
		labelExecutor = null;
		// BaseMapLayerの破棄
		synchronized (labelLayers) {
			for(BaseMapLayer layer : labelLayers){
				layer.destroy();
			}
			labelLayers.clear();
		}

		// BaseMapの破棄
		if (baseMap != null) {
			baseMap.destroy();
		}
		baseMap = null;

		// GAManagementDBを閉じる
		if (gaManagementDB != null && gaManagementDB.isOpen()){
			gaManagementDB.close();
		}
		gaManagementDB = null;

		isDestroyed = true;

		// GCを動かす
		System.gc();
	}

	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}

	@Override
	public void onReadyState(BaseMap myBaseMap) {
		// マップのリスナーにマップの準備が完了している旨を通知する
		if (mapListener != null) {
			mapListener.onReadyState(this);
		}
		if(baseMap != null && baseMap instanceof Nokia){
			copyrightText.setText(baseMap.getCopyrightText() );
		}

		this.refreshGsdbLayer();
	}

	/**
	 * Synchronized on the view and on the list, because pool threads call it concurrently. A null
	 * layer is counted but not added, so the sort still happens once the count reaches length.
	 * Every call pushes the list to the map, so partial lists are shown while loading; four layers
	 * sort on the fourth call.
	 */
	@Override
	public synchronized void finishDeserialize(BaseMapLayer layer) {
		counter++;
		synchronized (labelLayers) {
			if(layer != null){
				layer.gaManagementDB = gaManagementDB;
				labelLayers.add(layer);
			}
			// 全ラベルを読み込完了したらLabelLayersをソートする
			if(counter == length){
				Collections.sort(labelLayers);
			}
		}
		if(baseMap != null){
			baseMap.setLabelLayers(labelLayers);
		}
	}
}
