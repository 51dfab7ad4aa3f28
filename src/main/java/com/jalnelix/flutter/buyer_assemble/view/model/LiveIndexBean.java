/*
 * Holds one live.index result as mutable fields: the session details, shop, replay, rank, an
 * update-state enum and a few scalars. Getters return the stored references themselves and setters
 * overwrite them, with no checks or copies.
 */
package com.jalnelix.flutter.buyer_assemble.view.model;

import java.io.Serializable;

/**
 * 直播信息数据模型。
 */

public class LiveIndexBean implements Serializable {

    /**
     * Object fields stay null until their setters run, so readers must null-check nested parts
     * before use.
     */
    private LiveInfoBean liveInfo;
    private LiveShopBean shopInfo;
    private LiveReplay replay;
    /**
     * Null when unset, otherwise UPDATE_ALL or UPDATE_ITEM_LIST.
     */
    private LiveUpdateState liveUpdateState;
    /**
     * Primitive ints read 0 when never set, so an unset value cannot be told from a real zero.
     */
    private int itemTotalAmount;
    private int self;
    private String awardUrl;

    private LiveRankBean liveRank;

    public String getAwardUrl() {
        return awardUrl;
    }

    public void setAwardUrl(String awardUrl) {
        this.awardUrl = awardUrl;
    }


    public LiveShopBean getShopInfo() {
        return shopInfo;
    }

    public void setShopInfo(LiveShopBean shopInfo) {
        this.shopInfo = shopInfo;
    }


    public LiveInfoBean getLiveInfo() {
        return liveInfo;
    }

    public void setLiveInfo(LiveInfoBean liveInfo) {
        this.liveInfo = liveInfo;
    }

    public LiveUpdateState getLiveUpdateState() {
        return liveUpdateState;
    }

    public void setLiveUpdateState(LiveUpdateState liveUpdateState) {
        this.liveUpdateState = liveUpdateState;
    }

    public int getItemTotalAmount() {
        return itemTotalAmount;
    }

    public void setItemTotalAmount(int itemTotalAmount) {
        this.itemTotalAmount = itemTotalAmount;
    }


    public int getSelf() {
        return self;
    }

    public void setSelf(int self) {
        this.self = self;
    }

    public LiveReplay getReplay() {
        return replay;
    }

    public void setReplay(LiveReplay replay) {
        this.replay = replay;
    }

    public LiveRankBean getLiveRank() {
        return liveRank;
    }

    public void setLiveRank(LiveRankBean liveRank) {
        this.liveRank = liveRank;
    }


}
