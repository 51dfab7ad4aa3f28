// Stand-in for the analytics library's page record: name, previous page and properties of one tracked page.
package com.jalnelix.android.lib.ut.bean;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Page {
    private String pageName;
    private String prePage;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private long showTime;
    private boolean showing;

    public Page(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() { return pageName; }
    public void setPageName(String pageName) { this.pageName = pageName; }
    /** Name of the page that was current when this one was last shown; null for the first page. */
    public String getPrePage() { return prePage; }
    public void setPrePage(String prePage) { this.prePage = prePage; }
    public Map<String, String> getProperties() { return Collections.unmodifiableMap(properties); }
    public void putProperty(String key, String value) { properties.put(key, value); }
    public long getShowTime() { return showTime; }
    public void setShowTime(long showTime) { this.showTime = showTime; }
    public boolean isShowing() { return showing; }
    public void setShowing(boolean showing) { this.showing = showing; }
}
