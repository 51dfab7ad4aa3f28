// Stand-in for the maker's video player library (vdplayer): a source uri with an optional backup.
package com.jalnelix.android.lib.vdplayer.player;

import android.net.Uri;

public class VDMediaDataSource {
    private final Uri sourceUri;
    private VDMediaDataSource backupSource;

    public VDMediaDataSource(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setBackupSource(VDMediaDataSource backupSource) {
        this.backupSource = backupSource;
    }

    VDMediaDataSource getBackupSource() {
        return backupSource;
    }
}
