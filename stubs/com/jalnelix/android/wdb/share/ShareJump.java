// Stands in for the company share SDK's ShareJump.
package com.jalnelix.android.wdb.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalnelix.android.wdb.share.interfaces.OnFinishShareCallbackListener;

/** Starts the share screen with the share's fields; its finish calls the listener set last. */
public class ShareJump {
    private static OnFinishShareCallbackListener listener;

    public static void setOnFinishShareCallbackListener(OnFinishShareCallbackListener l) {
        listener = l;
    }

    public static void share(Context context, String title, String description, String imageUrl, String jumpUrl,
                             int shareType, String reportType, String reportID, String utId, Bitmap thumb,
                             String imagePath, String miniProgramPath, String miniProgramId,
                             boolean withShareTicket, int sharePanelType) {
        Intent intent = new Intent(context, ShareActivity.class)
                .putExtra("title", title).putExtra("description", description)
                .putExtra("imageUrl", imageUrl).putExtra("jumpUrl", jumpUrl)
                .putExtra("shareType", shareType).putExtra("reportType", reportType)
                .putExtra("reportID", reportID).putExtra("utId", utId)
                .putExtra("imagePath", imagePath).putExtra("miniProgramPath", miniProgramPath)
                .putExtra("miniProgramId", miniProgramId).putExtra("withShareTicket", withShareTicket)
                .putExtra("sharePanelType", sharePanelType);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static void notifyFinished() {
        if (listener != null) {
            listener.onListenerShareActivityFinish();
        }
    }
}
