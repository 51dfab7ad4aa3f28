// Stands in for the video library's VideoRouteHelper: builds the intent of the video gallery page
// (the page itself is not here; its result is what the caller reads).
package com.jalnelix.android.lib.video.base;

import android.content.Context;
import android.content.Intent;

public class VideoRouteHelper {
    public static final String ACTION_GALLERY = "com.jalnelix.android.lib.video.GALLERY";
    private static final VideoRouteHelper INSTANCE = new VideoRouteHelper();

    public static VideoRouteHelper getInstance() {
        return INSTANCE;
    }

    public Intent buildGallerIntent(Context context) {
        Intent intent = new Intent(ACTION_GALLERY);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
