/*
 * Holds the details of one live session as mutable fields, mostly strings and numeric codes stored
 * exactly as set. Besides plain accessors it derives state from a single code, liveNewStatus:
 * isLiving, isLiveUnStart, isLiveEnd and isLivePause compare it with fixed values, and
 * getLiveStatusText maps it to a Chinese label. isLiving reuses isLivePause, so a paused session
 * also counts as living. The separate liveStatus field plays no part in any of these checks.
 */
package com.jalnelix.flutter.buyer_assemble.view.model;

import java.io.Serializable;

public class LiveInfoBean implements Serializable{

    private int id;
    private String liveId;
    private String liveTitle;
    private String liveImg;
    private String liveVideoUrl;
    /**
     * Primitive boolean, false when never set; the accessor uses the is- prefix as JavaBeans
     * expects for booleans.
     */
    private boolean subscribe;
    /**
     * Only read and written by its own accessors; none of the status helpers look at it, so
     * setting it alone changes none of their answers.
     */
    private int liveStatus;
    /**
     * Both times are returned exactly as set; nothing here compares them or converts units.
     */
    private long startTime;
    private long nowTime;
    private String websockUrl;
    private String liveShareUrl;
    private String flvPlayurl;
    private int sugUsePlayUrlType;
    private String notice;
    private int noticeStatus;
    /**
     * Code tested by the status helpers: 100, 150, 200 and 300 are the values they check; an unset
     * bean holds 0, which matches none of them, so every helper returns false and the label falls
     * back to not-started.
     */
    private int liveNewStatus;
    private int pubDomainShow;
    /**
     * pv and score are longs, so they are not limited to the int range.
     */
    private long pv;

    private String controlQrUrl;
    private String prePost;
    private String pubPost;
    private long score;
    private String shopId;
    private String liveQrUrl;
    private String preheatQrUrl;
    /**
     * Boxed Long, unlike the other numeric fields: it stays null when never set, and unboxing
     * getLike() into a long then throws NullPointerException.
     */
    private Long like;
    /**
     * Stored as single strings, not collections; nothing in this class parses them.
     */
    private String couponList;
    private String itemList;
    private String groupid;
    private String rtmpurl;
    private String playurl;
    private long zbId;
    private String liveShareH5Url;
    private String reportUrl;
    private int platform;
    private String liveSharePost;

    /**
     * Int flags and codes stored as given; each reads 0 when never set, and no method here
     * interprets them.
     */
    private int spread;
    private int assist;
    private int autoPush;
    private int officialRec;
    private String valuePoint;
    private int screenStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getLiveTitle() {
        return liveTitle;
    }

    public void setLiveTitle(String liveTitle) {
        this.liveTitle = liveTitle;
    }

    public String getLiveImg() {
        return liveImg;
    }

    public void setLiveImg(String liveImg) {
        this.liveImg = liveImg;
    }

    public String getLiveVideoUrl() {
        return liveVideoUrl;
    }

