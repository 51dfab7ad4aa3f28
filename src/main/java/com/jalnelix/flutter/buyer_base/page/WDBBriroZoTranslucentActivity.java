package com.jalnelix.flutter.buyer_base.page;

import com.jalnelix.flutter.hybridrouter.page.HybridFlutterActivity;

/**
 * Flutter container for transparent pages; the manifest gives it the translucent theme.
 */
public class WDBBriroZoTranslucentActivity extends WDBBriroZoActivity {

    public static class ActivityBuilder extends HybridFlutterActivity.Builder<ActivityBuilder> {
        public ActivityBuilder() {
            super(WDBBriroZoTranslucentActivity.class);
        }
    }
}
