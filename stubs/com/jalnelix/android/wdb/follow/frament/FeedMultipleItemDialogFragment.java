// Stands in for the follow module's FeedMultipleItemDialogFragment: a plain dialog fragment shown
// over the given activity with the feed's items in its arguments.
package com.jalnelix.android.wdb.follow.frament;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class FeedMultipleItemDialogFragment extends DialogFragment {
    private static final String TAG = "FeedMultipleItemDialog";

    public static FeedMultipleItemDialogFragment newIntance(Bundle bundle) {
        FeedMultipleItemDialogFragment fragment = new FeedMultipleItemDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void show(Context context) {
        if (context instanceof FragmentActivity) {
            show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
        }
    }
}
