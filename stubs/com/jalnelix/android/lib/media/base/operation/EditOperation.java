// Stands in for the media creation library's EditOperation.
package com.jalnelix.android.lib.media.base.operation;

public class EditOperation {
    public int operationType() {
        return 1;
    }
}
