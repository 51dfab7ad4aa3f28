/*
 * Coordinates the setup of Flutter-hosted WDB web views through a singleton that keeps two stacks.
 * `create` pushes a builder for an existing view. The `bind` calls attach a chrome client, a view
 * client and a download listener to the newest pending builder. `createBuilder` then pops that
 * builder and wires a helper around it. Helpers stay on their own stack, so
 * `getCurrentFlutterWebCreator` reads the newest helper and `releasePop` releases helpers
 * newest-first.
 */
package io.flutter.plugins.webviewflutter.wdb;

import android.content.Context;

import com.tencent.smtt.sdk.DownloadListener;
import com.jalnelix.android.wdb.webview.WDBWebView;
import com.jalnelix.android.wdb.webview.create.WebViewCreator;
import com.qualator.lib.webview.internal.WDWebChromeClient;
import com.qualator.lib.webview.internal.WDWebViewClient;

import java.util.Stack;

public class FlutterWebCreatorManager {

    private volatile static FlutterWebCreatorManager instance;
    private Stack<FlutterWdbWebViewCreateHelper> flutterWebCreatorHelperStack = new Stack<>();
    private Stack<FlutterWebCreator.FlutterWebBuilder> flutterWebBuilderStack = new Stack<>();
    private boolean flutterWebBuilderLock = false;
    private boolean enableSecurity = true;

    private FlutterWebCreatorManager() {
    }

    /**
     * Double-checked locking: the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static FlutterWebCreatorManager getInstance() {
        if (instance == null) {
            synchronized (FlutterWebCreatorManager.class) {
                if (instance == null) {
                    instance = new FlutterWebCreatorManager();
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * Opens a build session. The pushed builder is what the following bind calls reach through
     * peek, so nested create calls are served innermost first.
     */
    public FlutterWebCreator.FlutterWebBuilder create(WDBWebView wdbWebView) {
        flutterWebBuilderLock = true;
        FlutterWebCreator.FlutterWebBuilder webBuilder = new FlutterWebCreator.FlutterWebBuilder(wdbWebView);
        flutterWebBuilderStack.add(webBuilder);
        return webBuilder;
    }

    /**
     * Targets the most recent builder from create; with no pending builder, peek throws
     * EmptyStackException.
     */
    public void bindWDWebChromeClient(WDWebChromeClient wdWebChromeClient) {
        flutterWebBuilderStack.peek().setWdWebChromeClient(wdWebChromeClient);
    }

    public void bindWDWebViewClient(WDWebViewClient wdWebViewClient) {
        flutterWebBuilderStack.peek().setWebViewClient(wdWebViewClient);
    }

    public void bindDownloadListener(DownloadListener downloadListener) {
        flutterWebBuilderStack.peek().setDownloadListener(downloadListener);
    }

    /**
     * Must follow create and the bind calls for the same view. Popping lets later bind calls reach
     * any outer pending builder.
     */
    public void createBuilder() {
        flutterWebBuilderLock = false;
        FlutterWebCreator.FlutterWebBuilder builder = flutterWebBuilderStack.pop();
        FlutterWdbWebViewCreateHelper helper = new FlutterWdbWebViewCreateHelper(builder.getWdbWebView().getContext());
        // The security flag is copied now, so setEnableSecurity affects only later createBuilder
        // calls.
        helper.setEnableSecurity(enableSecurity);
        flutterWebCreatorHelperStack.add(helper);
        helper.initSecurityDialog();
        helper.configWebView(
                new WebViewCreator<WDBWebView>() {
                    @Override
                    public WDBWebView create(Context context) {
                        return (WDBWebView) builder.getWdbWebView();
                    }
                }, null,
                null, null,
                null, null);
        helper.bindJSBridge(null);
        helper.bindWebViewCreator(null, null, builder);
        FlutterWebCreator flutterWDBWebCreator = helper.createFlutterWdbCreator(builder);
        // Reads the clients supplied earlier through bindWDWebChromeClient and
        // bindWDWebViewClient, so both binds must have run for this builder.
        builder.getWdWebChromeClient().setWebCreator(flutterWDBWebCreator);
        builder.getWebViewClient().setWebCreator(flutterWDBWebCreator);
        helper.initWebViewConfig(builder);
    }

    /**
     * Returns the creator of the newest helper; an empty stack makes peek throw.
     */
    public FlutterWebCreator getCurrentFlutterWebCreator() {
        return flutterWebCreatorHelperStack.peek().getWDWeb();
    }

    /**
     * Releases in LIFO order, so the latest createBuilder is undone first.
     */
    public void releasePop() {
        FlutterWdbWebViewCreateHelper helper = flutterWebCreatorHelperStack.pop();
        if (helper == null) {
            return;
        }
        helper.release();
    }

    public void setEnableSecurity(boolean enableSecurity) {
        this.enableSecurity = enableSecurity;
    }
}
