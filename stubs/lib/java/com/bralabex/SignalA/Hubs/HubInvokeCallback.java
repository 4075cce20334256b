/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. Outcome of a hub invocation (on the
 * main looper): OnResult(true, result) or OnResult(false, server error), or OnError when the
 * request itself failed.
 */
package com.bralabex.SignalA.Hubs;

public abstract class HubInvokeCallback {
    public abstract void OnResult(boolean succeeded, String response);

    public abstract void OnError(Exception ex);
}
