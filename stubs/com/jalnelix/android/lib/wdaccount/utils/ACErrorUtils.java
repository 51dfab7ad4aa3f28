// Stands in for the account SDK's ACErrorUtils: the text shown for a failure.
package com.jalnelix.android.lib.wdaccount.utils;

import android.content.Context;

import com.jalnelix.android.lib.wdaccount.core.model.ACException;

public class ACErrorUtils {
    public static String getErrorDesc(Context context, ACException exception) {
        String description = exception.getDescription();
        return description == null || description.isEmpty() ? "请求失败(" + exception.getCode() + ")" : description;
    }
}
