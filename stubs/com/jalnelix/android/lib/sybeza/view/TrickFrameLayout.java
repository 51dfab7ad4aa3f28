// Stand-in for the overlay library's trick layer: a FrameLayout over the activity content that holds the overlay views, each tagged with its id.
package com.jalnelix.android.lib.sybeza.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class TrickFrameLayout extends FrameLayout {

    public TrickFrameLayout(Context context) {
        super(context);
    }

    /** The overlay view shown for the id, or null. */
    public View findTrickView(String id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (id != null && id.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }
}
