/*
 * Wraps a hub connection to the 'Device' hub, using long-polling transport and two retry settings.
 * The constructor builds the connection and then a proxy on it. The proxy registers handlers for
 * three inbound messages, parses each message's first argument into a request object and hands it
 * to the Listener; changes to connected or disconnected are forwarded too. Outbound calls go
 * through invoke, which sends one serialized request and reports the outcome to an InvokeCallback.
 * start begins connecting and stop ends the connection.
 */
package com.ELTEVAN.tracking.serverapi;

import android.content.Context;
import android.content.OperationApplicationException;
import android.util.Log;

import com.ELTEVAN.common.PersistHubConnection;
import com.ELTEVAN.tracking.Props;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.bralabex.SignalA.ConnectionState;
import com.bralabex.SignalA.Hubs.HubConnection;
import com.bralabex.SignalA.Hubs.HubInvokeCallback;
import com.bralabex.SignalA.Hubs.HubOnDataCallback;
import com.bralabex.SignalA.Hubs.IHubProxy;
import com.bralabex.SignalA.Transport.StateBase;
import com.bralabex.SignalA.Transport.longpolling.LongPollingTransport;

import org.json.JSONArray;
import org.json.JSONException;

public class SignalRApi {
    /**
     * A callback whose methods do nothing, for calls whose outcome the caller ignores; invoke
     * needs a non-null callback.
     */
    public static final InvokeCallback NopInvokeCallback = new InvokeCallback() {
    };
    private static final String TAG = SignalRApi.class.getSimpleName();
    private final HubConnection mConnection;
    private final IHubProxy mProxy;
    private final Listener mListener;

    public SignalRApi(Context context, String serverUrl, Listener listener) {
        // Order matters: setupProxy reads mConnection, so mConnection must be assigned first. The
        // handlers read mListener only when they fire.
        mConnection = setupConnection(context, serverUrl);
        mProxy = setupProxy();
        mListener = listener;
    }


    public void start() {
        Log.v(TAG, "start()");
        // Connecting starts here, not in the constructor, so the handlers and the listener are
        // already in place.
        mConnection.Start();
    }

    public void stop() {
        Log.v(TAG, "stop()");
        mConnection.Stop();
    }

    public boolean isConnected() {
        // True only in the Connected state; any other state reports false.
        return mConnection.getCurrentState().getState() == ConnectionState.Connected;
    }

    public void invokeConnected(Connected.Request request, InvokeCallback callback) {
        Log.v(TAG, "invokeConnected()");
        invoke(Connected.NAME, request, callback);
    }

    public void invokePostTrack(PostTrack.Request request, InvokeCallback callback) {
        Log.v(TAG, "invokePostTrack()");
        invoke(PostTrack.NAME, request, callback);
    }

    public void invokeSentCenterPush(SentCenterPush.Request request, InvokeCallback callback) {
        Log.v(TAG, "invokeSentCenterPush()");
        invoke(SentCenterPush.NAME, request, callback);
    }

    private HubConnection setupConnection(Context context, String serverUrl) {
        Log.v(TAG, "setupConnection()");
        // Both Props values are multiplied by 1000 before they go to the connection, so a setting
        // of 5 is passed as 5000.
        long retrySec = Props.getConnectRetrySec() * 1000;
        long longRetrySec = Props.getConnectRetrySecLong() * 1000;

        return new PersistHubConnection(serverUrl, context.getApplicationContext(), new LongPollingTransport(), retrySec, longRetrySec) {
            @Override
            public void OnStateChanged(StateBase oldState, StateBase newState) {
                // The base handling runs first. Only the Connected and Disconnected states reach
                // the listener; every other state change is ignored here.
                super.OnStateChanged(oldState, newState);

                switch (newState.getState()) {
                    case Connected:
                        mListener.onConnected(SignalRApi.this);
                        break;
                    case Disconnected:
                        mListener.onDisconnected(SignalRApi.this);
                        break;
                }
            }
        };
    }

