/*
 * Builds a fixed set of Flutter plugins and connects them to an engine in two ways. On the first
 * attach, createPlugins fills the plugins list and attachPlugins hands each instance to the
 * engine's plugin registry. On every later attach, the same instances are reattached directly by
 * calling onAttachedToEngine with the new binding. detach forwards onDetachedFromEngine to each
 * held plugin. The plugins list is the only state and all three paths share it, so the order
 * plugins are created in is the order they are attached and detached.
 */
package brirozo.base;

import com.jalnelix.flutter.buyer_base.baseplugin.plugins.PagePlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.WDBMessagerPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SharedPreferencesPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.WeexConfigPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.ErrorReportPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.FpsPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.ImageChannelPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.JsBridgePlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.LoginPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.MediaProcessPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.NativeNotificationPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SystemSettingPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.RoutePlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.MediaPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SharePlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.StatusBarPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.StickyPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SystemNoticePlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SystemTimePlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.ThorPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.UtPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.UploadPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SybeZaPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.SoundPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.CommonPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.NativeConfigPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.AppDebugPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.EmojiPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.NotificationPlugin;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.ImagePickerPlugin;

import brirozo.dynamicconfig.DynamicConfigPlugin;
import brirozo.plugins.ImagePreviewPlugin;
import brirozo.plugins.LocationPlugin;
import brirozo.tabview.TabBarViewPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;

public class PluginRegistry2 {
    /**
     * Holds the plugin instances for the life of this registry. It starts empty and only
     * createPlugins fills it, so an empty list means the first attach has not run yet.
     */
    private ArrayList<SafeFlutterPlugin> plugins = new ArrayList<>();

    /**
     * Each plugin is added to the engine's plugin registry, which attaches it.
     */
    private void attachPlugins(FlutterEngine engine) {
        // Fills the list before the loop, so the loop registers exactly the instances just
        // created.
        createPlugins();
        for (SafeFlutterPlugin safeFlutterPlugin : plugins) {
            // The engine passes its own binding to each plugin it attaches, so on this path the
            // binding given to attach is used only to reach the engine.
            engine.getPlugins().add(safeFlutterPlugin);
        }
    }

    /**
     * Appends one new instance of each plugin class, in the order listed, without checking what
     * the list already holds. attach calls it only while the list is empty, so it runs at most
     * once per registry.
     */
    private void createPlugins() {
        plugins.add(new ThorPlugin());
        plugins.add(new ImagePickerPlugin());
        plugins.add(new UtPlugin());
        plugins.add(new NativeConfigPlugin());
        plugins.add(new LoginPlugin());
        plugins.add(new ImageChannelPlugin());
        plugins.add(new ErrorReportPlugin());
        plugins.add(new FpsPlugin());
        plugins.add(new AppDebugPlugin());
        plugins.add(new UploadPlugin());
        plugins.add(new PagePlugin());
        plugins.add(new NativeNotificationPlugin());
        plugins.add(new RoutePlugin());
        plugins.add(new SharePlugin());
        plugins.add(new WDBMessagerPlugin());
        plugins.add(new SystemNoticePlugin());
        plugins.add(new NotificationPlugin());
        plugins.add(new SystemTimePlugin());
        plugins.add(new MediaPlugin());
        plugins.add(new MediaProcessPlugin());
        plugins.add(new SybeZaPlugin());
        plugins.add(new ImagePreviewPlugin());
        plugins.add(new WeexConfigPlugin());
        plugins.add(new JsBridgePlugin());
        plugins.add(new CommonPlugin());
        plugins.add(new EmojiPlugin());
        plugins.add(new DynamicConfigPlugin());
        plugins.add(new TabBarViewPlugin());
        plugins.add(new StatusBarPlugin());
        plugins.add(new SoundPlugin());
        plugins.add(new LocationPlugin());
        plugins.add(new SystemSettingPlugin());
        plugins.add(new SharedPreferencesPlugin());
        plugins.add(new StickyPlugin());
    }

    /**
     * The binding picks the engine. The same plugin objects are reused for every engine this
     * registry is attached to.
     */
    public void attach(FlutterPlugin.FlutterPluginBinding binding) {
        // plugins is set at construction, so only the empty check matters. Creation and engine
        // registration happen on the first attach only (the engine's registry attaches each plugin
        // as it is added), and later attaches reuse the same instances.
        if (plugins == null || plugins.isEmpty()) {
            attachPlugins(binding.getFlutterEngine());
        } else {
            // onAttachedToEngine catches what a plugin throws, so the plugins after it are attached.
            for (SafeFlutterPlugin safeFlutterPlugin : plugins) {
                safeFlutterPlugin.onAttachedToEngine(binding);
            }
        }
    }

    /**
     * Detaches each held plugin with the given binding, in creation order. The list is kept, so a
     * later attach takes the reattach branch. Before any attach the list is empty and nothing
     * happens. Each onDetachedFromEngine catches its own throws, so one failing plugin does not
     * stop the rest.
     */
    public void detach(FlutterPlugin.FlutterPluginBinding binding) {
        for (SafeFlutterPlugin safeFlutterPlugin : plugins) {
            safeFlutterPlugin.onDetachedFromEngine(binding);
        }
    }
}
