// Stands in for the media creation library's AssetsUtils: assets as maps for Dart.
package com.jalnelix.android.lib.media.util;

import android.content.Context;

import com.jalnelix.android.lib.media.CreativeFacade;
import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetsUtils {
    public static List covertPickerAssetList(Context context, List<AssetInterface> assets) {
        return covertAssetList(context, assets);
    }

    public static List<Map> covertAssetList(Context context, List<AssetInterface> assets) {
        List<Map> list = new ArrayList<>();
        if (assets == null) {
            return list;
        }
        for (AssetInterface asset : assets) {
            Map<String, Object> map = new HashMap<>();
            map.put("path", asset.getPath());
            map.put("mediaType", asset.getType() == WDMediaAssetType.VIDEO ? "video" : "image");
            map.put("size", new File(asset.getPath()).length());
            if (asset instanceof CreativeFacade.Asset && ((CreativeFacade.Asset) asset).coverPath != null) {
                map.put("coverPath", ((CreativeFacade.Asset) asset).coverPath);
            }
            list.add(map);
        }
        return list;
    }
}
