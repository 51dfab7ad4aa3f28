/*
 * Relays tab controller state between Flutter and a stack of FlutterTabBarViewWrapper objects over
 * the conflict_tab_view channel. Native code pushes and removes wrappers. Calls from Flutter act
 * only on the top wrapper, and all of them except bindControllerById act only when the id they
 * carry matches that wrapper's current controller id. sendArgsToFlutter goes the other way: it
 * tags a map with the top wrapper's controller id and invokes updateFlutterArgs. The channel and
 * stack are static, so all instances share them.
 */
package brirozo.tabview;

import com.jalnelix.flutter.buyer_base.page.FlutterTabBarViewWrapper;

import brirozo.base.SafeFlutterPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedList;
import java.util.Map;

public class TabBarViewPlugin extends SafeFlutterPlugin {

    private static MethodChannel channel;
    // 管理 wrapper 的 stack
    private static LinkedList<FlutterTabBarViewWrapper> tabWrappers;

    public static void pushWrapper(FlutterTabBarViewWrapper wrapper){
        if(tabWrappers==null){
            tabWrappers = new LinkedList<>();
        }
        // The newest wrapper goes to the head, so peekWrapper returns it.
        tabWrappers.offerFirst(wrapper);
    }

    public static void removeWrapper(FlutterTabBarViewWrapper wrapper){
        // Removes the first equal entry wherever it sits, not only the top.
        tabWrappers.remove(wrapper);
    }

    private static FlutterTabBarViewWrapper peekWrapper(){
        if(tabWrappers == null || tabWrappers.isEmpty()){
            return null;
        }
        return tabWrappers.peekFirst();
    }

    public static void sendArgsToFlutter(Map arg){
        FlutterTabBarViewWrapper wrapper = peekWrapper();
        if(wrapper== null) return;
        // Writes the id into the caller's own map before sending. With no wrapper on the stack,
        // nothing is sent.
        arg.put("id",wrapper.getCurrentTabControllerId());
        channel.invokeMethod("updateFlutterArgs",arg);
    }

    private void clearWrappers(){
        tabWrappers = null;
    }

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "conflict_tab_view");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        clearWrappers();
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeResult result) throws Exception {
        // Read once before the switch, so every case works on the wrapper that is on top at call
        // time.
        FlutterTabBarViewWrapper wrapper = peekWrapper();
        switch (call.method) {
            case "bindControllerById": {
                Map map = (Map) call.arguments;
                if(wrapper!=null) {
                    // Binding needs no id match; it replaces whatever id the top wrapper held.
                    wrapper.setCurrentTabControllerId((Integer) map.get("id"));
                }
                result.success(null);
                break;
            }
            case "unbindControllerById":
                Map map = (Map) call.arguments;
                // Resets to -1 only when Flutter unbinds the id the top wrapper currently holds.
                if(wrapper!= null && wrapper.getCurrentTabControllerId() == (Integer) map.get("id"))
                    wrapper.setCurrentTabControllerId(-1);
                result.success(null);
                break;
            case "notifyCurrentIndex": {
                // This map is the variable declared in the unbindControllerById case, whose scope
                // is the whole switch block, so later cases reassign it instead of declaring a new
                // one.
                map = (Map) call.arguments;
                // A missing key fails the unboxing cast. SafeMethodCallHandler catches the throw
                // and answers with an error.
                int id = (Integer) map.get("id");
                int currentIndex = (int) map.get("currentIndex");
                int length = (int) map.get("length");
                if (wrapper!= null && wrapper.getCurrentTabControllerId() == id) {
                    wrapper.setFlutterCurrentIndex(currentIndex);
                    wrapper.setFlutterTabBarLength(length);
                }
                result.success(null);
                break;
            }
            case "onBackClick":{
                map = (Map) call.arguments;
                int id = (int) map.get("id");
                if (wrapper!= null && wrapper.getCurrentTabControllerId() == id) {
                    wrapper.notifyClickBack();
                }
                result.success(null);
                break;
            }
            case "enableEventHook":{
                map = (Map) call.arguments;
                int id = (int) map.get("id");
                if (wrapper!= null && wrapper.getCurrentTabControllerId() == id) {
                    wrapper.setScrollFlags(((Boolean)map.get("bHookAll")),(Boolean)(map.get("bHookSingleDirection")));
                }
                result.success(null);
                break;
            }
            default:{
                result.notImplemented();
            }
        }
    }
}
