/*
 * Shows a notification prompt as an activity of its own. showNow packs the message and type into
 * the intent, onCreate builds a dialog from the message, and closing the dialog in any way
 * finishes the activity.
 */
package com.fenvolin.qualator.buyer.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Asks the user to turn on notifications: a dialog with the given message whose positive button
 * opens this app's notification settings. The type is kept with the page.
 */
public class PushTipDialogActivity extends Activity {
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_TYPE = "type";

    public static void showNow(String message, Context context, String type) {
        Intent intent = new Intent(context, PushTipDialogActivity.class)
                .putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_TYPE, type);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is the whole screen. Its dismiss listener finishes the activity after OK,
        // Cancel or back alike, so no empty page is left behind. A null message shows an empty
        // dialog.
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setPositiveButton(android.R.string.ok, (d, w) -> startActivity(
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
