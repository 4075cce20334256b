/*
 * Builds a map-image request from its settings and a list of layers, sends it to an image service
 * and delivers the rendered bitmap to a listener. getMapImage records the map view and runs a
 * SerializeTask on this object. onResult takes that task's String result as the request XML and
 * hands it to a single-thread executor. The worker posts the request through
 * ImageServiceConnector, reads the first MapImageURL from the reply, then downloads and decodes
 * that image. The bitmap returns through a Handler message to the listener's finishGetMapImage.
 * Layer additions, removals and swaps are reported to the same listener, and destroy stops later
 * results from being processed.
 */
package caldavo.devcomponent.ga_android.application;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.connectors.ImageServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.utility.CoordinateConverter;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.XmlNode;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;
import caldavo.devcomponent.ga_android.utility.async.SerializeTask;

public class GeoAccessImage extends GAObjectBase implements BaseAsyncTask.AsyncTaskResultListener, Destroyable {

    /** シリアライズID */
    private static final long serialVersionUID = 8132240794657845768L;

    /**
     * Set only once, on the first getMapImage call that finds at least one layer; later calls
     * leave it unchanged.
     */
    long start;

    /**
     * GeoAccess name
     */
    public String name = null;

    /**
     * レイヤの配列
     */
    ArrayList<LayerBase> gsdbLayers = new ArrayList<LayerBase>();

    /**
     * 投影法の列挙型
     */
    public GeoAccessEnum.ProjectType gprj;

    /** SRID */
    private int srid = 30169;

    /**
     * 縮尺値
     */
    public int gscl;

    /**
     * 画像フォーマット
     */
    public GeoAccessEnum.ImageType imageType;

    /**
     * 画像幅の単位指定
     */
    public GeoAccessEnum.ImageUnit imageUnit;

    /**
     * システムパレットを使用するかどうかのフラグ
     */
    public boolean useSystemPallet;

    /** JPEG品質 */
    private int jpegQuality;

    /** 透過色 */
    public GAColor gifTranceparentColor;

    /** GeoAccessオプション */
    public GeoAccessImageOptions gaOptions;

    /** SerializeTask */
    private SerializeTask task = null;

    /** リクエストパラメータ */
    protected String requestParameter = null;

    /** URL */
    protected String url = "";

    /** GeoAccessImageListener */
    protected GeoAccessImageListener listener = null;

    /** MapView */
    protected GAMapView mapView = null;

    /** ExecutorServiceインスタンス */
    protected ExecutorService executor = null;

    /** FutureCallインスタンス */
    protected Future<?> future = null;

    /** 画像取得完了メッセージID */
    final static protected int IMAGESERVICE_CALLBACK = 0x134C;

    /**
     * ハンドラ
     */
    GeoAccessImageHandler handler = null;

    /** 初回取得フラグ */
    boolean isFirst = true;

    /**
     * コンストラクタです
     */
    public GeoAccessImage() {

        // 投影法は、デフォルトではGoogle方式です
        this.gprj = GeoAccessEnum.ProjectType.Google;

        // 縮尺値のデフォルト
        this.gscl = 0;

        // 画像フォーマットのデフォルトはｐｎｇです
        this.imageType = GeoAccessEnum.ImageType.TransparentPNG;

        // 画像の単位は、デフォルトではピクセル指定です
        this.imageUnit = GeoAccessEnum.ImageUnit.Pixel;

        // システムパレットを使用するかどうか（ＧＩＦ用）
        this.useSystemPallet = false;

        // JPEG品質 -1は未指定
        this.jpegQuality = -1;

        // 透過色
        this.gifTranceparentColor = null;

        // Must exist before any deserialize runs, because deserialize ends by filling these
        // options from the same XML node and serialize appends their XML to every request.
        this.gaOptions = new GeoAccessImageOptions();

        // ハンドラ作成
        this.handler = new GeoAccessImageHandler(this);
    }

    /**
     * GeoAccess情報定義用のXMLを渡します
     * 
     * @param xml XML文字列
     * @throws GAException
     */
    public GeoAccessImage(String xml) throws GAException {
        // Runs the default constructor first so the defaults, options and handler exist before the
        // XML overwrites fields; tags missing from the XML keep those defaults.
        this();
        this.deserialize(xml);
    }

