package caldavo.devcomponent.ga_android.connectors;

import android.app.IntentService;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import caldavo.devcomponent.ga_android.connectors.arguments.Argument;
import caldavo.devcomponent.ga_android.exception.GAException;

/**
 * Base of the GeoAccess service connectors. A subclass sets methodName and either arguments (SOAP)
 * or requestParameter (REST), then calls requestForGA with its service id (1 Image, 2 MA,
 * 3 Statistics, 4 Theme, 5 MapStream, 6 PISearch). The response body is returned and also sent to
 * every registered ICallbackListener.
 */
public abstract class GAServiceConnector extends IntentService {

	public enum ServiceType {
		Soap,
		Rest
	}

	/** サービスURL */
	public String url = null;
	/** SOAPの名前空間 */
	public String nameSpace = null;
	/** メソッド名 */
	protected String methodName = null;
	/** RESTで送るリクエスト */
	protected String requestParameter = null;
	protected ServiceType serviceType = ServiceType.Soap;
	/** SOAPで送る引数 */
	protected ArrayList<Argument> arguments = new ArrayList<Argument>();
	protected RemoteCallbackList<ICallbackListener> gaListeners = new RemoteCallbackList<ICallbackListener>();

	public GAServiceConnector(String name) {
		super(name);
	}

	/**
	 * SOAP: POSTs an envelope whose body is &lt;methodName xmlns="nameSpace"&gt; with the serialised
	 * arguments, SOAPAction nameSpace + methodName, to url. REST: POSTs requestParameter to
	 * url + methodName.
	 */
	protected String requestForGA(int serviceId) throws GAException {
		String result = null;
		try {
			String target = url;
			String body;
			if (serviceType == ServiceType.Rest) {
				target = url + methodName;
				body = requestParameter;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
				sb.append("<").append(methodName).append(" xmlns=\"").append(nameSpace).append("\">");
				for (Argument arg : arguments) {
					sb.append(arg.serialize());
				}
				sb.append("</").append(methodName).append(">");
				sb.append("</soap:Body></soap:Envelope>");
				body = sb.toString();
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			if (serviceType == ServiceType.Soap) {
				conn.setRequestProperty("SOAPAction", "\"" + nameSpace + methodName + "\"");
			}
			try {
				OutputStream os = conn.getOutputStream();
				try {
					os.write((body == null ? "" : body).getBytes("UTF-8"));
				} finally {
					os.close();
				}

				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					byte[] bs = new byte[4096];
					int length;
					while ((length = is.read(bs)) != -1) {
						bos.write(bs, 0, length);
					}
				} finally {
					is.close();
				}
				result = bos.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			throw new GAException(e);
		}

		int count = gaListeners.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				gaListeners.getBroadcastItem(i).receiveXml(result, serviceId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		gaListeners.finishBroadcast();
		return result;
	}
}
