// Stands in for the business library's MoveClassifyResponse: the answer of a collect call (no field is read).
package com.jalnelix.android.wdb.business.common.group.collect.bean;

import java.io.Serializable;

public class MoveClassifyResponse implements Serializable {
}