    private IHubProxy setupProxy() {
        Log.v(TAG, "setupProxy()");
        IHubProxy proxy;
        try {
            // If the proxy cannot be created, the error is logged and rethrown unchecked, so the
            // SignalRApi constructor itself fails.
            proxy = mConnection.CreateHubProxy("Device");
        } catch (OperationApplicationException ex) {
            LOG.ErrorLog(TAG, "setupProxy", ex);
            throw new RuntimeException(ex);
        }

        // Center -> Device
        proxy.On(PutDeviceInfo.NAME, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                try {
                    Log.v(TAG, "OnReceived(): PutDeviceInfo");
                    // Only the first argument is used. A missing or malformed payload throws
                    // JSONException, which is logged below, and the message is dropped without
                    // calling the listener.
                    PutDeviceInfo.Request request = new PutDeviceInfo.Request(args.getJSONObject(0));

                    mListener.onPutDeviceInfo(SignalRApi.this, request);

                } catch (JSONException ex) {
                    Log.w(TAG, PutDeviceInfo.NAME + ": " + ex.getMessage());
                    LOG.ErrorLog(TAG, "PutDeviceInfo OnReceived", ex);
                }
            }
        });

        // Center -> Device
        proxy.On(PutStatusInfo.NAME, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                try {
                    Log.v(TAG, "OnReceived(): PutStatusInfo");
                    // Same rule as PutDeviceInfo: only the first argument is used, and a parse
                    // error is logged and dropped.
                    PutStatusInfo.Request request = new PutStatusInfo.Request(args.getJSONObject(0));
                    mListener.onPutStatusInfo(SignalRApi.this, request);

                } catch (JSONException ex) {
                    Log.w(TAG, PutStatusInfo.NAME + ": " + ex.getMessage());
                    LOG.ErrorLog(TAG, "PutStatusInfo OnReceived", ex);
                }
            }
        });

        // Center -> Device
        proxy.On(PostCenterPush.NAME, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                try {
                    Log.v(TAG, "OnReceived(): PostCenterPush");
                    PostCenterPush.Request request = new PostCenterPush.Request(args.getJSONObject(0));
                    mListener.onPostCenterPush(SignalRApi.this, request);

                } catch (JSONException ex) {
                    Log.w(TAG, PostCenterPush.NAME + ": " + ex.getMessage());
                    LOG.ErrorLog(TAG, "PostCenterPush OnReceived", ex);
                }
            }
        });

        return proxy;
    }

    private void invoke(final String name, BaseRequest request, final InvokeCallback callback) {
        // The hub receives the request as a one-element argument array.
        final JSONArray args = new JSONArray();
        args.put(request.toJsonObject());

        HubInvokeCallback hubInvokeCallback = new HubInvokeCallback() {
            @Override
            public void OnResult(boolean succeeded, String s) {
                Log.i(TAG, name + ":invoke method = " + name + " OnResult: succeeded=" + succeeded);
                // A completed call whose result reports failure is treated like a transport error,
                // so both end in onError.
                if (succeeded) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }

            @Override
            public void OnError(Exception e) {
                Log.w(TAG, name + ":invoke method = " + name + " OnError");
                // Only the exception's class name is recorded, not its message.
                LOG.BusinessErrorLog(TAG, "Invoke OnError", "", e.getClass().getName());
                callback.onError();
            }
        };

        mProxy.Invoke(name, args, hubInvokeCallback);
    }

    public interface Listener {
        /**
         * Receives parsed inbound messages and connection state changes; each method gets the
         * SignalRApi instance that raised it.
         */
        void onPostCenterPush(SignalRApi signalr, PostCenterPush.Request request);

        void onPutDeviceInfo(SignalRApi signalr, PutDeviceInfo.Request request);

        void onPutStatusInfo(SignalRApi signalr, PutStatusInfo.Request request);

        void onConnected(SignalRApi signalr);

        void onDisconnected(SignalRApi signalr);
    }

    /**
     * Both methods do nothing by default, so a caller overrides only the outcome it cares about.
     */
    public static abstract class InvokeCallback {
        public void onSuccess() {
        }

        public void onError() {
        }
    }
}
