/*
 * Lets a web creator take its web view client, chrome client and download listener from its
 * builder. A FlutterWebBuilder is filled through its setters, and createWDWeb makes a
 * FlutterWebCreator that keeps the builder. Each getter override then reads the builder's value at
 * call time, so anything never set is returned as null.
 */
package io.flutter.plugins.webviewflutter.wdb;

import android.app.Activity;

import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;
import com.jalnelix.android.wdb.webview.WDBWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.internal.WDWebChromeClient;
import com.qualator.lib.webview.internal.WDWebViewClient;
import com.qualator.lib.webview.system.SystemWebView;

public class FlutterWebCreator extends WDBWebCreator{
    public FlutterWebCreator(WDBWebCreator.WDBWebBuilder builder) {
        super(builder,true);
        // The cast needs the builder to be a FlutterWebBuilder; any other WDBWebBuilder throws
        // ClassCastException here.
        flutterWebBuilder = (FlutterWebBuilder) builder;
    }

    FlutterWebBuilder flutterWebBuilder;

    @Override
    protected WebViewClient getClient() {
        return flutterWebBuilder.getWebViewClient();
    }

    @Override
    protected WebChromeClient getChromeClient() {
        return flutterWebBuilder.getWdWebChromeClient();
    }

    @Override
    protected DownloadListener getDownloadListener() {
        return flutterWebBuilder.getDownloadListener();
    }

    public static class FlutterWebBuilder extends WDBWebCreator.WDBWebBuilder{

        private WDWebChromeClient wdWebChromeClient;
        private WDWebViewClient webViewClient;
        private DownloadListener downloadListener;
        /**
         * Set only by the WDWebView constructor; it stays null for builders made from a
         * SystemWebView or an Activity.
         */
        private WDWebView wdbWebView;

        public FlutterWebBuilder(SystemWebView webView) {
            super(webView);

        }

        public FlutterWebBuilder(WDWebView webView) {
            super(webView);
            wdbWebView = webView;
        }

        public FlutterWebBuilder(Activity activity) {
            super(activity);

        }

        public WDWebChromeClient getWdWebChromeClient() {
            return wdWebChromeClient;
        }

        public void setWdWebChromeClient(WDWebChromeClient wdWebChromeClient) {
            this.wdWebChromeClient = wdWebChromeClient;
        }

        public WDWebViewClient getWebViewClient() {
            return webViewClient;
        }

        public void setWebViewClient(WDWebViewClient webViewClient) {
            this.webViewClient = webViewClient;
        }

        public DownloadListener getDownloadListener() {
            return downloadListener;
        }

        public void setDownloadListener(DownloadListener downloadListener) {
            this.downloadListener = downloadListener;
        }

        public WDWebView getWdbWebView() {
            return wdbWebView;
        }

        /**
         * Hands this builder to the creator, which reads the clients lazily, so setter calls made
         * after this are still seen by later getter calls.
         */
        @Override
        public FlutterWebCreator createWDWeb() {
            return new FlutterWebCreator(this);
        }

    }
}
