/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. Base of a connection to an ASP.NET
 * SignalR 2 server: it keeps the server URL ("<url>/signalr/"), the transport, the current state and
 * the connection token and message id of the protocol; Start and Stop are handed to the current state.
 * OnStateChanged, OnMessage and OnError are called on the main looper.
 */
package com.bralabex.SignalA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralabex.SignalA.Transport.DisconnectedState;
import com.bralabex.SignalA.Transport.ITransport;
import com.bralabex.SignalA.Transport.SendCallback;
import com.bralabex.SignalA.Transport.StateBase;

public abstract class ConnectionBase {
    private static final String TAG = "SignalA";

    private final String mUrl;
    private final ITransport mTransport;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mStateLock = new Object();
    private StateBase mCurrentState;
    private volatile String mConnectionToken;
    private volatile String mMessageId;

    public ConnectionBase(String url, Context context, ITransport transport) {
        if (!url.endsWith("/")) {
            url += "/";
        }
        if (!url.endsWith("signalr/")) {
            url += "signalr/";
        }
        mUrl = url;
        mTransport = transport;
        mCurrentState = new DisconnectedState(this);
    }

    public void Start() {
        getCurrentState().Start();
    }

    public void Stop() {
        getCurrentState().Stop();
    }

    public StateBase getCurrentState() {
        synchronized (mStateLock) {
            return mCurrentState;
        }
    }

    /** Makes newState current, tells OnStateChanged (on the main looper) and runs the new state. */
    public void SetNewState(final StateBase newState) {
        final StateBase oldState;
        synchronized (mStateLock) {
            oldState = mCurrentState;
            mCurrentState = newState;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnStateChanged(oldState, newState);
            }
        });
        newState.Run();
    }

    public void Send(String data, SendCallback callback) {
        getCurrentState().Send(data, callback);
    }

    /** Reports an error of the transport on the main looper. */
    public void SetError(final Exception exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnError(exception);
            }
        });
    }

    /** Hands one received message to OnMessage on the main looper. */
    public void SetMessage(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMessage(message);
            }
        });
    }

    public void OnError(Exception exception) {
        Log.w(TAG, "OnError: " + exception);
    }

    public void OnMessage(String message) {
    }

    public void OnStateChanged(StateBase oldState, StateBase newState) {
    }

    /** The connectionData sent with every request. */
    public String OnSending() {
        return null;
    }

    public String getUrl() {
        return mUrl;
    }

    public ITransport getTransport() {
        return mTransport;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public String getConnectionToken() {
        return mConnectionToken;
    }

    public void setConnectionToken(String connectionToken) {
        mConnectionToken = connectionToken;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }
}
