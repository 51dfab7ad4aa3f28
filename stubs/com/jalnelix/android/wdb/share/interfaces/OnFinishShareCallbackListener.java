// Stands in for the company share SDK's OnFinishShareCallbackListener.
package com.jalnelix.android.wdb.share.interfaces;

public interface OnFinishShareCallbackListener {
    void onListenerShareActivityFinish();
}
