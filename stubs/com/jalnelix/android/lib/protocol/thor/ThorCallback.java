// Stand-in for the API-gateway library's request callback.
package com.jalnelix.android.lib.protocol.thor;

import java.io.Serializable;

/**
 * Callers override either the typed onSuccess(ThorStatus, T) or the erased onSuccess(ThorStatus, Object). The generic
 * method below is that erased form; T is bounded by Serializable so the two have different erasures and can coexist.
 */
public abstract class ThorCallback<T extends Serializable> {

    /** Called by ThorManager with the response already turned into T; by default hands it to onSuccess(ThorStatus, T). */
    @SuppressWarnings("unchecked")
    public <R> void onSuccess(ThorStatus status, R result) {
        onSuccess(status, (T) result);
    }

    public void onSuccess(ThorStatus status, T result) {
    }

    public abstract void onFailure(ThorException exception);
}
