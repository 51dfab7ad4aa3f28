// Stands in for the live-streaming SDK's TXLivePlayConfig: a plain holder of the player settings.
package com.tencent.rtmp;

/**
 * Settings are only stored here and nothing reads them, unlike the SDK's player, which applies
 * them to playback.
 */
public class TXLivePlayConfig {
    boolean autoAdjustCacheTime;
    float maxAutoAdjustCacheTime;
    float minAutoAdjustCacheTime;
    boolean enableMessage;
    int connectRetryInterval;
    int connectRetryCount;

    public void setAutoAdjustCacheTime(boolean value) {
        autoAdjustCacheTime = value;
    }

    public void setMaxAutoAdjustCacheTime(float value) {
        maxAutoAdjustCacheTime = value;
    }

    public void setMinAutoAdjustCacheTime(float value) {
        minAutoAdjustCacheTime = value;
    }

    public void setEnableMessage(boolean value) {
        enableMessage = value;
    }

    public void setConnectRetryInterval(int value) {
        connectRetryInterval = value;
    }

    public void setConnectRetryCount(int value) {
        connectRetryCount = value;
    }
}
