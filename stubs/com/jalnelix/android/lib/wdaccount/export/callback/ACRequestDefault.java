// Stand-in for the account SDK's default request callback: the SDK calls onRequestSuccess(String), which by default calls onRequestSuccess().
package com.jalnelix.android.lib.wdaccount.export.callback;

import com.jalnelix.android.lib.wdaccount.core.model.ACException;

public class ACRequestDefault implements ACRequestInterface {
    @Override
    public void onRequestSuccess() {
    }

    /** Called with the response body; the default hands over to onRequestSuccess(). */
    public void onRequestSuccess(String response) {
        onRequestSuccess();
    }

    @Override
    public void onRequestFail(ACException exception) {
    }
}
