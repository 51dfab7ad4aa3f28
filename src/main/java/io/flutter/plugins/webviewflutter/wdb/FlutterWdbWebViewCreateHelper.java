/*
 * Builds and wires a web view for a Flutter-hosted page: a delegate-wrapped web view, its load
 * listener, a JS bridge and a builder-made web creator, plus a confirmation dialog shown before
 * leaving for an untrusted network URL. All state lives in this helper's fields, and each step
 * reads fields set by earlier ones. So the calls need an order: initSecurityDialog, then
 * configWebView, then bindJSBridge, then bindWebViewCreator and createFlutterWdbCreator, then
 * initWebViewConfig. release undoes the setup and needs the listener, bridge and creator to exist.
 */
package io.flutter.plugins.webviewflutter.wdb;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.WDBSysWebView;
import com.jalnelix.android.wdb.webview.WDBWebView;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.create.SecurityClickCallBack;
import com.jalnelix.android.wdb.webview.create.WebViewCreator;
import com.jalnelix.android.wdb.webview.impl.DefaultFileChooser;
import com.jalnelix.android.wdb.webview.impl.DefaultWebViewLongClickListener;
import com.jalnelix.android.wdb.webview.impl.DownloadListener;
import com.jalnelix.android.wdb.webview.impl.H5ErrorListener;
import com.jalnelix.android.wdb.webview.impl.WDBLoadListener;
import com.jalnelix.android.wdb.webview.impl.WDBWebSettings;
import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.jalnelix.android.wdb.webview.interfaces.ITitleChangeListener;
import com.jalnelix.android.wdb.webview.interfaces.UrlCheckInterceptor;
import com.jalnelix.android.wdb.webview.interfaces.WDBWebViewDelegate;
import com.jalnelix.android.wdb.webview.util.WDBUrlCheckUtils;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WDWebUtils;

import org.json.JSONObject;

public class FlutterWdbWebViewCreateHelper {

    /**
     * Set only by configWebView; bindJSBridge calls into it, so it must be non-null by then.
     */
    private WDBWebViewDelegate webViewDelegate;
    private WDBLoadListener mLoadListener;
    private UrlCheckInterceptor mUrlInterceptor;
    /**
     * One builder is reused for every intercepted URL; each interception overwrites the message
     * and both buttons before creating a new dialog.
     */
    private AlertDialog.Builder mCheckDialogBuilder;
    private FlutterWebCreator mWDWebCreator;//WDWeb创建器,通过这个创建器注册默认功能,配置WebView
    private WDBJSBridge mJSBridge;

    private Context context;

    /**
     * Read on every intercept call, so setEnableSecurity takes effect for later URLs without
     * rebuilding the interceptor.
     */
    private boolean bEnableSecurity = true; //是否支持安全域名跳转弹窗提示

    public FlutterWdbWebViewCreateHelper(Context context) {
        this.context = context;
    }

    /**
     * Same as passing a null callback: the buttons then only open the URL or close the dialog,
     * with nothing reported.
     */
    public void initSecurityDialog(){
        initSecurityDialog(null);
    }

