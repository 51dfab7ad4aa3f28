package brirozo.plugins;

import com.jalnelix.flutter.wdbbusinessplugin.plugins.WdbBusinessPlugin;
import com.jalnelix.flutter.wdbbusinessplugin.plugins.WdbFollowFeedsPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;

/**
 * 功能描述:flutter plugin注册表
 */
public class FlutterPluginRegistry {

    private static ArrayList<FlutterPlugin> plugins = new ArrayList<>();

    /**
     * 通过Registrar注册plugin
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        //add your plugins' register with
        WdbFollowFeedsPlugin.registerWith(registrar);
        WdbBusinessPlugin.registerWith(registrar);
    }

    /**
     * 创建所有的Plugin并添加到flutterEngine
     */
    private static void addPluginsToEngine(FlutterEngine flutterEngine) {
        // createPlugins appends and never clears the list, so it must run only while the list is
        // empty or every plugin would be added twice.
        createPlugins();
        for (FlutterPlugin plugin : plugins) {
            flutterEngine.getPlugins().add(plugin);
        }
    }

    /**
     * 所有需要注册的plugin
     */
    private static void createPlugins() {
        //add your plugins by your self
        plugins.add(new WdbFollowFeedsPlugin());
        plugins.add(new WdbBusinessPlugin());
    }

    /**
     * 获取到flutterEngine后需要attach到所有的Plugin
     */
    public static void attachToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The list is filled only while it is empty, so plugins are created and added to the
        // engine once (the engine attaches each one as it is added). Later calls reuse the same
        // instances and only attach them to the new binding.
        if (plugins == null || plugins.isEmpty()) {
            addPluginsToEngine(binding.getFlutterEngine());
        } else {
            for (FlutterPlugin plugin : plugins) {
                plugin.onAttachedToEngine(binding);
            }
        }
    }

}
