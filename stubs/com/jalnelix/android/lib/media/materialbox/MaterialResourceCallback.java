// Stand-in for the maker's material library (materialbox): result callback of a material request.
package com.jalnelix.android.lib.media.materialbox;

public interface MaterialResourceCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String msg);
}
