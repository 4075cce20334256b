/*
 * Map command that sends the tapped point to a drive-area analysis web service in a background
 * task, then draws the returned areas as filled polygons on an overlay. mapTapped keeps only the
 * newest touch, request cancels any running task and starts a new one, and onResult parses the XML
 * coordinates elements into the overlay and notifies the listener. A second path binds a remote
 * analysis service, and its callback posts parsed nodes to a handler that updates the same overlay
 * on the handler's thread. Subclasses choose distance or time through methodType.
 */
package caldavo.devcomponent.ga_android.commands;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

import caldavo.devcomponent.ga_android.connectors.ICallbackListener;
import caldavo.devcomponent.ga_android.connectors.IMAServiceConnector;
import caldavo.devcomponent.ga_android.connectors.MAServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.utility.CoordinateConverter;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.XmlNode;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;

public abstract class AnalysisDriveCommand extends DrawCommand implements
		BaseAsyncTask.AsyncTaskResultListener {

	/**
	 * Receives the raw result XML, which is null when the background request failed.
	 */
	public interface AnalysisDriveListener {
		void receiveAnalysisDriveResult(String resultXml);
	}

	private AnalysisDriveListener listener = null;

	private AnalysisDriveTask task = null;

	/**
	 * Progress dialog text; setDialogMessage replaces it only with non-blank text.
	 */
	private String message = "検索中…";

	public void setAnalysisDriveListener(AnalysisDriveListener listener) {
		this.listener = listener;
	}

	public void setDialogMessage(String message) {
		if (message != null && message.trim().length() > 0)
			this.message = message;
	} // setDialogMessage()

	@Override
	public void deactivate() {
		try {
			// Removes the overlay and unbinds the service only if each was created. A GAException
			// from overlay removal is printed, and super.deactivate still runs.
			if (analysisOverlay != null) {
				commandTarget.removeOverlay(analysisOverlay);
			}
			if (maService != null) {
				((Activity) commandTarget.getContext()).unbindService(conn);
			}
		} catch (GAException e) {
			e.printStackTrace();
		}
		super.deactivate();
	}

	protected static final String DISTANCE = "distance";
	protected static final String TIME = "time";

	protected MAServiceConnector.MAService_MethodType methodType;

	/**
	 * Defaults used by the background task: 1.5 for distance and 10 minutes for time. The subclass
	 * setters reject non-positive values.
	 */
	protected double distance = 1.5;

	protected int minutes = 10;

	/**
	 * Its extras supply the distance or time that onServiceConnected reads.
	 */
	protected Intent maServiceIntent = null;

	protected IMAServiceConnector maService = null;

	private AnalysisOverlay analysisOverlay = null;

	@Override
	public void clear() {
		// basePoint is the center used by the service connection; while it is null,
		// onServiceConnected makes no request.
		basePoint = null;
		super.clear();
	}

	DPoint basePoint;

	/**
	 * Connection settings, copied into a new MAServiceConnector for each request and also passed
	 * to the remote service.
	 */
	public String nameSpace = "xxx";
	public String url = "xxx";
	public boolean useHighway = false;
	public boolean useTollway = false;
	public int onewayMode = 0;
	public int divideMesh = 20;
	public int netLevel = 1;

	public boolean isShowDialog = true;

	@Override
	public void mapTapped(DPoint screenPos) {
		// Earlier touches are cleared before the superclass handles the tap, and request then
		// sends touchPoints.get(0).
		touchPoints.clear();
		super.mapTapped(screenPos);
		request();

	}

	private void request() {
		// WebServiceへの問い合わせ処理を行う
		if (task != null)
			task.cancel(true);
		// Any running task is cancelled first, so only the latest tap's result normally reaches
		// onResult. Each tap creates a new task with the current dialog setting and message, and
		// this command as its result listener.
		task = new AnalysisDriveTask(commandTarget.getContext(), isShowDialog,
				message, this);
		task.execute(touchPoints.get(0));
	} // request()

	public void onResult(BaseAsyncTask<?, ?, ?> task) {
		// The XML string returned by doInBackground, or null if the request threw.
		String result = (String) task.getResult();

		try {
			// The overlay is created and added to the map only once, on the first result from
			// either path.
			if (analysisOverlay == null) {
				analysisOverlay = new AnalysisOverlay(commandTarget
						.getContext());
				commandTarget.addOverlay(analysisOverlay);
			}
			// Previous touches and drawn areas are dropped. findNodes stays null on a null result,
			// so draw then paints nothing.
			touchPoints.clear();
			analysisOverlay.clearImage();
			analysisOverlay.findNodes = null;

			if (result != null) {
				XmlDocument xml = new XmlDocument(result);
				XmlNode[] nodes = xml.getElementsByTagName("coordinates");
				analysisOverlay.findNodes = nodes;
			}
		} catch (GAException e) {
			e.printStackTrace();
		}
		// Redraws and notifies even after a parse failure, passing the raw and possibly null
		// result.
		commandTarget.invalidate();
		if (listener != null) {
			listener.receiveAnalysisDriveResult(result);
		}
	} // onResult()

	protected ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				if (name.getClassName().equals("") && basePoint != null) {

					// An earlier binding is aborted and this listener is removed from it before
					// being replaced, so the listener is not left registered on the old service.
					if (maService != null) {
						try {
							maService.abortService();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						maService.removeListener(callbackListener);
					}
					// サービスに接続する
					maService = IMAServiceConnector.Stub.asInterface(service);
					maService.addListener(callbackListener);
					// Both remote calls take y before x.
					double centerY = basePoint.y;
					double centerX = basePoint.x;
					Bundle bundle = maServiceIntent.getExtras();
					// Distance reads a double from the intent extras under DISTANCE, and Time
					// reads an int under TIME.
					switch (methodType) {
					case Distance:
						double distance = bundle.getDouble(DISTANCE);
						maService.bindGetMarketAnalysisByDriveDistance(
								nameSpace, url, distance, centerY, centerX,
								useHighway, useTollway, onewayMode, divideMesh,
								netLevel);
						break;
					case Time:
						int time = bundle.getInt(TIME);
						maService.bindGetMarketAnalysisByDriveTime(nameSpace,
								url, time, centerY, centerX, useHighway,
								useTollway, onewayMode, divideMesh, netLevel);
						break;
					}
					((Activity) commandTarget.getContext())
							.startService(maServiceIntent);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private ICallbackListener callbackListener = new ICallbackListener.Stub() {

		public void receiveXml(String result, int errCode)
				throws RemoteException {
			// Only errCode 2 produces a result; every other code is ignored silently.
			switch (errCode) {
			case 2:
				// 受け取ったＸＭＬから座標ノードを取り出す
				XmlDocument xml = new XmlDocument(result);
				XmlNode[] nodes = xml.getElementsByTagName("coordinates");
				// This callback runs on a binder thread, so the nodes go through the handler for
				// the overlay update and redraw; the listener, however, is called directly on the
				// binder thread.
				handler.sendMessage(handler.obtainMessage(
						MESSAGE_SEARCH_RESULT, nodes));
				if (listener != null) {
					listener.receiveAnalysisDriveResult(result);
				}
				break;
			default:
				break;
			}
		}
	};

	private static final int MESSAGE_SEARCH_RESULT = 11;

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the command,
	 * and dispatchMessage changes the overlay there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			try {
				switch (msg.what) {
				case MESSAGE_SEARCH_RESULT:
					if (analysisOverlay == null) {
						analysisOverlay = new AnalysisOverlay(commandTarget
								.getContext());
						commandTarget.addOverlay(analysisOverlay);
					}
					// The command overlay is removed on a service result so that only the analysis
					// area stays drawn.
					if (commandOverlay != null) {
						commandTarget.removeOverlay(commandOverlay);
						commandOverlay = null;
					}

					analysisOverlay.clearImage();
					analysisOverlay.findNodes = (XmlNode[]) msg.obj;
					commandTarget.invalidate();
					break;
				default:
					// Other messages get the default handling.
					super.dispatchMessage(msg);
					break;
				}
			} catch (GAException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Empty because draw reprojects every point through L2D on each pass, so scale and scroll
	 * changes need no extra work.
	 */
	@Override
	public void onScaleChanged() {
	}

	@Override
	public void onScrollMap() {
	}

	private class AnalysisOverlay extends GAOverlay {

		/**
		 * Coordinates elements to draw; null means nothing is painted.
		 */
		XmlNode[] findNodes = null;

		public AnalysisOverlay(Context context) throws GAException {
			super(context);
		}

		/**
		 * A single Path, reused for every polygon and reset before each one.
		 */
		Path path = new Path();

		@Override
		public void draw(Canvas canvas) {
			String[] lines, csv;
			Point point;
			DPoint mapPoint;

			try {
				paint.setAntiAlias(true);
				// Semi-transparent magenta: alpha 150 of 255.
				paint.setColor(Color.argb(150, 255, 0, 255));
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				if (findNodes == null)
					return;

				for (XmlNode node : findNodes) {
					String text = node.innerText;
					lines = text.split("\n");
					int linecount = lines.length;
					if (linecount <= 3)
						continue;

					path.reset();
					// 基準座標
					csv = lines[1].split(",");
					// Each line is "x,y", so index 1 holds y and index 0 holds x.
					double y = Double.parseDouble(csv[1]);
					double x = Double.parseDouble(csv[0]);
					DPoint centerPoint = new DPoint(x, y);

					if (baseMap != null) {
						int srid = baseMap.getSrid();
						// For SRIDs 30161 to 30179 the center is converted from the Japan datum to
						// the Tokyo datum, and otherwise it is used as read; the vertices below
						// are converted in every case.
						if (30161 <= srid && srid <= 30179) {
							centerPoint = CoordinateConverter
									.bl2bl(x, y, GeoAccessEnum.GeodeticDatum.Japan,
											GeoAccessEnum.GeodeticDatum.Tokyo);
						}
					}
					Point centerDisplayPoint = baseMap.L2D(centerPoint);
					// The path starts at the center, runs through every vertex in order and closes
					// back at the center before it is filled.
					path.moveTo(centerDisplayPoint.x, centerDisplayPoint.y);

					// 頂点座標
					for (int i = 2; i < linecount; i++) {
						// 行の内容をカンマで分割
						csv = lines[i].split(",");
						y = Double.parseDouble(csv[1]);
						x = Double.parseDouble(csv[0]);
						mapPoint = CoordinateConverter.bl2bl(x, y,
								GeoAccessEnum.GeodeticDatum.Japan,
								GeoAccessEnum.GeodeticDatum.Tokyo);
						point = baseMap.L2D(mapPoint);
						path.lineTo(point.x, point.y);
					} // for i

					path.lineTo(centerDisplayPoint.x, centerDisplayPoint.y);
					canvas.drawPath(path, paint);

				} // for
			} catch (GAException e) {
				e.printStackTrace();
			}
		} // draw(Canvas)
	}

	/**
	 * Background request that returns the connector's XML, or null if a GAException occurs.
	 */
	private class AnalysisDriveTask extends BaseAsyncTask<DPoint, Void, String> {

		public AnalysisDriveTask(Context context, boolean isShowDialog,
				CharSequence message, BaseAsyncTask.AsyncTaskResultListener listener) {
			super(context, isShowDialog, message, listener);
		}

		@Override
		protected String doInBackground(DPoint... params) {
			// WebServicesへリクエストを送る
			String xml = null;
			try {
				DPoint point = params[0];
				// A new connector is built for each request from the command's current public
				// settings, so changes to those fields take effect from the next tap.
				MAServiceConnector connector = new MAServiceConnector();
				connector.nameSpace = nameSpace;
				connector.url = url;
				connector.useHighway = useHighway;
				connector.useTollway = useTollway;
				connector.onewayMode = onewayMode;
				connector.divideMesh = divideMesh;
				connector.netLevel = netLevel;
				// methodType, set by the subclass's activate, chooses between the distance field
				// and the minutes field.
				switch (methodType) {
				case Distance:
					xml = connector.getMarketAnalysisByDriveDistance(distance,
							point);
					break;
				case Time:
					xml = connector.getMarketAnalysisByDriveTime(minutes, point);
					break;
				}
			} catch (GAException e) {
				e.printStackTrace();
			}
			return xml;
		} // doInBackground(DPoint...)
	} // AnalysisDriveTask
}
