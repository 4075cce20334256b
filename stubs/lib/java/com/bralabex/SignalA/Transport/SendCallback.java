/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. Outcome of one send request:
 * OnSent gets the response body; both run on a worker thread.
 */
package com.bralabex.SignalA.Transport;

public interface SendCallback {
    void OnSent(String response);

    void OnError(Exception exception);
}
