/*
 * Shows one live room inside a card: play asks a remote service for the room's state through
 * ThorManager, and the reply either starts a TXLivePlayer on the room's URL or swaps the video for
 * a status text. Player events feed back into the same paths, so a stream that stops can refetch
 * or show its end state. The pendingRequest field ties the asynchronous parts together, since only
 * the callback stored there may act, and each state change also goes to the listener given to
 * play.
 */
package com.jalnelix.flutter.buyer_assemble.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.flutter.buyer_assemble.R;
import com.jalnelix.flutter.buyer_assemble.view.model.LiveIdRequest;
import com.jalnelix.flutter.buyer_assemble.view.model.LiveIndexApi;
import com.jalnelix.flutter.buyer_assemble.view.model.LiveIndexBean;
import com.qualator.framework.annotation.Export;

/**
 * 直播间卡片
 */
public class LiveCardView extends RelativeLayout {
    private static final String TAG = LiveCardView.class.getSimpleName();

    private Context context;
    /**
     * Gets the wdb_live_play_bg background before each request and in every status display.
     */
    private RelativeLayout cardView;
    private TextView statusText;
    private TXCloudVideoView videoView;
    /**
     * Created on the first startPlayer and reused afterwards; stopPlay only stops it.
     */
    private TXLivePlayer player;
    private TXLivePlayConfig playConfig;

    /**
     * True until play or setMute overwrites it.
     */
    private boolean mute = true;
    // 直播间ID
    private String liveId;
    // 播放地址
    private String playUrl;
    // 直播间屏幕状态，决定渲染模式
    private int screenStatus;

    /**
     * Replaced on every play call and may be null; every status display and start result is
     * reported to it.
     */
    private LiveCardViewListener listener;
    // The live-info request whose reply is still wanted; stopPlay drops it.
    private ThorCallback<LiveIndexBean> pendingRequest;


