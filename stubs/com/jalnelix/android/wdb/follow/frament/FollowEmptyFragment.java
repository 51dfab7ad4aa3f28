// Stands in for the follow module's FollowEmptyFragment: the native follow page shown when no Flutter
// page is configured (a plain empty view).
package com.jalnelix.android.wdb.follow.frament;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class FollowEmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The empty page has no content to reload. */
    public void onTabRefresh() {
    }
}
