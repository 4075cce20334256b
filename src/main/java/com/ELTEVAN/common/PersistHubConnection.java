/*
 * Hub connection that tries to stay connected once started. Start and Stop switch an mStarted flag
 * under mSync. On every state change the code checks, again under mSync, whether the connection is
 * still wanted while the base class reports Disconnected. If so, it waits mServerCauseRetryMillis
 * when the device has a connected network, or mClientCauseRetryMillis when it has none, through a
 * Handler. It then checks the same condition again before calling the base Start directly. OnError
 * stops only the base connection and leaves mStarted unchanged, so a later Disconnected state
 * still qualifies for a reconnect.
 */
package com.ELTEVAN.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.bralabex.SignalA.ConnectionState;
import com.bralabex.SignalA.Hubs.HubConnection;
import com.bralabex.SignalA.Transport.ITransport;
import com.bralabex.SignalA.Transport.StateBase;

/**
 * <b>SignalA</b>のSignalR接続を継続維持するためのハブクラスです。<br/> <br/>
 * 開始済みの状態で切断された場合、ネットワークが有効ならサーバ都合、無効ならクライアント都合と判定し、
 * それぞれの待ち時間後に再接続します。
 */
public class PersistHubConnection extends HubConnection {
    private static final String TAG = PersistHubConnection.class.getSimpleName();

    /**
     * new Handler() binds to the Looper of the constructing thread, so that thread must have one,
     * and the delayed retries run on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Guards changes to mStarted and the restart checks, so a retry cannot interleave with Start
     * or Stop.
     */
    private final Object mSync = new Object();
    private final ConnectivityManager mConnectivityManager;
    private final long mClientCauseRetryMillis;
    private final long mServerCauseRetryMillis;
    /**
     * volatile so that the unlocked first check in Start and Stop sees the latest value before the
     * locked re-check.
     */
    private volatile boolean mStarted;
    private Context context;

    /**
     * コンストラクタです。<br/> <br/> 本クラスの動作に影響を与えるパラメータは以下です。 <br/>
     * ・mClientCauseRetryMillis: クライアント都合で切断したとき、再接続を試みるまでの待ち時間<br/>
     * ・mServerCauseRetryMillis: サーバ都合で切断したとき、再接続を試みるまでの待ち時間
     *
     * @param url                     url to connect to
     * @param context                 context
     * @param transport               transport to use
     * @param mClientCauseRetryMillis 単位はミリ秒
     * @param mServerCauseRetryMillis 単位はミリ秒
     */
    public PersistHubConnection(String url, Context context, ITransport transport,
                                long mClientCauseRetryMillis, long mServerCauseRetryMillis) {
        // The base class receives the application context, while the context field keeps whatever
        // the caller passed.
        super(url, context.getApplicationContext(), transport);

        // Queried each time a reconnect is scheduled, to choose between the two wait times.
        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mClientCauseRetryMillis = mClientCauseRetryMillis;
        this.mServerCauseRetryMillis = mServerCauseRetryMillis;
        this.context = context;
    }

    /**
     * 開始します。
     *
     * @see HubConnection#Start()
     */
    @Override
    public void Start() {
        // This fast path skips the lock; repeated Start calls are no-ops.
        if (mStarted) {
            return;
        }

        synchronized (mSync) {
            if (mStarted) {
                return;
            }
            LOG.Debug(TAG, "(SignalA)Start","");
            super.Start();
            // The flag is set only after super.Start returns, so if it throws, a later Start can
            // try again.
            mStarted = true;
        }
    }

    /**
     * 停止します。<br>
     * 実際に停止中の場合、処理を行いません。
     *
     * @see HubConnection#Stop()
     */
    @Override
    public void Stop() {
        if (!mStarted) {
            return;
        }

        synchronized (mSync) {
            if (!mStarted) {
                return;
            }
            LOG.Debug(TAG, "(SignalA)Stop","");
            super.Stop();
            // Once this is false, any retry still waiting in the Handler finds the doRestart
            // condition false and does nothing.
            mStarted = false;
        }
    }

    /**
     * エラー発生時に呼び出される<br/>
     * 基底クラスの停止処理を行います。
     *
     * @param exception エラー
     */
    @Override
    public void OnError(Exception exception) {
        // The base Stop is called directly, not this.Stop, so mStarted stays true and a later
        // Disconnected state can still lead to a reconnect.
        super.OnError(exception);

        // Ensure complete disconnection socket etc.
        super.Stop();
    }

    /**
     * メッセージ受信時に呼ばれるMethodです。
     *
     * @param message 受信したメッセージ
     */
    @Override
    public void OnMessage(String message) {
        super.OnMessage(message);
    }

    /**
     * 接続状態が変わったときに呼び出される<br/>
     * <br/>
     * 再接続処理<br/>
     */
    @Override
    public void OnStateChanged(final StateBase oldState, final StateBase newState) {
        super.OnStateChanged(oldState, newState);

        LOG.ProcessLog(TAG, "SignalR接続ステータス：" + oldState.getState() +" -> "+ newState.getState(),
                "","");

        // The cause is decided at the moment of the state change. For example, with a connected
        // network and mServerCauseRetryMillis = 5000, the log says Server and the retry fires
        // about 5000 ms later.
        doRestart(new Runnable() {
            @Override
            public void run() {
                String cause;
                long millis;
                // A connected network is read as the server having dropped the link; no network is
                // read as a client-side cause.
                if (isNetworkEnabled()) {
                    cause = "Server";
                    millis = mServerCauseRetryMillis;
                } else {
                    cause = "Client";
                    millis = mClientCauseRetryMillis;
                }

                LOG.ProcessLog(TAG, " DisConnected. 原因=" + cause + "側. " + millis + "ミリ秒後に再接続します.",
                        "","");

                // 待ち時間後に再接続を試みる
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The condition is checked again after the wait, because Stop, or another
                        // reconnect, may have run in the meantime.
                        doRestart(new Runnable() {
                            @Override
                            public void run() {
                                LOG.ProcessLog(TAG, "再接続します　start", "","");
                                // The base Start is called directly because this.Start would
                                // return early while mStarted is true; it runs while mSync is
                                // held.
                                PersistHubConnection.super.Start();
                            }
                        });
                    }
                }, millis);
            }
        });

    }

    /**
     * 送信時に呼ばれるMethodです。
     */
    @Override
    public String OnSending() {
        return super.OnSending();
    }

    /**
     * A null active network counts as no network, so the client wait time applies.
     */
    private boolean isNetworkEnabled() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

    /**
     * The action runs while holding mSync, so the state check and the action happen together with
     * respect to Start and Stop.
     */
    private void doRestart(Runnable action) {
        synchronized (mSync) {
            // 開始済みかつSignalAの基底クラスのステータスがdisconnectedの場合
            if (mStarted && getCurrentState().getState() == ConnectionState.Disconnected) {
                action.run();
            }
        }
    }
}