    /**
     * XMLNodeを渡します
     * 
     * @param node XMLNode
     * @throws GAException
     */
    public GeoAccessImage(XmlNode node) throws GAException {
        this();
        this.deserialize(node);
    }

    /** URLを取得します */
    public String getUrl() {
        return url;
    }

    /**
     * URLを設定します
     * 
     * @param url
     *            URL
     * @throws GAException
     */
    public void setUrl(String url) throws GAException {
        // Blank input is rejected as well as null: "  " trims to length 0 and is reported with
        // code 1400701, and the stored URL stays as it was.
        if ((url == null) || (url.trim().length() <= 0)) {
            // Frame 0 of a freshly created Throwable is this method's own frame, so the error
            // report points at the setter that rejected the value.
            StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(stackTrace,
                                                              new String[] { "url" },
                                                              1400701);
        }
        else {
            this.url = url;
        }
    }

    /** JpegQualityを取得します */
    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * JpegQualityを設定します
     * 
     * @param jpegQuality
     *            JpegQuality(0-100以内)
     * @throws GAException
     */
    public void setJpegQuality(int jpegQuality) throws GAException {
        // The accepted range is 0 to 100 inclusive, so 100 is stored and 101 is rejected. The
        // constructor's -1 ("not set") cannot be restored through this setter.
        if ((jpegQuality < 0) || (jpegQuality > 100)) {
            StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(stackTrace,
                                                              new String[] { "jpegQuality" },
                                                              1400700);
        }
        else {
            this.jpegQuality = jpegQuality;
        }
    }

    /** srIdを取得します */
    public int getSrid() {
        return srid;
    }

    /**
     * srIdを設定します
     * 
     * @param srid
     *            srId
     * @throws GAException
     */
    public void setSrid(int srid) throws GAException {
        // Starts as an error and is cleared only when the value matches an accepted code or range.
        boolean errflg = true;

        // Accepts the four listed codes plus the inclusive ranges 2443–2461 and 30161–30179. For
        // example, 2450 is stored, while 2462 and 30180 are reported with code 1400700.
        switch (srid) {
            case 4301:
            case 4326:
            case 4612:
            case 900913:
                errflg = false;
                break;
            default:
                if ((2443 <= srid) && (srid <= 2461)) {
                    errflg = false;
                }
                else if ((30161 <= srid) && (srid <= 30179)) {
                    errflg = false;
                }
                break;
        }

        if (errflg) {
            StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(stackTrace,
                                                              new String[] { "srid" },
                                                              1400700);
        }
        else {
            this.srid = srid;
        }
    }

    /**
     * GeoAccessImageListener(インターフェース）を設定します
     * 
     * @param listener
     */
    public void setGeoAccessImageListener(GeoAccessImageListener listener) {
        this.listener = listener;
    }

    /**
     * レイヤーを取得します
     * 
     * @param index
     *            レイヤーインデックス
     * @return LayerBase
     * @throws GAException
     */
    public LayerBase getLayer(int index) throws GAException {
        LayerBase layer = null;
        // Valid indexes run from 0 to size-1. With an empty layer list every index is rejected and
        // null is returned if the error manager does not throw.
        if ((index < 0) || (index >= this.gsdbLayers.size())) {
            StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(stackTrace,
                                                              new String[] { "index" },
                                                              1400703);
        }
        else {
            layer = this.gsdbLayers.get(index);
        }
        return layer;
    }

    /**
     * すべてのレイヤーを取得します
     * 
     * @return LayerBaseの配列
     */
    public LayerBase[] getLayers() {
        // Returns a new array, so callers cannot add or remove entries in the internal list
        // through it. exchangeLayers relies on this to keep the old set after clearing.
        LayerBase[] ret = new LayerBase[this.gsdbLayers.size()];
        for (int i = 0; i < this.gsdbLayers.size(); i++) {
            ret[i] = this.gsdbLayers.get(i);
        }

        return ret;
    }

    /**
     * レイヤーを追加します
     * 
     * @param layer
     *            LayerBase
     * @throws GAException
     */
    public void addLayer(LayerBase layer) throws GAException {
        // A null layer is rejected, but the same layer may be added twice. The listener hears
        // about the addition only after the list has been updated.
        if (layer != null) {
            this.gsdbLayers.add(layer);
            if (this.listener != null) {
                this.listener.addLayer(this, layer);
            }
        }
        else {
            StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(stackTrace,
                                                              new String[] { "layer" },
                                                              1400701);
        }
    }

