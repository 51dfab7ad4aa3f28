// Stands in for the company image library's WdImage: the traffic-save switch (kept in memory).
package com.qualator.wdimage.imagelib;

public class WdImage {
    private static final WdImage INSTANCE = new WdImage();
    private volatile boolean trafficSaveEnable;

    public static WdImage getInstance() {
        return INSTANCE;
    }

    public boolean isTrafficSaveEnable() {
        return trafficSaveEnable;
    }

    public void setTrafficSaveEnable(boolean enable) {
        trafficSaveEnable = enable;
    }
}