    public LiveCardView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public LiveCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public LiveCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Each constructor runs this, inflating wdb_live_card_view into this layout and caching its
     * three children for later calls.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.wdb_live_card_view, this);

        cardView = findViewById(R.id.card_view);
        videoView = findViewById(R.id.video_view_tx);
        statusText = findViewById(R.id.card_view_text);

    }

    /**
     * 播放直播间
     *
     * @param mute 播放时是否静音
     */
    public void play(String liveId, boolean mute, LiveCardViewListener listener) {
        // The three fields are stored before the empty check, so an empty liveId still replaces
        // the listener and mute flag without starting anything.
        this.liveId = liveId;
        this.listener = listener;
        this.mute = mute; // 是否静音
        if (TextUtils.isEmpty(liveId)) {
            return;
        }

        // Stopping first halts any running stream and drops the reply of an earlier request, so
        // only the new request can start the player.
        stopPlay();
        requestLiveInfo();
    }

    /**
     * 是否静音
     */
    public void setMute(boolean mute) {
        this.mute = mute;
        // When not playing, only the flag changes; startPlayer applies it on the next start.
        if (player != null && player.isPlaying()) {
            player.setMute(this.mute);
        }
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        // A live-info reply still in flight no longer starts the player. Otherwise does nothing
        // before the first start or when not playing. The player object is kept for reuse.
        pendingRequest = null;
        if (player != null && player.isPlaying()) {
            player.stopPlay(true);
        }
    }

    /**
     * 开启播放
     */
    private void startPlayer() {
        int renderMode;
        // A screenStatus of 1 picks render mode 1; any other value, including the default 0, picks
        // mode 0.
        if (this.screenStatus == 1) {
            renderMode = 1;
        } else {
            renderMode = 0;
        }

        if (player == null) {
            player = new TXLivePlayer(context);
        }
        player.setRenderRotation(0);
        //设置渲染模式
        player.setRenderMode(renderMode);
        // 静音
        player.setMute(mute);

        //配置播放器
        playConfig = new TXLivePlayConfig();
        playConfig.setAutoAdjustCacheTime(true);
        playConfig.setMaxAutoAdjustCacheTime(4f);
        playConfig.setMinAutoAdjustCacheTime(1f);
        player.setConfig(playConfig);
        //设置playerView
        player.setPlayerView(videoView);
        //设置播放监听
        player.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int code, Bundle bundle) {
                // 2006 shows the finished state, -2301 refetches room info without stopping first,
                // and any other negative code shows the error state; other non-negative codes are
                // ignored.
                if (code == 2006) {
                    showStreamFinish();
                } else if (code == -2301) {
                    //重新获取直播间信息
                    requestLiveInfo();
                } else if (code < 0) {
                    showNetError();
                }
            }
        });

        playConfig.setEnableMessage(true);
        playConfig.setConnectRetryInterval(3);
        playConfig.setConnectRetryCount(1);
        // Set again so the message and retry settings made after the first setConfig call are
        // passed to the player as well.
        player.setConfig(playConfig);
        int playType;
        // For example, a URL containing index.m3u8 starts with type 3, while any URL without .m3u8
        // starts with type 1.
        if (playUrl.contains(".m3u8")) {
            playType = 3;
        } else {
            playType = 1;
        }
        int result = player.startPlay(playUrl, playType);
        // A negative start result shows the error state; otherwise the video replaces the status
        // text and the listener hears of the start.
        if (result < 0) {
            showNetError();
            if (listener != null) {
                listener.onNetError();
            }
        } else {
            statusText.setVisibility(GONE);
            videoView.setVisibility(VISIBLE);
            // Reapplies the stored flag through setMute, which reaches the player only while it
            // reports playing.
            setMute(mute);
            if (listener != null) {
                listener.onStreamStart();
            }
        }
    }

    /**
     * 获取直播间信息
     */
    private void requestLiveInfo() {
        try {
            cardView.setBackgroundResource(R.drawable.wdb_live_play_bg);
            LiveIdRequest request = new LiveIdRequest();
            request.setId(liveId);
            request.setTag("Stream_2");
            LiveIndexApi api = ThorManager.getInstance().getService(LiveIndexApi.class);
            // Storing the new callback in pendingRequest supersedes any earlier one, so its late
            // reply is ignored.
            api.fetchLiveIndex(request, pendingRequest = new ThorCallback<LiveIndexBean>() {
                @Override
                public void onSuccess(ThorStatus thorStatus, Object o) {
                    // A reply whose callback is no longer pendingRequest, because stopPlay or a
                    // newer request replaced it, is dropped.
                    if (pendingRequest == this) {
                        handleResult(thorStatus, (LiveIndexBean) o);
                    }
                }

                public void handleResult(ThorStatus thorStatus, LiveIndexBean model) {
                    if (model != null && model.getLiveInfo() != null) {
                        screenStatus = model.getLiveInfo().getScreenStatus();
                        // Status 100 picks a URL and starts the player, 150 shows the pause state,
                        // 300 the finished state, and any other value the error state.
                        if (model.getLiveInfo().getLiveNewStatus() == 100) {
                            //直播开始
                            if (model.getLiveInfo().getSugUsePlayUrlType() <= 0) {
                                playUrl = model.getLiveInfo().getPlayurl();
                            } else {
                                playUrl = model.getLiveInfo().getFlvPlayurl();
                            }
                            startPlayer();

                        } else if (model.getLiveInfo().getLiveNewStatus() == 150) {
                            //直播暂停
                            showStreamPause();
                            if (listener != null) {
                                listener.onStreamPause();
                            }
                        } else if (model.getLiveInfo().getLiveNewStatus() == 300) {
                            //直播结束
                            showStreamFinish();
                            if (listener != null) {
                                listener.onStreamFinish();
                            }
                        } else {
                            //直播异常处理
                            showNetError();
                            if (listener != null) {
                                listener.onNetError();
                            }
                        }
                    } else {
                        // A reply without a model or live info shows the error state.
                        showNetError();
                    }
                }

                @Override
                public void onFailure(ThorException exception) {
                    if (pendingRequest == this) {
                        showNetError();
                    }
                }
            });
        } catch (Throwable t) {
            // Any throw while building or sending the request is only printed; the card keeps the
            // background set above and no status text is set.
            t.printStackTrace();
        }
    }

    /**
     * 显示网络错误提示
     */
    private void showNetError() {
        // Each status display first stops playback and drops any pending reply, then tells the
        // listener, then hides the video and shows its message.
        stopPlay();
        if (listener != null) {
            listener.onNetError();
        }
        cardView.setBackgroundResource(R.drawable.wdb_live_play_bg);
        videoView.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        statusText.setText("网络连接失败，请稍后重试");
    }

    /**
     * 暂停
     */
    private void showStreamPause() {
        stopPlay();
        if (listener != null) {
            listener.onStreamPause();
        }
        cardView.setBackgroundResource(R.drawable.wdb_live_play_bg);
        videoView.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        statusText.setText("主播暂时离开，请稍后");
    }

    /**
     * 显示结束提示
     */
    private void showStreamFinish() {
        stopPlay();
        if (listener != null) {
            listener.onStreamFinish();
        }
        cardView.setBackgroundResource(R.drawable.wdb_live_play_bg);
        videoView.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        statusText.setText("直播已结束");
    }

    /**
     * 直播回调监听
     */
    @Export
    public interface LiveCardViewListener {

        /**
         * 正常开始直播
         */
        void onStreamStart();

        /**
         * 直播暂停
         */
        void onStreamPause();

        /**
         * 直播结束
         */
        void onStreamFinish();

        /**
         * 网络连接失败
         */
        void onNetError();
    }

}
