/*
 * String keys: the flutter-path query parameter and a Flutter page-name extra.
 */
package com.jalnelix.flutter.buyer_base.page;

public class PageConstants {
    public static final String PARAM_FLUTTER_PATH = "flutter-path";
    public static final String EXTRA_FLUTTER_PAGE_NAME = "extra_flutter_PAGE";
}
