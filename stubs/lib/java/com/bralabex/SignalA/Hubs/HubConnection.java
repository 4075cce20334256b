/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. A connection to the hubs of an
 * ASP.NET SignalR 2 server: connectionData names the hubs of the proxies made before Start; hub
 * messages {"H","M","A"} go to the proxy's callbacks; invocations are sent as {"I","H","M","A"}
 * and their results {"I","R"} or {"I","E"} (in the send response or a poll) reach the invoke
 * callback. Callbacks run on the main looper.
 */
package com.bralabex.SignalA.Hubs;

import android.content.Context;
import android.content.OperationApplicationException;
import android.util.Log;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.ConnectionState;
import com.bralabex.SignalA.Transport.ITransport;
import com.bralabex.SignalA.Transport.SendCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HubConnection extends ConnectionBase {
    private static final String TAG = "SignalA";

    private final Map<String, HubProxy> mProxies = new ConcurrentHashMap<String, HubProxy>();
    private final Map<String, HubInvokeCallback> mCallbacks = new ConcurrentHashMap<String, HubInvokeCallback>();
    private final AtomicInteger mInvokeId = new AtomicInteger();

    public HubConnection(String url, Context context, ITransport transport) {
        super(url, context, transport);
    }

    public IHubProxy CreateHubProxy(String hubName) throws OperationApplicationException {
        if (getCurrentState().getState() != ConnectionState.Disconnected) {
            throw new OperationApplicationException("Hub proxies must be created before the connection starts");
        }
        String key = hubName.toLowerCase(Locale.US);
        HubProxy proxy = mProxies.get(key);
        if (proxy == null) {
            proxy = new HubProxy(key);
            mProxies.put(key, proxy);
        }
        return proxy;
    }

    @Override
    public String OnSending() {
        JSONArray hubs = new JSONArray();
        try {
            for (String name : mProxies.keySet()) {
                hubs.put(new JSONObject().put("name", name));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return hubs.toString();
    }

    @Override
    public void OnMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("I")) {
                OnResult(json);
                return;
            }
            HubProxy proxy = mProxies.get(json.optString("H").toLowerCase(Locale.US));
            if (proxy != null) {
                proxy.OnEvent(json.optString("M"), json.optJSONArray("A"));
            }
        } catch (JSONException e) {
            Log.w(TAG, "OnMessage: not a hub message: " + message);
        }
    }

    private void OnResult(JSONObject result) {
        HubInvokeCallback callback = mCallbacks.remove(result.optString("I"));
        if (callback == null) {
            return;
        }
        if (result.has("E")) {
            callback.OnResult(false, result.optString("E"));
        } else {
            callback.OnResult(true, String.valueOf(result.opt("R")));
        }
    }

    private class HubProxy implements IHubProxy {
        private final String mHubName;
        private final Map<String, HubOnDataCallback> mEvents = new ConcurrentHashMap<String, HubOnDataCallback>();

        HubProxy(String hubName) {
            mHubName = hubName;
        }

        @Override
        public void On(String eventName, HubOnDataCallback callback) {
            mEvents.put(eventName.toLowerCase(Locale.US), callback);
        }

        void OnEvent(String eventName, JSONArray args) {
            HubOnDataCallback callback = mEvents.get(eventName.toLowerCase(Locale.US));
            if (callback != null) {
                callback.OnReceived(args != null ? args : new JSONArray());
            }
        }

        @Override
        public void Invoke(String method, JSONArray args, final HubInvokeCallback callback) {
            final String id = String.valueOf(mInvokeId.getAndIncrement());
            JSONObject data = new JSONObject();
            try {
                data.put("I", id).put("H", mHubName).put("M", method).put("A", args);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (callback != null) {
                mCallbacks.put(id, callback);
            }
            Send(data.toString(), new SendCallback() {
                @Override
                public void OnSent(String response) {
                    // A result in the send response is handled here; otherwise it comes with a poll.
                    if (response != null && response.contains("\"I\"")) {
                        SetMessage(response);
                    }
                }

                @Override
                public void OnError(final Exception exception) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null && mCallbacks.remove(id) != null) {
                                callback.OnError(exception);
                            }
                        }
                    });
                }
            });
        }
    }
}
