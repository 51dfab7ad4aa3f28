// Stands in for the business library's IBaseFragment: a main-tab fragment that can refresh itself.
package com.jalnelix.android.wdb.business.common.base;

public interface IBaseFragment {
    void onTabRefresh();
}
