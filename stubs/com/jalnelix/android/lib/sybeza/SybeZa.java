// Stand-in for the company's overlay ("trick view") library (a Kotlin object in the original): keeps overlay data per activity and shows it as views in a TrickFrameLayout on the activity content.
package com.jalnelix.android.lib.sybeza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.sybeza.view.TrickFrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class SybeZa {
    public static final SybeZa INSTANCE = new SybeZa();
    public static final String LOC_CENTER = "center";

    /** One overlay: a web trick (url) or a picture (imgUrl, jumpUrl, location). */
    public static final class Trick {
        public final String id;
        public final String url;
        public final String imgUrl;
        public final String jumpUrl;
        public final String location;
        boolean pending;

        Trick(String id, String url, String imgUrl, String jumpUrl, String location, boolean pending) {
            this.id = id;
            this.url = url;
            this.imgUrl = imgUrl;
            this.jumpUrl = jumpUrl;
            this.location = location;
            this.pending = pending;
        }
    }

    private final WeakHashMap<Activity, Map<String, Trick>> tricks = new WeakHashMap<>();

    private SybeZa() {
    }

    /** Shows a web trick now, or (immediately false) at the activity's next page event; its id is generated. */
    public void showTrickUrl(Activity activity, String url, boolean immediately) {
        put(activity, new Trick(UUID.randomUUID().toString(), url, null, null, null, !immediately));
    }

    /** Shows a web trick with the given id now, replacing one with the same id. */
    public void showTrickUrl(Activity activity, String url, String id) {
        put(activity, new Trick(id, url, null, null, null, false));
    }

    /** Shows a picture at "right-bottom" or "center"; a click opens jumpUrl. */
    public void showPicUrl(Activity activity, String imgUrl, String jumpUrl, String id, String location) {
        put(activity, new Trick(id == null ? UUID.randomUUID().toString() : id, null, imgUrl, jumpUrl, location, false));
    }

    /** Removes the overlay with the id (all of them when id is null) and its data. */
    public void clearViewAndData(String id, Activity activity) {
        if (activity == null) {
            return;
        }
        Map<String, Trick> map = tricks.get(activity);
        if (map != null) {
            if (id == null) map.clear();
            else map.remove(id);
        }
        TrickFrameLayout layout = findLayout(activity);
        if (layout != null) {
            updateTrickViewByView(layout);
        }
    }

    /** The activity's overlay layer, added on top of its content when missing; null without a window. */
    public TrickFrameLayout getTrickFrameLayout(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        TrickFrameLayout layout = findLayout(activity);
        if (layout == null) {
            ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            if (content == null) {
                return null;
            }
            layout = new TrickFrameLayout(activity);
            content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return layout;
    }

    /** Makes the layer's views match the activity's overlay data: pending tricks are shown, cleared ones removed. */
    public void updateTrickViewByView(TrickFrameLayout layout) {
        if (layout == null || !(layout.getContext() instanceof Activity)) {
            return;
        }
        Map<String, Trick> map = tricks.get((Activity) layout.getContext());
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View child = layout.getChildAt(i);
            Trick trick = map == null ? null : map.get(String.valueOf(child.getTag()));
            if (trick == null || child.getTag(TAG_TRICK) != trick) {
                layout.removeViewAt(i);
            }
        }
        if (map == null) {
            return;
        }
        for (Trick trick : map.values()) {
            trick.pending = false;
            if (layout.findTrickView(trick.id) == null) {
                layout.addView(createView((Activity) layout.getContext(), trick));
            }
        }
    }

    /** Test hook: the overlay data kept for the activity. */
    public Map<String, Trick> getTricks(Activity activity) {
        Map<String, Trick> map = activity == null ? null : tricks.get(activity);
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }

    private static final int TAG_TRICK = 0x7f5e0001;

    private void put(Activity activity, Trick trick) {
        if (activity == null || (trick.url == null && trick.imgUrl == null)) {
            return;
        }
        Map<String, Trick> map = tricks.get(activity);
        if (map == null) {
            tricks.put(activity, map = new LinkedHashMap<>());
        }
        map.put(trick.id, trick);
        if (!trick.pending) {
            updateTrickViewByView(getTrickFrameLayout(activity));
        }
    }

    private static TrickFrameLayout findLayout(Activity activity) {
        ViewGroup content = activity.getWindow() == null ? null : activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content != null) {
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof TrickFrameLayout) {
                    return (TrickFrameLayout) content.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static View createView(final Activity activity, final Trick trick) {
        View view;
        FrameLayout.LayoutParams lp;
        if (trick.imgUrl != null) {
            ImageView image = new ImageView(activity);
            Uri uri = Uri.parse(trick.imgUrl);
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.getScheme() == null ? trick.imgUrl : null;
            Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
            if (bitmap != null) image.setImageBitmap(bitmap);
            else image.setContentDescription(trick.imgUrl);
            if (trick.jumpUrl != null && !trick.jumpUrl.isEmpty()) {
                image.setOnClickListener(v -> Nav.from(activity).toUri(trick.jumpUrl));
            }
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    LOC_CENTER.equals(trick.location) ? Gravity.CENTER : Gravity.END | Gravity.BOTTOM);
            view = image;
        } else {
            WebView web = new WebView(activity);
            web.setBackgroundColor(Color.TRANSPARENT);
            web.loadUrl(trick.url);
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view = web;
        }
        view.setTag(trick.id);
        view.setTag(TAG_TRICK, trick);
        view.setLayoutParams(lp);
        return view;
    }
}
