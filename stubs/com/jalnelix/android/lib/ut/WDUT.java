// Stand-in for the company's analytics SDK (WDUT): keeps the tracked events, page stack and device ids locally instead of uploading them.
package com.jalnelix.android.lib.ut;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.ut.bean.Page;
import com.jalnelix.android.wdb.business.tool.AppUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class WDUT {
    /** Event ids of the records WDUT writes itself. */
    private static final int EVENT_PAGE_SHOW = 2001;
    private static final int EVENT_PAGE_HIDE = 2002;
    private static final int EVENT_PAGE = 2003;
    private static final int EVENT_CLICK = 2101;

    private static final List<UTEventInfo> events = new ArrayList<>();
    private static final WeakHashMap<Object, Page> pages = new WeakHashMap<>();
    private static final WeakHashMap<Page, Boolean> named = new WeakHashMap<>();
    private static Page current;
    private static String lastPageName;
    private static Application owner;

    /** State belongs to one Application; a new one (a new Robolectric test) starts empty. */
    private static void sync() {
        Application app = AppUtil.getApplication();
        if (app != owner) {
            owner = app;
            events.clear();
            pages.clear();
            named.clear();
            current = null;
            lastPageName = null;
        }
    }

    public static Application getApplication() {
        return AppUtil.getApplication();
    }

    public static synchronized void trackEvent(UTEventInfo info) {
        if (info == null) {
            return;
        }
        sync();
        events.add(info.getPage() == null && current != null ? info.withPage(current.getPageName()) : info);
    }

    public static synchronized void trackClickEvent(String value, JSONObject properties, String module) {
        trackEvent(UTEventInfo.newBuilder().setEventId(EVENT_CLICK).setArg1(value).setArgs(properties).setModule(module).build());
    }

    /** Commits a page event for the current page with its properties. */
    public static synchronized void trackPageEvent() {
        sync();
        if (current == null) {
            return;
        }
        events.add(UTEventInfo.newBuilder().setEventId(EVENT_PAGE).setPage(current.getPageName())
                .setArg1(current.getPrePage()).setArgs(new JSONObject(current.getProperties())).build());
    }

    public static synchronized void onPageShow(Object pageObject) {
        if (pageObject == null) {
            return;
        }
        sync();
        Page page = pageFor(pageObject);
        String pre = current != null && current != page ? current.getPageName() : lastPageName;
        page.setPrePage(pre);
        page.setShowing(true);
        page.setShowTime(SystemClock.elapsedRealtime());
        current = page;
        events.add(UTEventInfo.newBuilder().setEventId(EVENT_PAGE_SHOW).setPage(page.getPageName()).setArg1(pre).build());
    }

    public static synchronized void onPageHide(Object pageObject) {
        if (pageObject == null) {
            return;
        }
        sync();
        Page page = pages.containsKey(pageObject) ? pageFor(pageObject) : null;
        if (page == null || !page.isShowing()) {
            return;
        }
        page.setShowing(false);
        long duration = SystemClock.elapsedRealtime() - page.getShowTime();
        events.add(UTEventInfo.newBuilder().setEventId(EVENT_PAGE_HIDE).setPage(page.getPageName()).setArg1(page.getPrePage())
                .setArg3(String.valueOf(duration)).setArgs(new JSONObject(page.getProperties())).build());
        if (current == page) {
            lastPageName = page.getPageName();
            current = null;
        }
    }

    public static synchronized void updatePageName(Object pageObject, String name) {
        sync();
        Page page = pageObject == null ? current : pageFor(pageObject);
        if (page != null && name != null) {
            page.setPageName(name);
            named.put(page, Boolean.TRUE);
        }
    }

    public static synchronized void appendPageProperty(Object pageObject, Map properties) {
        sync();
        Page page = pageObject == null ? current : pageFor(pageObject);
        if (page == null || properties == null) {
            return;
        }
        for (Iterator it = properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            page.putProperty(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    /** Name of the page shown now, or null. */
    public static synchronized String getCurPage() {
        sync();
        return current == null ? null : current.getPageName();
    }

    public static synchronized Page getCurrentPageObject() {
        sync();
        return current;
    }

    /** Client id, made once and kept in SharedPreferences. */
    public static String getCUIDSync() {
        return storedId("cuid");
    }

    /** Advertising id stand-in, made once and kept in SharedPreferences. */
    public static String getOAID() {
        return storedId("oaid");
    }

    /** Test hook: every event tracked since this Application started, oldest first. */
    public static synchronized List<UTEventInfo> getTrackedEvents() {
        sync();
        return new ArrayList<>(events);
    }

    /** The page record of a page object; its name follows the object's spm() until updatePageName sets one. */
    private static Page pageFor(Object pageObject) {
        Page page = pages.get(pageObject);
        if (page == null) {
            page = new Page(null);
            pages.put(pageObject, page);
        }
        if (!named.containsKey(page)) {
            String name = pageObject instanceof IPageAlias ? ((IPageAlias) pageObject).spm() : null;
            page.setPageName(name == null || name.isEmpty() ? pageObject.getClass().getSimpleName() : name);
        }
        return page;
    }

    private static synchronized String storedId(String key) {
        Application app = AppUtil.getApplication();
        if (app == null) {
            return null;
        }
        SharedPreferences sp = app.getSharedPreferences("wdut_ids", 0);
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).commit();
        }
        return id;
    }
}
