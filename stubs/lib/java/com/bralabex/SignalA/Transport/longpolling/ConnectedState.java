/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. An open long-polling connection:
 * polls one after another, each answered with the next messages or empty when the server's hold
 * ends; sends go out as separate requests. Stop breaks off the open poll and sends abort. A failed
 * poll, or a server's "D":1, makes the connection Disconnected.
 */
package com.bralabex.SignalA.Transport.longpolling;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.ConnectionState;
import com.bralabex.SignalA.Transport.DisconnectedState;
import com.bralabex.SignalA.Transport.SendCallback;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectedState extends StopableStateWithCallback {
    private final AtomicReference<HttpURLConnection> mPoll = new AtomicReference<HttpURLConnection>();

    public ConnectedState(ConnectionBase connection) {
        super(connection);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.Connected;
    }

    @Override
    public void Stop() {
        super.Stop();
        HttpURLConnection poll = mPoll.get();
        if (poll != null) {
            poll.disconnect();
        }
    }

    @Override
    public void Send(final String data, final SendCallback callback) {
        LongPollingTransport.execute(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = LongPollingTransport.request(mConnection, "send",
                            "data=" + URLEncoder.encode(data, "UTF-8"), LongPollingTransport.REQUEST_TIMEOUT_MILLIS, null);
                } catch (Exception e) {
                    callback.OnError(e);
                    return;
                }
                callback.OnSent(response);
            }
        });
    }

    @Override
    protected void OnRun() {
        LongPollingTransport.execute(new Runnable() {
            @Override
            public void run() {
                if (requestStop.get()) {
                    try {
                        LongPollingTransport.request(mConnection, "abort", "", LongPollingTransport.REQUEST_TIMEOUT_MILLIS, null);
                    } catch (Exception e) {
                        // the connection is given up either way
                    }
                    mConnection.SetNewState(new DisconnectedState(mConnection));
                    return;
                }
                Exception error = null;
                boolean disconnect = false;
                try {
                    JSONObject result = new JSONObject(LongPollingTransport.request(mConnection, "poll", "",
                            LongPollingTransport.POLL_TIMEOUT_MILLIS, mPoll));
                    disconnect = LongPollingTransport.processResult(mConnection, result);
                } catch (Exception e) {
                    error = e;
                }
                synchronized (mCallbackLock) {
                    if (!requestStop.get() && (error != null || disconnect)) {
                        mConnection.SetNewState(new DisconnectedState(mConnection));
                        if (error != null) {
                            mConnection.SetError(error);
                        }
                        return;
                    }
                    // next poll, or the abort when a stop was asked for meanwhile
                    mIsRunning.set(false);
                    Run();
                }
            }
        });
    }
}
