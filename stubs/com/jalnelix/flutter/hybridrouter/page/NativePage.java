// Stands in for the closed hybrid-router library's NativePage.
package com.jalnelix.flutter.hybridrouter.page;

/** A native page that holds Flutter content; HybridRouter keeps one per native page id. */
public interface NativePage {
    String getNativePageId();
}
