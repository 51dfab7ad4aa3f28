// Stands in for the live-streaming SDK's ITXLivePlayListener (play event callback).
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);
}
