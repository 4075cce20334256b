/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. One state of a connection; the
 * connection hands Start, Stop, Send and Run to its current state.
 */
package com.bralabex.SignalA.Transport;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.ConnectionState;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StateBase {
    protected final ConnectionBase mConnection;
    protected final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    public StateBase(ConnectionBase connection) {
        mConnection = connection;
    }

    public abstract ConnectionState getState();

    public void Start() {
    }

    public void Stop() {
    }

    public void Run() {
    }

    protected void OnRun() {
    }

    public void Send(String data, SendCallback callback) {
        callback.OnError(new IllegalStateException("Not connected (" + getState() + ")"));
    }
}
