// Stands in for the business library's UpdateShopToClassifyRequest: the shop to collect.
package com.jalnelix.android.wdb.business.common.group.collect.bean;

import java.io.Serializable;

public class UpdateShopToClassifyRequest implements Serializable {
    public String shopId;
}
