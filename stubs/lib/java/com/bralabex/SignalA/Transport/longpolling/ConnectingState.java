/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. Opens a long-polling connection:
 * negotiate (gives the connection token), then connect (gives the first message id); on success
 * the connection becomes Connected, on failure Disconnected with the error reported.
 */
package com.bralabex.SignalA.Transport.longpolling;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.ConnectionState;
import com.bralabex.SignalA.Transport.DisconnectedState;

import org.json.JSONObject;

public class ConnectingState extends StopableStateWithCallback {
    public ConnectingState(ConnectionBase connection) {
        super(connection);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.Connecting;
    }

    @Override
    protected void OnRun() {
        if (requestStop.get()) {
            mConnection.SetNewState(new DisconnectedState(mConnection));
            return;
        }
        LongPollingTransport.execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                JSONObject init = null;
                try {
                    mConnection.setConnectionToken(null);
                    mConnection.setMessageId(null);
                    JSONObject negotiate = new JSONObject(LongPollingTransport.request(mConnection, "negotiate", null,
                            LongPollingTransport.REQUEST_TIMEOUT_MILLIS, null));
                    mConnection.setConnectionToken(negotiate.getString("ConnectionToken"));
                    init = new JSONObject(LongPollingTransport.request(mConnection, "connect", "",
                            LongPollingTransport.REQUEST_TIMEOUT_MILLIS, null));
                    LongPollingTransport.processResult(mConnection, init);
                } catch (Exception e) {
                    error = e;
                }
                synchronized (mCallbackLock) {
                    if (error != null || requestStop.get()) {
                        mConnection.SetNewState(new DisconnectedState(mConnection));
                        if (error != null) {
                            mConnection.SetError(error);
                        }
                    } else {
                        mConnection.SetNewState(new ConnectedState(mConnection));
                    }
                }
            }
        });
    }
}