    public void setLiveVideoUrl(String liveVideoUrl) {
        this.liveVideoUrl = liveVideoUrl;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getNowTime() {
        return nowTime;
    }

    public void setNowTime(long nowTime) {
        this.nowTime = nowTime;
    }

    public String getWebsockUrl() {
        return websockUrl;
    }

    public void setWebsockUrl(String websockUrl) {
        this.websockUrl = websockUrl;
    }

    public String getLiveShareUrl() {
        return liveShareUrl;
    }

    public void setLiveShareUrl(String liveShareUrl) {
        this.liveShareUrl = liveShareUrl;
    }

    /**
     * True for code 100 or, through isLivePause, 150; for example 150 gives false on the first
     * test and true on the second, while 200, 300 and 0 give false.
     */
    public boolean isLiving() {
        return getLiveNewStatus() == 100 || isLivePause();
    }

    /**
     * Plain equality, so a code outside the four known ones, say 250, is not unstarted, ended,
     * paused or living.
     */
    public boolean isLiveUnStart() {
        return getLiveNewStatus() == 200;
    }

    /**
     * Ended only for exactly 300; ended sessions are also excluded from isLiving.
     */
    public boolean isLiveEnd() {
        return  getLiveNewStatus() == 300;
    }

    /**
     * Exactly 150; isLiving calls this too, so changes here also change which codes count as
     * living.
     */
    public boolean isLivePause() {
        return getLiveNewStatus() == 150;
    }

    /**
     * Maps the code to a label by equality: 300 gives the ended text, 150 the paused text, and
     * every other value, including 100 and 0, keeps the starting not-started text.
     */
    public String getLiveStatusText() {
        // Initial value doubles as the fallback for every code not matched below.
        String text = "直播未开始";
        if (getLiveNewStatus() == 200) {
            text = "直播未开始";
        } else if (getLiveNewStatus() == 300) {
            text = "直播已结束";
        } else if (getLiveNewStatus() == 150) {
            text = "直播暂停";
        }
        return text;
    }

    public String getRtmpurl() {
        return rtmpurl;
    }

    public void setRtmpurl(String rtmpurl) {
        this.rtmpurl = rtmpurl;
    }

    public String getPlayurl() {
        return playurl;
    }

    public void setPlayurl(String playurl) {
        this.playurl = playurl;
    }

    public long getZbId() {
        return zbId;
    }

    public void setZbId(long zbId) {
        this.zbId = zbId;
    }

    public String getLiveShareH5Url() {
        return liveShareH5Url;
    }

    public void setLiveShareH5Url(String liveShareH5Url) {
        this.liveShareH5Url = liveShareH5Url;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public String getPrePost() {
        return prePost;
    }

    public void setPrePost(String prePost) {
        this.prePost = prePost;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getFlvPlayurl() {
        return flvPlayurl;
    }

    public void setFlvPlayurl(String flvPlayurl) {
        this.flvPlayurl = flvPlayurl;
    }

    public int getSugUsePlayUrlType() {
        return sugUsePlayUrlType;
    }

    public void setSugUsePlayUrlType(int sugUsePlayUrlType) {
        this.sugUsePlayUrlType = sugUsePlayUrlType;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public int getNoticeStatus() {
        return noticeStatus;
    }

    public void setNoticeStatus(int noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

    /**
     * Source of every status helper above; changing it through the setter immediately changes
     * their results, since nothing is cached.
     */
    public int getLiveNewStatus() {
        return liveNewStatus;
    }

    public void setLiveNewStatus(int liveNewStatus) {
        this.liveNewStatus = liveNewStatus;
    }

    public int getPubDomainShow() {
        return pubDomainShow;
    }

    public void setPubDomainShow(int pubDomainShow) {
        this.pubDomainShow = pubDomainShow;
    }

    public long getPv() {
        return pv;
    }

    public void setPv(long pv) {
        this.pv = pv;
    }

    public String getControlQrUrl() {
        return controlQrUrl;
    }

    public void setControlQrUrl(String controlQrUrl) {
        this.controlQrUrl = controlQrUrl;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public String getPubPost() {
        return pubPost;
    }

    public void setPubPost(String pubPost) {
        this.pubPost = pubPost;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getLiveQrUrl() {
        return liveQrUrl;
    }

    public void setLiveQrUrl(String liveQrUrl) {
        this.liveQrUrl = liveQrUrl;
    }

    public Long getLike() {
        return like;
    }

    public void setLike(Long like) {
        this.like = like;
    }

    public String getCouponList() {
        return couponList;
    }

    public void setCouponList(String couponList) {
        this.couponList = couponList;
    }

    public String getItemList() {
        return itemList;
    }

    public void setItemList(String itemList) {
        this.itemList = itemList;
    }

    public String getPreheatQrUrl() {
        return preheatQrUrl;
    }

    public void setPreheatQrUrl(String preheatQrUrl) {
        this.preheatQrUrl = preheatQrUrl;
    }

    public String getLiveSharePost() {
        return liveSharePost;
    }

    public void setLiveSharePost(String liveSharePost) {
        this.liveSharePost = liveSharePost;
    }

    public int getSpread() {
        return spread;
    }

    public void setSpread(int spread) {
        this.spread = spread;
    }

    public int getAssist() {
        return assist;
    }

    public void setAssist(int assist) {
        this.assist = assist;
    }

    public int getAutoPush() {
        return autoPush;
    }

    public void setAutoPush(int autoPush) {
        this.autoPush = autoPush;
    }

    public int getOfficialRec() {
        return officialRec;
    }

    public void setOfficialRec(int officialRec) {
        this.officialRec = officialRec;
    }

    public String getValuePoint() {
        return valuePoint;
    }

    public void setValuePoint(String valuePoint) {
        this.valuePoint = valuePoint;
    }

    public int getScreenStatus() {
        return screenStatus;
    }

    public void setScreenStatus(int screenStatus) {
        this.screenStatus = screenStatus;
    }
}
