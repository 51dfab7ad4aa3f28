// Stands in for the media creation library's SelectCoverOperation.
package com.jalnelix.android.lib.media.base.operation;

public class SelectCoverOperation {
    public int operationType() {
        return 4;
    }
}