    public void initSecurityDialog(SecurityClickCallBack securityClickCallBack) {
        //配置安全域名跳转弹窗
        mCheckDialogBuilder = new AlertDialog.Builder(context).setTitle("安全提醒");
        // Returns true only when the warning dialog is shown; every other path returns false.
        mUrlInterceptor = new UrlCheckInterceptor() {
            @Override public boolean intercept(final String url) {
                if (!bEnableSecurity){
                    return false;
                }

                // URLs that are not network URIs return false with no prompt; an empty URL skips
                // both checks and also ends at false.
                if (!TextUtils.isEmpty(url) && !WDUrlCheck.isNetworkUri(Uri.parse(url))) {
                    return false;
                }
                // A network URL that fails the trust check gets the dialog, whose message ends
                // with the URL's host.
                if (!TextUtils.isEmpty(url) && !WDUrlCheck.isTrustUrl(url)) {
                    mCheckDialogBuilder
                            .setMessage("您正在跳转示例商城以外的网站！一旦输入银行卡号、支付密码等敏感信息，可能产生无法追回的损失，谨防诈骗！\n" + Uri.parse(url).getHost())
                            .setPositiveButton("打开链接", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Opening goes through WDBUrlCheckUtils and reports true to
                                    // the callback; the cancel button reports false instead.
                                    WDBUrlCheckUtils.loadUrlExternal(context, url);
                                    if (securityClickCallBack != null) securityClickCallBack.onSecurityCallBack(url, true);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if (securityClickCallBack != null) securityClickCallBack.onSecurityCallBack(url, false);
                                }
                            });
                    mCheckDialogBuilder.create().show();

                    // Each shown dialog also commits a trace event with id 3505 and the URL as its
                    // first argument.
                    TraceInfo.TraceBuilder trace = new TraceInfo.TraceBuilder();
                    trace.setEventId(3505);
                    trace.setArg1(url);
                    WDUT.commitEvent(trace);
                    return true;
                }
                return false;
            }
        };
    }


    public void configWebView(WebViewCreator<WDBWebView> creator,
                              WebViewCreator<WDBSysWebView> sysWebViewCreator,
                              H5ErrorListener.UiCallback errRefreshCallback,
                              InterceptCallbackManager mInterceptCallbackManager,
                              WDWebCreator.VideoFullscreenCompat videoFullScreenCompat,
                              H5Listener listener) {

        //1.创建WebView
        long start = System.currentTimeMillis();
        webViewDelegate = new WDBWebViewDelegate();
        // Returns early when creation fails, leaving mLoadListener null, so later steps that read
        // it will find nothing to bind.
        boolean created = webViewDelegate.initWebView(context, WebViewUtil.useX5,false,creator,sysWebViewCreator);
        if (!created) return;
        // The start time is taken before creation so the delegate gets the true begin time; the
        // elapsed time is only logged for debuggable builds.
        webViewDelegate.setWebViewInitStartTime(start);
        long useTime = System.currentTimeMillis()-start;
        if(WDWebUtils.isDebugAble(context)) {
            Log.e("WDWebView_Create", "WebView create time:" + useTime + ";tbs_webview_create_count:" + WDWebX5.getInstance().getCreateTimes() + ";tbs_webview_core:" + WDWebX5.getInstance().getCurrentWebViewType());
        }
        //2.设置安全问题
        webViewDelegate.setUrlInterceptor(mUrlInterceptor);
        //3.创建加载监听
        mLoadListener = new WDBLoadListener(context, webViewDelegate);
        //4.设置布局参数
        webViewDelegate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewDelegate.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //5.设置 mLoadListener
        mLoadListener.setListener(listener);
        //6.设置blankPageMonitor
        webViewDelegate.setBlankPageMonitor(new WDWebView.ExceptionsMonitor() {
            @Override
            public void notifyMaybeBlankPage(String url) {

            }
        });


    }



    /**
     * The builder's createWDWeb yields a FlutterWebCreator; it is kept for initWebViewConfig,
     * getWDWeb and release.
     */
    public FlutterWebCreator createFlutterWdbCreator(FlutterWebCreator.FlutterWebBuilder webViewCreatorBuilder) {
        mWDWebCreator = webViewCreatorBuilder.createWDWeb();
        return mWDWebCreator;
    }

    /**
     * Reads mJSBridge and mLoadListener at call time, so bindJSBridge and configWebView must run
     * first or null values go into the builder.
     */
    public void bindWebViewCreator(H5ErrorListener.UiCallback errRefreshCallback,WDWebCreator.VideoFullscreenCompat videoFullScreenCompat, FlutterWebCreator.FlutterWebBuilder webViewCreatorBuilder) {
        //1.设置JS回调插件
        webViewCreatorBuilder.setJSBridge(mJSBridge)
                //2.设置 WebSettings
                .setWebSettings(new WDBWebSettings(context))
                //3.设置下载监听
                .setDownloadListener(new DownloadListener(context))
                //4.设置 FileChooser
                .setFileChooser(new DefaultFileChooser(context))
                //5.错误监听,提供上层刷新逻辑
                .setErrorListener(new H5ErrorListener(errRefreshCallback))
                //6.WebViewClient的实现: WebView的逻辑感知
                .setLoadListener(mLoadListener);

        //7.VideoFullScreenCompat
        if(videoFullScreenCompat!=null){
            webViewCreatorBuilder.setVideoFullscreenCompat(videoFullScreenCompat);
        }

        //8.设置Long Click Callback
        webViewCreatorBuilder.setLongClickCallback(new DefaultWebViewLongClickListener());
    }

    /**
     * Needs createFlutterWdbCreator and configWebView to have run, since it calls into both the
     * creator and the load listener.
     */
    public void initWebViewConfig(FlutterWebCreator.FlutterWebBuilder webViewCreatorBuilder) {
        //1.开始 WebView的配置入口
        mWDWebCreator.initWebViewConfig();
        //2.关联 LoadListener
        mLoadListener.bind(mWDWebCreator);
    }


    /**
     * The bridge comes from the delegate, so configWebView must have succeeded first.
     */
    public void bindJSBridge(InterceptCallbackManager mInterceptCallbackManager) {
        //1.创建JS回调插件
        mJSBridge = webViewDelegate.createJSBridge()
                .setCallbackManager(mInterceptCallbackManager)
                .setTitleChangeListener(new ITitleChangeListener() {
                    @Override
                    public boolean onTitleChange(JSONObject jsonObject) {
                        // A non-empty "title" from the JSON becomes the load listener's title and
                        // returns true; a missing or empty title returns false.
                        String title = jsonObject.optString("title");
                        if (!TextUtils.isEmpty(title)) {
                            mLoadListener.setTitle(title);
                            return true;
                        }
                        return false;
                    }
                });
    }

    public WDBWebViewDelegate getWebViewDelegate() {
        return webViewDelegate;
    }

    public WDBLoadListener getLoadListener() {
        return mLoadListener;
    }

    public UrlCheckInterceptor getUrlInterceptor(){
        return mUrlInterceptor;
    }

    public FlutterWebCreator getWDWeb() {
        return mWDWebCreator;
    }

    public WDBJSBridge getJSBridge() {
        return mJSBridge;
    }

    /**
     * Stops the load listener, removes all bridge plugins, then destroys the web lifecycle; all
     * three objects must already exist.
     */
    public void release(){
        getLoadListener().onStop();
        getJSBridge().removeAllPlugins();
        getWDWeb().getWebLifeCycle().onDestroy(false);
    }

    public void addPlugin(IPlugin plugin) {
        // Plugins added before bindJSBridge are dropped without notice.
        if(mJSBridge==null){
            return;
        }
        mJSBridge.addPlugin(plugin);
    }

    public boolean isEnableSecurity() {
        return bEnableSecurity;
    }

    public void setEnableSecurity(boolean enableSecurity) {
        bEnableSecurity = enableSecurity;
    }

}
