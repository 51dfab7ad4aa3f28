// Stands in for the closed hybrid-router library's FlutterPageHost.
package com.jalnelix.flutter.hybridrouter.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

/** What plugins may ask of the page that currently shows Flutter content. */
public interface FlutterPageHost {
    Context getContext();

    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);

    String getNativePageId();

    FlutterRouteOptions getStartRouteOptions();

    /** Binds a fresh request code to a channel result; the page's activity result answers it once. */
    int generateRequestCodeByChannel(MethodChannel.Result result);

    /** Binds a fresh request code to a callback; the page's activity result calls it once. */
    int generateRequestCodeByCallback(ResultCallback callback);

    interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }
}
