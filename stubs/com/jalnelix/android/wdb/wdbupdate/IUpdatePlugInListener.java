// Stands in for the update library's IUpdatePlugInListener (result of an update check).
package com.jalnelix.android.wdb.wdbupdate;

public interface IUpdatePlugInListener {
    void onUpdateReturn(int code);
}
