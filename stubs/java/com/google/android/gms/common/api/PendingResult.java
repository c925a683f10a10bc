// Stand-in for Google Play services' PendingResult: a result already at hand, delivered on the
// client's looper; not the real library.
package com.google.android.gms.common.api;

import android.os.Handler;

public class PendingResult<R> {
    private final Handler _handler;
    private final R _result;

    public PendingResult(GoogleApiClient client, R result) {
        _handler = new Handler(client.getLooper());
        _result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(_result);
            }
        });
    }
}
