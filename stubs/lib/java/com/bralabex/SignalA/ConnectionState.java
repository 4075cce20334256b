/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. States a connection can be in.
 */
package com.bralabex.SignalA;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