    /**
     * レイヤーを削除します
     * 
     * @param layer
     *            LayerBase
     * @throws GAException
     */
    public void removeLayer(LayerBase layer) throws GAException {
        if (layer != null) {
            // ArrayList.remove drops only the first equal entry. The listener is notified even
            // when the layer was not in the list.
            this.gsdbLayers.remove(layer);
            if (this.listener != null) {
                this.listener.removeLayer(this, layer);
            }
        }
        else {
            StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
            GAExceptionManager.getInstance().throwGAException(stackTrace,
                                                              new String[] { "layer" },
                                                              1400701);
        }
    }

    /**
     * レイヤーを入れ替えます
     * 
     * @param newlayers
     *            LayerBaseの配列
     */
    public void exchangeLayers(LayerBase[] newlayers) {
        // Takes a snapshot before clearing, so the listener receives the previous layers alongside
        // the new ones. Elements of newlayers are added without a null check.
        LayerBase[] oldlayers = this.getLayers();
        this.gsdbLayers.clear();
        for (LayerBase layer : newlayers) {
            this.gsdbLayers.add(layer);
        }

        if (this.listener != null) {
            this.listener.exchangeLayers(this, oldlayers, newlayers);
        }
    }

    /**
     * マップイメージを取得します
     * 
     * @param mapView
     *            GAMapView
     */
    public void getMapImage(GAMapView mapView) {

        // With no layers, no request is built. The listener is told straight away that fetching
        // finished with a null bitmap.
        if (this.gsdbLayers.size() > 0) {

            if (this.isFirst) {
                this.start = System.currentTimeMillis();
                this.isFirst = false;
            }

            // serialize reads size, centre, SRID and scale from this view, so it has to be stored
            // before the task that serializes is started.
            this.mapView = mapView;

            // The previous serialize task is asked to cancel before a new one replaces it, so
            // rapid calls do not leave several tasks referenced here.
            if (task != null) {
                task.cancel(true);
            }
            task = new SerializeTask(mapView.getContext(), false, null, this);
            task.execute(this);
        }
        else {
            if (this.listener != null) {
                this.listener.finishGetMapImage(this, null);
            }
        }
    }

