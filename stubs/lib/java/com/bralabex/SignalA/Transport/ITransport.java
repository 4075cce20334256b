/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. A transport makes the state that
 * opens a connection; the states it leads to speak that transport's requests.
 */
package com.bralabex.SignalA.Transport;

import com.bralabex.SignalA.ConnectionBase;

public interface ITransport {
    StateBase CreateConnectingState(ConnectionBase connection);
}
