/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. Client side of one server hub.
 */
package com.bralabex.SignalA.Hubs;

import org.json.JSONArray;

public interface IHubProxy {
    /** Registers the callback for the hub method the server calls on the client. */
    void On(String eventName, HubOnDataCallback callback);

    /** Calls a hub method on the server with the given arguments. */
    void Invoke(String method, JSONArray args, HubInvokeCallback callback);
}
