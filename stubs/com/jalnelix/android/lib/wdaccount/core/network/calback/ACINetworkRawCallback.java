// Stands in for the account SDK's ACINetworkRawCallback: the raw answer of an account request.
package com.jalnelix.android.lib.wdaccount.core.network.calback;

import android.util.Log;

import com.jalnelix.android.lib.wdaccount.core.model.ACException;

public abstract class ACINetworkRawCallback {
    public abstract void onSuccess(String response);

    public void onError(ACException exception) {
        Log.w("ACNetwork", "request failed: " + exception.getMessage());
    }
}
