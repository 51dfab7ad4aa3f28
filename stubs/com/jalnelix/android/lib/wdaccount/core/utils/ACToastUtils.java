// Stands in for the account SDK's ACToastUtils.
package com.jalnelix.android.lib.wdaccount.core.utils;

import android.content.Context;
import android.widget.Toast;

public class ACToastUtils {
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
