/*
 * Forwards Flutter engine attach and detach to a PluginRegistry2 delegate and, on attach, also
 * registers the Application with LoginHook. Exceptions are printed, not rethrown, so the engine
 * never sees them.
 */
package com.jalnelix.flutter.buyer_base;

import android.app.Application;

import brirozo.base.PluginRegistry2;
import brirozo.login.LoginHook;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class BuyerBasePlugin implements FlutterPlugin {

    private static void initBriroZo(Application application) {
        try {
            LoginHook.registrar.register(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    PluginRegistry2 delegate = new PluginRegistry2();

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        try {
            delegate.attach(binding);
            // Runs after the delegate attach, so it is skipped when that attach throws; the cast
            // expects getApplicationContext to return the Application.
            initBriroZo((Application) binding.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        try {
            delegate.detach(binding);
            delegate = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
