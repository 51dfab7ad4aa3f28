// Stands in for the company share SDK's ShareDO bean.
package com.jalnelix.android.wdb.share.bean;

import com.alibaba.fastjson.JSONArray;

public class ShareDO {
    public JSONArray panelList;
}
