/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. The long-polling transport of
 * ASP.NET SignalR 2 (client protocol 1.3): GET negotiate, then POST connect, poll, send and abort
 * under "<url>/signalr/", each with transport, clientProtocol, connectionData and connectionToken
 * in the query (poll also messageId; send posts the form field "data"). Requests run on daemon
 * worker threads.
 */
package com.bralabex.SignalA.Transport.longpolling;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.Transport.ITransport;
import com.bralabex.SignalA.Transport.StateBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

public class LongPollingTransport implements ITransport {
    static final int CONNECT_TIMEOUT_MILLIS = 15000;
    static final int REQUEST_TIMEOUT_MILLIS = 30000;
    /** Longer than the time a server holds a poll open. */
    static final int POLL_TIMEOUT_MILLIS = 120000;
    private static final String CLIENT_PROTOCOL = "1.3";

    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SignalA-LongPolling");
            t.setDaemon(true);
            return t;
        }
    });

    public LongPollingTransport() {
    }

    @Override
    public StateBase CreateConnectingState(ConnectionBase connection) {
        return new ConnectingState(connection);
    }

    static void execute(Runnable work) {
        sWorkers.execute(work);
    }

    /**
     * One request; a null body makes it a GET, anything else a form POST. current, when given,
     * holds the open connection so that another thread can break it off.
     */
    static String request(ConnectionBase connection, String path, String body, int readTimeout,
                          AtomicReference<HttpURLConnection> current) throws IOException {
        StringBuilder url = new StringBuilder(connection.getUrl()).append(path)
                .append("?transport=longPolling&clientProtocol=").append(CLIENT_PROTOCOL)
                .append("&connectionData=").append(encode(connection.OnSending()));
        if (connection.getConnectionToken() != null) {
            url.append("&connectionToken=").append(encode(connection.getConnectionToken()));
        }
        if ("poll".equals(path) && connection.getMessageId() != null) {
            url.append("&messageId=").append(encode(connection.getMessageId()));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url.toString()).openConnection();
        if (current != null) {
            current.set(http);
        }
        try {
            http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            http.setReadTimeout(readTimeout);
            if (body != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = http.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("SignalR " + path + ": HTTP " + status);
            }
            InputStream in = http.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } finally {
            if (current != null) {
                current.set(null);
            }
            http.disconnect();
        }
    }

    /**
     * Takes the message id of a connect or poll response and hands each message on. Returns true
     * when the server asks the client to disconnect ("D":1).
     */
    static boolean processResult(ConnectionBase connection, JSONObject result) throws JSONException {
        if (result.has("C")) {
            connection.setMessageId(result.getString("C"));
        }
        JSONArray messages = result.optJSONArray("M");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            connection.SetMessage(messages.get(i).toString());
        }
        if (result.has("I")) {
            connection.SetMessage(result.toString());
        }
        return result.optInt("D") == 1;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
