// Stands in for the business library's MoveClassifyResponse: the shop's collected state after the call.
package com.jalnelix.android.wdb.business.common.group.collect.bean;

import java.io.Serializable;

public class MoveClassifyResponse implements Serializable {
    public String shopId;
    public boolean collected;
}
