/*
 * Keeps a singleton list linking web views to JSBridge instances. `bindWebView` wraps a view and
 * registers a JavaScript interface on it. Page messages arriving through that interface, and URLs
 * passed to `handUrl`, are forwarded to `JSBridge.handle` together with a loader. The loader posts
 * `loadUrl` back onto the same view. `dispose` unlinks a view and nulls its references, so late
 * calls for it do nothing.
 */
package io.flutter.plugins.webviewflutter.wdb;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.ILoader;

import java.util.Stack;

public class VdJsBridgeManager {

    private volatile static VdJsBridgeManager instance;

    private Stack<FlutterWebJSBridge> jsBridgeStack = new Stack<>();

    private VdJsBridgeManager() {
    }

    public static VdJsBridgeManager getInstance() {
        if (instance == null) {
            synchronized (VdJsBridgeManager.class) {
                if (instance == null) {
                    instance = new VdJsBridgeManager();
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * Each call adds a new entry, even for a view already bound, and handUrl then forwards to
     * every matching entry.
     */
    public void bindWebView(Context context, WebView wv) {
        FlutterWebJSBridge bridge = new FlutterWebJSBridge(JSBridge.create(context, true), wv);
        jsBridgeStack.add(bridge);
    }

    /**
     * Views are matched by reference identity, not equals.
     */
    public void handUrl(WebView webView, String url, String userId) {
        for (FlutterWebJSBridge bridge : jsBridgeStack) {
            if (bridge.getWebView() == webView) {
                bridge.handleUrl(url, userId);
            }
        }
    }

    /**
     * Only the first matching entry is removed. The break leaves the for-each before its iterator
     * would see the modified stack and throw ConcurrentModificationException.
     */
    public void dispose(WebView webView) {
        for (FlutterWebJSBridge bridge : jsBridgeStack) {
            if (bridge.getWebView() == webView) {
                jsBridgeStack.remove(bridge);
                bridge.mWebView = null;
                bridge.jsBridgeCall = null;
                bridge.mJSBridge = null;
                break;
            }
        }
    }

    public class FlutterWebJSBridge {

        JSBridge mJSBridge;
        WebView mWebView;
        JSBridgeCall jsBridgeCall;
        /**
         * Posting runs loadUrl through the view's message queue, whichever thread JSBridge calls
         * from. The null check drops loads requested after dispose.
         */
        ILoader loader = new ILoader() {
            @Override
            public void loadUrl(final String url) {
                if (mWebView != null) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(url);
                        }
                    });
                }
            }
        };

        public FlutterWebJSBridge(JSBridge mJSBridge, WebView mWebView) {
            this.mJSBridge = mJSBridge;
            this.mWebView = mWebView;
            jsBridgeCall = new JSBridgeCall();
            // The page reaches jsBridgeCall as the global object WDJSInterface. Only its
            // @JavascriptInterface methods are callable from script.
            mWebView.addJavascriptInterface(jsBridgeCall, "WDJSInterface");
        }

        public JSBridge getJSBridge() {
            return mJSBridge;
        }

        public WebView getWebView() {
            return mWebView;
        }

        public void handleUrl(String url, String userId) {
            if (mJSBridge != null) {
                mJSBridge.handle(url, userId, loader);
            }
        }

        public class JSBridgeCall {

            @JavascriptInterface
            public void call(String message) {
                // dispose clears the bridge while the page may still call this interface.
                JSBridge bridge = mJSBridge;
                if (bridge != null) {
                    bridge.handle(message, loader);
                }
            }
        }
    }

}
