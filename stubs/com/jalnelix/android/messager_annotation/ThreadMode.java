// Stands in for the company message-bus library's ThreadMode (annotation package).
package com.jalnelix.android.messager_annotation;

/** Thread a subscriber is called on. */
public enum ThreadMode {
    MAIN
}
