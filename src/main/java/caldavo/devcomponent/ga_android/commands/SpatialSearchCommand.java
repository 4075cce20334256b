/*
 * Binds a remote map stream service to run a spatial search over a target layer, and supplies an
 * overlay that draws polygon outlines from an XML node list. A double tap in Polygon mode stores
 * the touched points in the service intent and binds. onServiceConnected then registers
 * callbackListener, issues a polygon or distance search from the intent extras and the public
 * fields, and starts the service. The result comes back through callbackListener to the handler,
 * which clears the drawn shapes and passes the XML to the SpatialSearchListener. activate requires
 * targetLayer, and deactivate unregisters, unbinds and stops the service and removes the result
 * overlay.
 */
package caldavo.devcomponent.ga_android.commands;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import caldavo.devcomponent.ga_android.application.LayerBase;
import caldavo.devcomponent.ga_android.connectors.ICallbackListener;
import caldavo.devcomponent.ga_android.connectors.IMapStreamServiceConnector;
import caldavo.devcomponent.ga_android.connectors.MapStreamServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GAColor;

/**
 * 空間検索を行う地図コマンドの基底クラスです。
 */
public abstract class SpatialSearchCommand extends DrawCommand {

	/**
	 * 空間検索の結果を受け取るインターフェースです。
	 */
	public interface SpatialSearchListener {
		/**
		 * 範囲内選択の結果を受け取るメソッドです。
		 * 
		 * @param result
		 *            範囲内選択の結果XMLです。
		 */
		void receiveSpatialSearchResult(String result);
	}

	private SpatialSearchListener listener = null;
	/** タッチでの地図の拡大・縮小ができるのかを設定します。 */
	protected boolean touchZoomEnabled = true;
	/**
	 * SpatialSearchCommandクラスで使用するMethodTypeです。<br>
	 * 他のMethodTypeと混在して使用しないようにして下さい。
	 */
	protected MapStreamServiceConnector.MapStreamService_MethodType methodType = MapStreamServiceConnector.MapStreamService_MethodType.Polygon;
	private static final String CLASS_NAME = "caldavo.devcomponent.ga_android.connectors.MapStreamServiceConnector";
	private static final int MAP_STREAM_SERVICE_CALLBACK = 4940;
	/** 半径を受け渡すキーです。 */
	protected static final String RADIUS = "radius";
	/** ポイントを受け渡すキーです。 */
	protected static final String POINTS = "points";
	/** サービスIntentです。 */
	protected Intent mapStreamServiceIntent = null;
	/** MapStream Serviceのインスタンス(IMapStreamServiceConnector)です。 */
	protected IMapStreamServiceConnector mapStreamService = null;
	/** 範囲を表示するオーバーレイです。 */
	protected SpatialSearchOverlay overlay = null;
	/** 検索対象のレイヤーを設定します。 */
	public LayerBase targetLayer = null;
	/** 空間参照IDを取得または設定します。 */
	public int srid = 4612;
	/** 空間条件の設定を行います。 */
	public boolean isIntersect = true;
	/** 検索結果にジオメトリを含めるかどうかを設定します。 */
	public boolean isReturnGeometry = false;
	/** URLを設定します。 */
	public String url = "xxx";

	/**
	 * 選択モードを作成するコンストラクタです。
	 */
	public SpatialSearchCommand() {
		super();
		// The fill and stroke colors differ only in their leading alpha byte.
		this.fillColor = new GAColor("#80FFB711");
		this.lineWidth = 2;
		this.strokeColor = new GAColor("#FFFFB711");
	}

