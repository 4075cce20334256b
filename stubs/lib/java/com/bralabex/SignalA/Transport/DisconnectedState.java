/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. The state of a connection that is
 * not open; Start moves it to the transport's connecting state.
 */
package com.bralabex.SignalA.Transport;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.ConnectionState;

public class DisconnectedState extends StateBase {
    public DisconnectedState(ConnectionBase connection) {
        super(connection);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.Disconnected;
    }

    @Override
    public void Start() {
        mConnection.SetNewState(mConnection.getTransport().CreateConnectingState(mConnection));
    }
}
