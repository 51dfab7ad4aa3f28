// Stands in for the media creation library's PreviewOperation.
package com.jalnelix.android.lib.media.base.operation;

public class PreviewOperation {
    public int operationType() {
        return 2;
    }
}