	/**
	 * 選択の結果を受け取るリスナーを設定するメソッドです。
	 * 
	 * @param listener
	 *            選択の結果を受け取るリスナーです。
	 */
	public void setSpatialSearchListener(SpatialSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Activity started をサポートするようになるメソッドです。 オーバーライドせず super()を必ず呼んでください。
	 * 
	 * @throws GAException
	 *             GAExceptionが発生します。
	 */
	public void activate() throws GAException {
		super.activate();
		// Without a target layer the command is torn down before the error is raised, so no
		// service or overlay stays attached. stackTrace[0] is this activate frame because the
		// Throwable is created here.
		if (this.targetLayer == null) {
			this.deactivate();
			StackTraceElement[] stackTrace = new Throwable().getStackTrace();
			StackTraceElement traceElement = stackTrace[0];
			GAExceptionManager.getInstance().throwGAException(traceElement,
					null, 1400401);
		}
	}

	/**
	 * Activity stopped をサポートするようになるメソッドです。 オーバーライドせず super()を必ず呼んでください。
	 */
	public void deactivate() {
		// Only a connected service is unregistered, unbound and stopped. A RemoteException from
		// removeListener is printed and teardown continues. super.deactivate runs last, after the
		// result overlay has been removed through commandTarget.
		if (this.mapStreamService != null) {
			Activity activity = (Activity) this.commandTarget.getContext();
			try {
				this.mapStreamService.removeListener(this.callbackListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			activity.unbindService(this.conn);
			activity.stopService(this.mapStreamServiceIntent);
			this.mapStreamService = null;
		}
		try {
			// 検索結果のオーバーレイを削除
			if (this.overlay != null) {
				this.commandTarget.removeOverlay(this.overlay);
				this.overlay = null;
			}
		} catch (GAException e) {
			e.printStackTrace();
		}
		super.deactivate();
	}

	/**
	 * 表示中のレイヤーを再描画します。
	 */
	protected void redraw() {
		super.redraw();
		// Any result overlay is dropped on every redraw. Its image is built only once, in onDraw,
		// and is never rebuilt for a new view.
		try {
			// 検索結果のオーバーレイを削除
			if (this.overlay != null) {
				this.commandTarget.removeOverlay(this.overlay);
				this.overlay = null;
			}
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ダブルタップイベントを処理するメソッドです。
	 * 
	 * @param touchPoint
	 *            タッチした座標です。
	 */
	public void onDoubleTap(DPoint touchPoint) {
		super.onDoubleTap(touchPoint);
		// Only Polygon mode starts a search here; for any other methodType this does nothing
		// beyond the parent handling.
		if (this.methodType == MapStreamServiceConnector.MapStreamService_MethodType.Polygon) {
			Activity activity = (Activity) this.commandTarget.getContext();
			// Unbinding an existing connection first lets the following bindService deliver
			// onServiceConnected again with the new points.
			if (this.mapStreamService != null) {
				activity.unbindService(this.conn);
			}

			// While connected, the existing intent is reused, and putExtra then replaces its
			// POINTS entry with the touch points at the time of this tap.
			if (this.mapStreamService == null) {
				this.mapStreamServiceIntent = new Intent(activity,
						caldavo.devcomponent.ga_android.connectors.MapStreamServiceConnector.class);
			}
			this.mapStreamServiceIntent.putExtra(SpatialSearchCommand.POINTS,
					this.touchPoints);
			activity.bindService(this.mapStreamServiceIntent, conn,
					Context.BIND_AUTO_CREATE);
		}
	}

	protected ServiceConnection conn = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// Connections to any other component are ignored.
				if (className.getClassName().equals(
						SpatialSearchCommand.CLASS_NAME)) {
					// MapStream Serviceに接続
					if (SpatialSearchCommand.this.mapStreamService != null) {
						SpatialSearchCommand.this.mapStreamService
								.removeListener(SpatialSearchCommand.this.callbackListener);
					}
					SpatialSearchCommand.this.mapStreamService = IMapStreamServiceConnector.Stub
							.asInterface(service);
					SpatialSearchCommand.this.mapStreamService
							.addListener(SpatialSearchCommand.this.callbackListener);

					// With no touch points nothing is requested or started. Only the first point's
					// x and y are taken, and only the Distance case uses them.
					if (SpatialSearchCommand.this.touchPoints.size() > 0) {
						DPoint point = SpatialSearchCommand.this.touchPoints
								.get(0);
						double y = point.y;
						double x = point.x;
						Bundle bundle = SpatialSearchCommand.this.mapStreamServiceIntent
								.getExtras();

						switch (SpatialSearchCommand.this.methodType) {
						case Polygon:
							// The points are read back from the intent extras rather than from
							// touchPoints, so the list is the one stored at the last double tap.
							ArrayList<DPoint> points = (ArrayList<DPoint>) bundle
									.get(SpatialSearchCommand.POINTS);
							SpatialSearchCommand.this.mapStreamService
									.bindSearchByPolygon(
											SpatialSearchCommand.this.url,
											SpatialSearchCommand.this.targetLayer.dataSourceName,
											SpatialSearchCommand.this.srid,
											points,
											SpatialSearchCommand.this.isIntersect,
											SpatialSearchCommand.this.isReturnGeometry);
							break;
						case Distance:
							// If no RADIUS extra was put on the intent, Bundle.getInt returns 0.
							int radius = bundle
							.getInt(SpatialSearchCommand.RADIUS);
							SpatialSearchCommand.this.mapStreamService
											.bindSearchByDistance(
													SpatialSearchCommand.this.url,
													SpatialSearchCommand.this.targetLayer.dataSourceName,
													SpatialSearchCommand.this.srid,
													y,
													x,
													radius,
													SpatialSearchCommand.this.isIntersect,
													SpatialSearchCommand.this.isReturnGeometry);
							break;
						default:
							break;
						}
						((Activity)SpatialSearchCommand.this.commandTarget.getContext()).startService(SpatialSearchCommand.this.mapStreamServiceIntent);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	private ICallbackListener callbackListener = new ICallbackListener.Stub() {
		public void receiveXml(String xml, int serviceType)
				throws RemoteException {
			// 検索サービスからの結果のみを処理
			if (serviceType == 5) {
				SpatialSearchCommand.this.handler
						.sendMessage(SpatialSearchCommand.this.handler
								.obtainMessage(
										SpatialSearchCommand.MAP_STREAM_SERVICE_CALLBACK,
										xml));
			}
		}
	};

	/**
	 * Because it is created with the no-argument constructor, the handler runs on the looper of
	 * the thread that constructs the command.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			try {
				// Other messages go to the default dispatch. A result clears the result overlay,
				// the touch points and the drawn command overlay before the listener gets the XML,
				// so the next search starts with no shape on screen. A GAException thrown here
				// also skips the listener call.
				if (msg.what == MAP_STREAM_SERVICE_CALLBACK) {
					if (SpatialSearchCommand.this.overlay != null) {
						SpatialSearchCommand.this.commandTarget
								.removeOverlay(SpatialSearchCommand.this.overlay);
						SpatialSearchCommand.this.overlay = null;
					}

					SpatialSearchCommand.this.touchPoints.clear();
					SpatialSearchCommand.this.commandTarget
							.removeOverlay(SpatialSearchCommand.this.commandOverlay);
					SpatialSearchCommand.this.commandOverlay = null;

					// 検索結果の送信
					if (SpatialSearchCommand.this.listener != null) {
						String xml = (String) msg.obj;
						SpatialSearchCommand.this.listener
								.receiveSpatialSearchResult(xml);
					}
				} else {
					super.dispatchMessage(msg);
				}

			} catch (GAException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 選択結果を表示するオーバーレイクラスです。
	 */
	protected class SpatialSearchOverlay extends GAOverlay {

		/** 表示範囲から取得したXMLのノードリストを設定します。 */
		public NodeList list = null;

		public SpatialSearchOverlay(Context context) throws GAException {
			super(context);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			try {
				// Drawing happens only when no image is cached and a node list is set. Once built,
				// the bitmap is kept, so later calls just return.
				if (!(this.layerImage == null && this.list != null)) {
					return;
				}

				// 範囲を表示するイメージを作成
				this.layerImage = Bitmap.createBitmap(
						SpatialSearchCommand.this.commandTarget.getWidth(),
						SpatialSearchCommand.this.commandTarget.getHeight(),
						Bitmap.Config.ARGB_8888);

				// The screen corners are stored in the form returned by commandTarget.D2L,
				// recording the area the bitmap covers.
				this.leftTop = SpatialSearchCommand.this.commandTarget.D2L(
						new Point(0, 0));
				this.rightBottom = SpatialSearchCommand.this.commandTarget
						.D2L(new Point(this.layerImage.getWidth(),
								this.layerImage.getHeight()));

				Canvas layerCanvas = new Canvas(this.layerImage);

				// ペイントを設定します。
				this.paint.setAntiAlias(true);
				// The fill uses a fixed semi-transparent color that does not depend on fillColor
				// or strokeColor.
				this.paint.setColor(Color.argb(150, 255, 0, 255));
				this.paint.setStyle(Paint.Style.FILL_AND_STROKE);

				int polyLength = this.list.getLength();
				for (int i = 0; i < polyLength; i++) {
					Node polygonNode = this.list.item(i);
					NodeList polygon = polygonNode.getChildNodes();
					int childLength = polygon.getLength();

					for (int j = 0; j < childLength; j++) {
						Node node = polygon.item(j);
						String data = node.getNodeValue();
						// 改行で文字列を分離
						String[] lines = data.split("\n");

						if (3 < lines.length) {
							Path path = new Path();
							// 始点の座標を取得
							String[] points = lines[1].split(",");

							double lat = Double.parseDouble(points[1]);
							double lon = Double.parseDouble(points[0]);
							DPoint latlon = new DPoint(lon, lat);
							Point temp = this.baseMap.L2D(latlon);
							Point start = temp;
							path.moveTo(temp.x, temp.y);

							for (int k = 2; k < lines.length; k++) {
								// カンマで分離
								points = lines[k].split(",");

								lat = Double.parseDouble(points[1]);
								lon = Double.parseDouble(points[0]);

								latlon = new DPoint(lon, lat);
								temp = this.baseMap.L2D(latlon);
								path.lineTo(temp.x, temp.y);
							}

							// ポリゴンの始点は終点は同じなので
							// 終点は始点を指定
							path.lineTo(start.x, start.y);
							layerCanvas.drawPath(path, this.paint);
						}
					}
				}

			} catch (GAException e) {
				e.printStackTrace();
			}
		}
	}

}
