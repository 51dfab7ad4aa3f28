/*
 * Declares the live.index remote call, which sends a LiveIdRequest and returns a LiveIndexBean
 * through a ThorCallback.
 */
package com.jalnelix.flutter.buyer_assemble.view.model;

import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;

public interface LiveIndexApi {

    @ThorApi(name = "live.index", scope = "live", version = "4.0")
    void fetchLiveIndex(LiveIdRequest request, ThorCallback<LiveIndexBean> callback);
}
