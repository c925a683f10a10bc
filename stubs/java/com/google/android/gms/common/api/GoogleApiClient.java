// Stand-in for Google Play services' GoogleApiClient: connects to the Play Games stand-in of this
// device, which knows a player once the sign-in screen has been through; not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GoogleApiClient {
    private final Context _context;
    private final Handler _handler;
    private final List<ConnectionCallbacks> _connectionCallbacks;
    private final List<OnConnectionFailedListener> _connectionFailedListeners;
    private boolean _connecting = false;
    private boolean _connected = false;

    private GoogleApiClient(Builder builder) {
        _context = builder._context;
        _handler = builder._handler;
        _connectionCallbacks = builder._connectionCallbacks;
        _connectionFailedListeners = builder._connectionFailedListeners;
    }

    public Context getContext() {
        return _context;
    }

    public Looper getLooper() {
        return _handler.getLooper();
    }

    /**
     * The first connect after a pending sign-in (see ConnectionResult.startResolutionForResult)
     * signs the device's player in. Without a player the connection fails with the sign-in screen
     * as its resolution. The outcome reaches the callbacks through the builder's handler.
     */
    public void connect() {
        if (_connected || _connecting) {
            return;
        }
        _connecting = true;
        SharedPreferences prefs = _context.getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE);
        if (!prefs.contains("player_id") && prefs.getBoolean("sign_in_pending", false)) {
            prefs.edit().putString("player_id", UUID.randomUUID().toString()).remove("sign_in_pending")
                    .putString("player_icon", "android.resource://android/drawable/sym_def_app_icon").apply();
        }
        final boolean signedIn = prefs.contains("player_id");
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!_connecting) {
                    return;
                }
                _connecting = false;
                _connected = signedIn;
                if (signedIn) {
                    for (ConnectionCallbacks callbacks : _connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent("com.google.android.gms.games.SIGN_IN"));
                    for (OnConnectionFailedListener listener : _connectionFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        _connecting = false;
        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    public boolean isConnecting() {
        return _connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * The stand-in serves only Play Games, so the api and scope asked for are not checked.
     */
    public static class Builder {
        private final Context _context;
        /**
         * No handler is set by default, so without setHandler the connect and getLooper calls fail
         * on a null handler; the real builder falls back to the main looper.
         */
        private Handler _handler;
        private final List<ConnectionCallbacks> _connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> _connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            _context = context;
        }

        public Builder setHandler(Handler handler) {
            _handler = handler;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            _connectionFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
