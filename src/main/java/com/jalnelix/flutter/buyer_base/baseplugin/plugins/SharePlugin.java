/*
 * Handles the "wdb_native_share" channel with the JSON codec, so arguments arrive as org.json
 * JSONObject. "share" launches a direct share through ShareJump and replies only when the share
 * activity finishes. "share_panel" builds a ShareDO holding one link panel and opens the share
 * panel. "newShare" puts the newShareDO object into a route URI and navigates to it. share and
 * share_panel need a current Flutter page and reply "-1" without one, while newShare falls back to
 * the top activity or the application context.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.business.common.util.ScreenAdaptUtil;
import com.jalnelix.android.wdb.share.ShareJump;
import com.jalnelix.android.wdb.share.WDBShareManager;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.share.bean.panel.ShareLinkPanelBean;
import com.jalnelix.android.wdb.share.interfaces.OnFinishShareCallbackListener;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePlugin extends SafeFlutterPlugin {

    /**
     * Instance field, unlike the static channels in the other plugins; cleared on detach.
     */
    MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_native_share", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    /**
     * Each case casts the arguments to JSONObject, as the JSON codec delivers them.
     */
    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull final SafeResult result) throws Exception {
        switch (call.method) {
            case "share":
                share((JSONObject) call.arguments, result);
                break;
            case "share_panel":
                sharePanel((JSONObject) call.arguments, result);
                break;
            case "newShare":
                newShare((JSONObject) call.arguments, result);
                break;
        }
    }

    /**
     * 发起分享面板
     */
    private void sharePanel(JSONObject arguments, SafeResult result ) {

        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if(pageHost == null) {
            result.error("-1", "没有有效的页面 sharePanel", null);
            return;
        }

        // A missing panelType counts as 1. Any other value is rejected with "-2" before anything
        // is built.
        int panelType = arguments.optInt("panelType", 1);
        if (panelType != 1) {
            result.error("-2", "暂不支持", null);
            return;
        }

        // 构造ShareDO
        try {
          // Everything from here on is inside one try block, so a missing "content" object
          // (JSONException from getJSONObject) or any failure in the share manager comes back as
          // "-3". Fields read with optString become "" when they are absent.
          ShareDO shareDO = new ShareDO();
          ShareLinkPanelBean shareLinkPanelBean = new ShareLinkPanelBean();
          ShareLinkPanelBean.LinkPanel linkPanel = new ShareLinkPanelBean.LinkPanel();
          JSONObject content = arguments.getJSONObject("content");
          linkPanel.content = content.optString("content");
          linkPanel.url = content.optString("url");
          linkPanel.title = content.optString("title");
          linkPanel.scene = content.optString("scene");
          linkPanel.imageUrl = content.optString("imageUrl");
          shareLinkPanelBean.content = linkPanel;
          shareLinkPanelBean.panelType = panelType;
          // This is fastjson's JSONArray, not org.json's, holding the single link panel bean as
          // ShareDO.panelList.
          JSONArray panelList = new JSONArray();
          panelList.add(shareLinkPanelBean);
          shareDO.panelList = panelList;
          // 跳转到分享面板
          WDBShareManager.jumpToSharePanel(pageHost.getContext(), shareDO);
          result.success(null);
        } catch (Exception e) {
          // The error details carry the stack trace of the exception's cause, not of the exception
          // itself.
          result.error("-3", e.getMessage(), Log.getStackTraceString(e.getCause()));
        }
    }

    private void share(JSONObject arguments, final SafeResult result) {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if (null == pageHost) {
            result.error("-1", "没有有效的页面 share", null);
            return;
        }

        // The finish listener is set before the share starts and is the only place where a
        // successful share replies.
        ShareJump.setOnFinishShareCallbackListener(new OnFinishShareCallbackListener() {
            @Override
            public void onListenerShareActivityFinish() {
                result.success(null);
            }
        });
        try {
            // Every key is read with a strict getter, so all of them must be present with the
            // right JSON type. A missing or mistyped key raises JSONException, which is caught
            // below as "share parse args failure". The tenth argument is always passed as null.
            ShareJump.share(pageHost.getContext(),
                            arguments.getString("title"),
                            arguments.getString("description"),
                            arguments.getString("imageUrl"),
                            arguments.getString("jumpUrl"),
                            arguments.getInt("shareType"),
                            arguments.getString("reportType"),
                            arguments.getString("reportID"),
                            arguments.getString("utId"),
                            null,
                            arguments.getString("imagePath"),
                            arguments.getString("miniProgramPath"),
                            arguments.getString("miniProgramId"),
                            arguments.getBoolean("withShareTicket"),
                            arguments.getInt("sharePanelType"));
        }catch (JSONException e) {
            e.printStackTrace();
            // A JSONException gets its own message; any other exception from the share call falls
            // through to the generic "share failure".
            result.error("-1", "share parse args failure", null);
        } catch (Exception e) {
            e.printStackTrace();
            result.error("-1", "share failure", null);
        }
    }

    /**
     * 分享，通过路由跳转到分享页
     */
    private void newShare(JSONObject arguments, final SafeResult result) {
        // Same context fallback as MediaPlugin: the current page's context, else the top activity,
        // and the application context if the lookup throws.
        Context context = WDUT.getApplication();
        try {
            FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
            if (pageHost != null && pageHost.getContext() != null) {
                context = pageHost.getContext();
            } else {
                // 使用顶层的上下文
                context = ScreenAdaptUtil.getTopActivity();
            }
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          // newShareDO must be a JSON object; its string form is added as a query parameter, which
          // the Uri builder encodes. A missing key fails with "newShare failure".
          JSONObject shareDO = arguments.getJSONObject("newShareDO");
          Uri uri = Uri.parse(
              "exampleapp://share.example/share").buildUpon()
              .appendQueryParameter("newShareDO",shareDO.toString())
              .build();
          Nav.from(context).toUri(uri);
          result.success(null);
        } catch (Exception e) {
            e.printStackTrace();
            result.error("-1", "newShare failure", null);
        }
    }

}