    /**
     * ＴＡＳＫに渡すために、シリアライズ処理を実行します
     * 
     * @return シリアライズ文字列
     * @throws InterruptedException
     */
    @Override
    public synchronized String serialize() throws InterruptedException {
        // 設定格納ストリーム
        StringBuilder strWriter = getBuilder();

        // Layer numbers start at 1 and are given only to layers that are written out, in list
        // order.
        int layerno = 1;
        strWriter.append(String.format("<GeoAccess version=\"%s\">", "3.0.0"));

        // The SRID comes from the map view on every request and is stored without the range check
        // in setSrid.
        this.srid = mapView.getSrid();
        strWriter.append(String.format("<Srid>%d</Srid>", this.srid));

        DPoint gpos = mapView.getCenter();

        // 平面直角/世界測地系
        if ((2443 <= this.srid && this.srid <= 2461) || (30161 <= this.srid && this.srid <= 30179)) {

            // 変換に利用する測地系をset
            GeoAccessEnum.GeodeticDatum toGeodeticDatum = GeoAccessEnum.GeodeticDatum.Japan;
            // Plane rectangular SRIDs 30161–30179 are converted with the Tokyo datum, and
            // 2443–2461 with Japan. For example, SRID 2451 converts the centre with Japan.
            if ((30161 <= this.srid && this.srid <= 30179)) {
                toGeodeticDatum = GeoAccessEnum.GeodeticDatum.Tokyo;
            }
            // Converts the centre from latitude/longitude to plane x/y using the view's zone
            // number, so Gpos is sent in the projection's own units.
            gpos = CoordinateConverter.bl2xy(gpos, mapView.getKei(), toGeodeticDatum);
        }

        // gsclもしくはlevel
        if (this.srid == 900913) {
            // For 900913 the zoom level goes into the options, and gscl keeps its earlier value
            // but is still written as Gscl. Every other SRID replaces gscl with the view's scale.
            gaOptions.level = mapView.getLevel();
        }
        else {
            gscl = mapView.getScale();
        }

        if (gpos != null) {
            // Locale.US guarantees a dot as the decimal separator whatever the device locale. A
            // centre x of 139.5 is written as 139.500000000000000. Gpos is left out when the
            // centre is null.
            strWriter.append(String.format(Locale.US, "<Gpos>%.15f, %.15f</Gpos>", gpos.x, gpos.y));
        }
        strWriter.append(String.format("<Gscl>%d</Gscl>", gscl));

        // 画像指定
        strWriter.append("<Image>");
        strWriter.append(String.format("<Simg>%d</Simg>", imageType.getIntValue()));
        // The requested image size equals the map view's current width and height, written as
        // "width,height".
        strWriter.append(String.format("<Ssiz>%d,%d</Ssiz>", mapView.getWidth(), mapView.getHeight()));

        if (useSystemPallet) {
            // Written only when true, as the text "true"; false leaves the tag out entirely.
            strWriter.append(String.format("<Ptyp>%s</Ptyp>", Boolean.toString(useSystemPallet)));
        }
        if (gifTranceparentColor != null) {
            strWriter.append(String.format("<Tclr>%s</Tclr>", gifTranceparentColor.toString()));
        }
        // Any quality from 0 upward is sent. The default -1 leaves Gsly out so the service
        // chooses.
        if (-1 < jpegQuality) {
            strWriter.append(String.format("<Gsly>%d</Gsly>", jpegQuality));
        }
        strWriter.append("</Image>");

        // Crasタグは固定でFalse
        strWriter.append("<Cras>False</Cras>");

        // オプション
        strWriter.append(gaOptions.serialize());

        // Gsdbまわり設定
        strWriter.append("<Gsdb><Layers>");

        for (LayerBase item : this.gsdbLayers) {
            // Matches the exact class, so subclasses of FeatureLayer and other LayerBase kinds are
            // not serialized and keep whatever number they had.
            if (item.getClass().equals(FeatureLayer.class)) {
                item.no = layerno;
                layerno++;
                strWriter.append(item.serialize());
            }
        }

        strWriter.append("</Layers></Gsdb></GeoAccess>");

        return strWriter.toString();
    }

    /**
     * 本クラスにデシリアライズする
     * 
     * @param node
     *            GeoAccessImageのXMLNode
     * @throws GAException
     */
    @Override
    public void deserialize(XmlNode node) throws GAException {
        // Tag names are upper-cased before comparison, so matching ignores case. Unknown tags are
        // skipped, and non-numeric text in numeric tags makes Integer.parseInt throw
        // NumberFormatException.
        XmlNode[] children = node.getChildNodes();
        for (int i = 0; i < children.length; i++) {
            XmlNode child = children[i];
            String tag = child.getTagName().toUpperCase();
            if (tag.equals("GPRJ")) {
                this.gprj = GeoAccessEnum.ProjectType.convertTo(Integer.parseInt(child.innerText));
            }
            else if (tag.equals("SRID")) {
                // Goes through setSrid so an unsupported SRID in the XML is reported rather than
                // stored.
                this.setSrid(Integer.parseInt(child.innerText));
            }
            else if (tag.equals("GSCL")) {
                this.gscl = Integer.parseInt(child.innerText);
            }
            else if (tag.equals("IMAGE")) {
                XmlNode[] imageChildNodes = child.getChildNodes();
                for (int j = 0; j < imageChildNodes.length; j++) {
                    XmlNode imageChildNode = imageChildNodes[j];
                    String imageNodeTag = imageChildNode.getTagName().toUpperCase();

                    if (imageNodeTag.equals("TYPE")) {
                        this.imageType = GeoAccessEnum.ImageType.convertTo(Integer.parseInt(imageChildNode.innerText));
                    }
                    else if (imageNodeTag.equals("PTYP")) {
                        this.useSystemPallet = Boolean.parseBoolean(imageChildNode.innerText);
                    }
                    else if (imageNodeTag.equals("TCLR")) {
                        this.gifTranceparentColor = new GAColor(imageChildNode.innerText);
                    }
                    else if (imageNodeTag.equals("GSLY")) {
                        // Goes through setJpegQuality so a value outside 0–100 is reported.
                        this.setJpegQuality(Integer.parseInt(imageChildNode.innerText));
                    }
                }
            }
            else if (tag.equals("GSDB")) {
                XmlNode[] gsdbChildNodes = child.getChildNodes();
                for (int j = 0; j < gsdbChildNodes.length; j++) {
                    XmlNode gsdbChildNode = gsdbChildNodes[j];
                    String gsdbNodeTag = gsdbChildNode.getTagName().toUpperCase();
                    if (gsdbNodeTag.equals("LAYERS")) {
                        // レイヤをデシリアライズ
                        for (XmlNode geoaccleLinkNode : gsdbChildNode.getElementsByTagName("LAYER")) {

                            FeatureLayer layer = new FeatureLayer(geoaccleLinkNode);
                            this.gsdbLayers.add(layer);
                        }
                    }
                }
            }
        }

        // オプションの設定
        gaOptions.deserialize(node);
    }

