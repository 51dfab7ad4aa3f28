// Stands in for the account SDK's BindResultReceiver (its Callback only).
package com.jalnelix.android.lib.wdaccount.community.util;

import java.util.Map;

public class BindResultReceiver {
    public interface Callback {
        void onSuccess(Map<String, Object> result);

        void onFailed();
    }
}
