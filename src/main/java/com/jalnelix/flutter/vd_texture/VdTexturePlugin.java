/*
 * Flutter plugin that exposes image textures over the wdb_texture_channel method channel.
 * Attaching to the engine creates an ImageTextureManager from the application context and texture
 * registry, then installs the channel handler. A loadImage call either reuses a texture already
 * registered under its uniqueId or starts a load from a url, path or asset. A releaseImage call
 * frees a texture by id.
 */
package com.jalnelix.flutter.vd_texture;

import android.text.TextUtils;

import brirozo.model.ImageInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class VdTexturePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private ImageTextureManager imageManager;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        imageManager = new ImageTextureManager(binding.getApplicationContext(), binding.getTextureRegistry());
        setupChannel(binding);
    }

    private void setupChannel(FlutterPluginBinding binding) {
        // These guards keep repeated setup from creating a second manager or channel; detaching
        // drops only the channel, so the manager survives.
        if (imageManager == null) {
            imageManager = new ImageTextureManager(binding.getApplicationContext(), binding.getTextureRegistry());
        }
        if(channel!=null){
            return;
        }
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_texture_channel");
        channel.setMethodCallHandler(this);
    }


    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops further calls from reaching this plugin; textures already
        // created stay in the manager.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("loadImage")) {
            loadImage(call, result);
        } else if (call.method.equals("releaseImage")) {
            releaseImage(call, result);
        } else {

            result.notImplemented();
        }
    }

    /**
     * MethodCall.argument returns null for an absent key, so any of these strings may be null.
     */
    private void loadImage(MethodCall call, MethodChannel.Result result) {
        String url = call.argument("url");
        String path = call.argument("path");
        String asset = call.argument("asset");
        String fit = call.argument("fit");
        String uniqueId = call.argument("uniqueId");

        // -1 marks an unspecified size and is passed on to the drawer as its view size.
        int width = -1;
        int height = -1;
        if (call.hasArgument("width")) {
            width = call.argument("width");
        }
        if (call.hasArgument("height")) {
            height = call.argument("height");
        }

        // A repeat load for a uniqueId that already has a texture is answered with its id and
        // decoded size; the source arguments are then ignored.
        if (imageManager.sendExistingTexture(uniqueId, result)) {
            return;
        }

        // Source priority: url, then path, then asset; only the first non-empty one is used. With
        // none of them the call is answered with an error.
        if (!TextUtils.isEmpty(url)) {
            imageManager.loadFromUrl(new ImageInfo(uniqueId, width, height, fit, url), result);
        } else if (!TextUtils.isEmpty(path)) {
            imageManager.loadFromPath(new ImageInfo(uniqueId, width, height, fit, path), result);
        } else if (!TextUtils.isEmpty(asset)) {
            imageManager.loadFromAsset(new ImageInfo(uniqueId, width, height, fit, asset), result);
        } else {
            result.error("no_source", "loadImage needs a url, path or asset", null);
        }
    }

    private void releaseImage(MethodCall call, MethodChannel.Result result) {
        if(imageManager!=null){
            imageManager.releaseFromCall(call, result);
        }
    }
}