    /**
     * 非同期通信の実行完了時のイベント
     * 
     * @param task
     *            BaseAsyncTask
     */
    @Override
    public void onResult(BaseAsyncTask<?, ?, ?> task) {
        // Once destroy has run, finished serialize tasks are ignored and no new download is
        // started.
        if (this.isDestroyed) {
            return;
        }
        this.requestParameter = (String) task.getResult();

        // ImageServiceからの取得
        if (executor == null) {
            // Created lazily and reused, so at most one download runs at a time and later
            // submissions queue behind it.
            executor = Executors.newSingleThreadExecutor();
        }

        if (this.future != null) {
            try {
                // A still-running earlier download is interrupted so its result is dropped. Any
                // failure while cancelling is ignored.
                this.future.cancel(true);
            }
            catch (Exception e) {
                // 何もしない
            }
        }

        Runnable task2 = new Runnable() {

            @Override
            public void run() {
                Bitmap bmImg = null;
                try {
                    ImageServiceConnector connector = new ImageServiceConnector();
                    // The URL and request are read from the outer object when the worker runs, not
                    // when it is submitted, so a later onResult may change them first.
                    connector.url = GeoAccessImage.this.url;
                    String xml = connector.getMapImage(GeoAccessImage.this.requestParameter);
                    String ret = null;
                    if (xml != null) {
                        XmlDocument xmlDocument = new XmlDocument(xml);
                        XmlNode[] ImageURLList = xmlDocument.getElementsByTagName("MapImageURL");
                        // Only the first MapImageURL element is used. Without one, ret stays null,
                        // nothing is downloaded and a null bitmap is delivered.
                        if (ImageURLList.length != 0) {
                            ret = ImageURLList[0].innerText;
                        }

                        if (ret != null) {
                            // The value "-1" in MapImageURL means no image is available; the
                            // bitmap stays null and no connection is made.
                            if (!ret.equals("-1")) {
                                URL url = new URL(ret);

                                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                                try {
                                    conn.setDoInput(true);
                                    conn.connect();

                                    InputStream in = conn.getInputStream();
                                    try {
                                        // BitmapFactory.decodeStream returns null when the data
                                        // cannot be decoded, and that null is passed on to the
                                        // listener.
                                        bmImg = BitmapFactory.decodeStream(in);
                                    }
                                    finally {
                                        // The stream is closed before the connection is
                                        // disconnected, including when decoding throws.
                                        in.close();
                                    }
                                }
                                finally {
                                    conn.disconnect();
                                }
                            }
                        }
                    }

                }
                catch (Exception e) {
                    // Any failure is only printed. The worker then carries on and delivers
                    // whatever bitmap it has, usually null, rather than an error.
                    e.printStackTrace();
                }

                // スレッドの割り込み状態を必ずチェックします。
                if (!Thread.interrupted()) {
                    // Posting through the handler moves delivery to the thread whose looper the
                    // handler was bound to when this object was constructed.
                    handler.sendMessage(handler.obtainMessage(GeoAccessImage.IMAGESERVICE_CALLBACK, bmImg));
                }
            }
        };

        // 地図画像を取得します
        future = executor.submit(task2);
    }

