// Stands in for the account SDK's ACMasterMsgCallback: the host finished its login-success work.
package com.jalnelix.android.lib.wdaccount.export.callback;

public interface ACMasterMsgCallback {
    void onTaskFinish();
}
