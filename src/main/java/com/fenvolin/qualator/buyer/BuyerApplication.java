package com.fenvolin.qualator.buyer;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.flutter.WDBFlutter;
import com.jalnelix.flutter.wdbbusinessplugin.plugins.WdbFollowFeedsPlugin;

/**
 * The app's Application: loads the Flutter route tables, starts the image pipeline the plugins use,
 * then tells the follow feeds that the app has initialised.
 */
public class BuyerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.init(this);
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build(), null, false);
        WDBFlutter.init(this);
        WdbFollowFeedsPlugin.onAppIsInitMsg();
    }
}
