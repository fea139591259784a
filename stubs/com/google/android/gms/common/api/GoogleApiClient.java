/*
 * Stand-in for Google Play services' GoogleApiClient (the real client only talks to the Google
 * Play services app, which is not here). connect() reports onConnected on the main looper, or
 * onConnectionFailed when a test has set a connection error code with setConnectionErrorCode.
 * A client built with Nearby.CONNECTIONS_API is one Nearby device of this process while connected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.nearby.Nearby;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * This setting is static, so one value makes later connect() calls on every client fail with
     * that code. The real client gets its outcome from the Google Play services app instead.
     */
    private static int connectionErrorCode = ConnectionResult.SUCCESS;

    /** Test setting: the error that every later connect() fails with (SUCCESS to connect). */
    public static void setConnectionErrorCode(int errorCode) {
        connectionErrorCode = errorCode;
    }

    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;
    private boolean connecting = false;

    private GoogleApiClient(Builder builder) {
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public boolean hasApi(Api<?> api) {
        return apis.contains(api);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (connectionErrorCode != ConnectionResult.SUCCESS) {
                    ConnectionResult result = new ConnectionResult(connectionErrorCode);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        if (connected && hasApi(Nearby.CONNECTIONS_API)) {
            Nearby.Connections.stopAllEndpoints(this);
        }
        connected = false;
        connecting = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static final class Builder {
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        /**
         * The context is ignored here, whereas the real Builder keeps it to reach Google Play
         * services.
         */
        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
