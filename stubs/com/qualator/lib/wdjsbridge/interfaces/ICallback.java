// Stands in for the JS-bridge library's ICallback: the outcome of one bridge call.
package com.qualator.lib.wdjsbridge.interfaces;

import org.json.JSONObject;

public interface ICallback {
    void onSuccess(JSONObject jsonObject);

    void onFail(String reason);

    void onCancel();
}
