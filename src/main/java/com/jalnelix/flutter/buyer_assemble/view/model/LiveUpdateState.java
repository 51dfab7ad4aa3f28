package com.jalnelix.flutter.buyer_assemble.view.model;

/**
 * 直播 Item 更新状态。
 */

public enum LiveUpdateState {


    /**
     * Enum constants serialize by name, so reordering them is harmless, but renaming one breaks
     * reading older serialized beans.
     */
    UPDATE_ALL,                                     // 更新所有
    UPDATE_ITEM_LIST                                // 商品列表更新
}