    /**
     * 通信タスクのキャンセルを実施します
     * 
     * @see javax.security.auth.Destroyable#destroy()
     */
    @Override
    public void destroy() throws DestroyFailedException {

        // タスクの終了
        isDestroyed = true;
        // Waits for the current download to finish rather than cancelling it, checking every 10 ms
        // and blocking the caller meanwhile. An interrupt during the sleep ends the wait through
        // the catch.
        if (future != null) {
            try {
                while (true) {
                    // futureタスクが終了した場合
                    if (future.isDone()) {
                        break;
                    }
                    else {
                        Thread.sleep(10);
                    }
                }

            }
            catch (Exception e) {
                // 何もしない
            }
        }

        future = null;

        if (executor != null) {
            // shutdown lets an already queued worker finish but accepts no new submissions.
            // Because isDestroyed is set, onResult never submits again.
            executor.shutdown();
        }
    }

    /**
     * Set only by destroy. onResult checks it before doing any work.
     */
    private boolean isDestroyed = false;

    @Override
    public boolean isDestroyed() {
        return this.isDestroyed;
    }

    /**
     * Holds the owner through a weak reference so queued messages do not keep it alive. If the
     * owner has been collected, the message is simply dropped.
     */
    static class GeoAccessImageHandler extends Handler {
        private final WeakReference<GeoAccessImage> mGeoAccessImage;

        GeoAccessImageHandler(GeoAccessImage geoAccesImage) {
            this.mGeoAccessImage = new WeakReference<GeoAccessImage>(geoAccesImage);
        }

        @Override
        public void handleMessage(Message msg) {
            GeoAccessImage geoAccesImage = mGeoAccessImage.get();
            if (geoAccesImage != null) {
                geoAccesImage.handleMessage(msg);
            }
        }
    }

    public void handleMessage(Message msg) {
        // IMAGESERVICE_CALLBACK carries the bitmap, which may be null. Any other message code is
        // reported to the listener as an error carrying that code.
        switch (msg.what) {
            case IMAGESERVICE_CALLBACK:
                if (this.listener != null) {
                    Bitmap image = (Bitmap)msg.obj;
                    this.listener.finishGetMapImage(this, image);
                }

                break;
            default:
                if (this.listener != null) {
                    // The message code becomes the exception's error code, so the listener can
                    // tell which failure occurred.
                    GAException exception = new GAException(msg.what,
                                                            "GA30エラー",
                                                            "GA30でエラーが発生しました。",
                                                            "GA30エラーコードを参照ください。",
                                                            2);
                    this.listener.errorGetMapImage(this, exception);
                }
                break;
        }
    }

    /**
     * 地図画像を取得する際に
     * 一部のインターフェイスを提供します
     * 
     */
    public interface GeoAccessImageListener {

        /**
         * レイヤを追加した際の処理を設定します。
         * 
         * @param geoaccessImage
         *            GeoAccessImage
         * @param addLayer
         *            追加されたLayerBase
         */
        public void addLayer(GeoAccessImage geoaccessImage, LayerBase addLayer);

        /**
         * レイヤを削除した際の処理を設定します。
         * 
         * @param geoaccessImage
         *            GeoAccessImage
         * @param removeLayer
         *            削除されたLayerBase
         */
        public void removeLayer(GeoAccessImage geoaccessImage, LayerBase removeLayer);

        /**
         * レイヤを一括で入れ替えた際の処理を設定します。
         * 
         * @param geoaccessImage
         *            GeoAccessImage
         * @param oldLayers
         *            入れ替え前のLayerBaseの配列
         * @param newLayers
         *            入れ替え後のLayerBaseの配列
         */
        public void exchangeLayers(GeoAccessImage geoaccessImage, LayerBase[] oldLayers, LayerBase[] newLayers);

        /**
         * サーバから地図を取得した後の処理を指定します
         * 
         * @param geoaccessImage
         *            GeoAccessImage
         * @param image
         *            取得した地図
         */
        public void finishGetMapImage(GeoAccessImage geoaccessImage, Bitmap image);

        /**
         * サーバからの地図取得がエラーになった際の処理を指定します
         * 
         * @param geoaccessImage
         *            GeoAccessImage
         * @param ex
         *            GAException
         */
        public void errorGetMapImage(GeoAccessImage geoaccessImage, GAException ex);
    }

}
