// Stands in for the company share SDK's ShareLinkPanelBean.
package com.jalnelix.android.wdb.share.bean.panel;

public class ShareLinkPanelBean {
    public LinkPanel content;
    public int panelType;

    public static class LinkPanel {
        public String content;
        public String url;
        public String title;
        public String scene;
        public String imageUrl;
    }
}
