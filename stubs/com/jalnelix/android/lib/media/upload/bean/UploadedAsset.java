// Stands in for the media creation library's UploadedAsset: what an upload produced.
package com.jalnelix.android.lib.media.upload.bean;

import java.util.List;

public class UploadedAsset {
    public String vid;
    public long size;
    public String cover_url;
    public List<String> picUrls;
}
