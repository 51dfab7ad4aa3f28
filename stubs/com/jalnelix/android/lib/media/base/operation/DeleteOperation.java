// Stands in for the media creation library's DeleteOperation.
package com.jalnelix.android.lib.media.base.operation;

public class DeleteOperation {
    public int operationType() {
        return 3;
    }
}
