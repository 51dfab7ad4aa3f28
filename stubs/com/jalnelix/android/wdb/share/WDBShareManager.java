// Stands in for the company share SDK's WDBShareManager.
package com.jalnelix.android.wdb.share;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.wdb.share.bean.ShareDO;

/** Opens the share screen with the panel list as JSON. */
public class WDBShareManager {
    public static void jumpToSharePanel(Context context, ShareDO shareDO) {
        Intent intent = new Intent(context, ShareActivity.class)
                .putExtra("panelList", JSON.toJSONString(shareDO.panelList));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
