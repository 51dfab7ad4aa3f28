// Stand-in for the account SDK's request callback interface.
package com.jalnelix.android.lib.wdaccount.export.callback;

import com.jalnelix.android.lib.wdaccount.core.model.ACException;

public interface ACRequestInterface {
    void onRequestSuccess();

    void onRequestFail(ACException exception);
}
