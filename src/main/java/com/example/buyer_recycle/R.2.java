/*
 * Declares int constants for resource identifiers, grouped in nested classes by kind: window
 * animations, a drawable, a view id, two layouts and window styles. Every field is static final,
 * so nothing here computes or changes a value, and callers only read them.
 */
package com.example.buyer_recycle;

/**
 * Final with only static members, so it serves purely as a namespace and cannot be subclassed.
 */
public final class R {
    public static final class anim {
        public static final int flutter_hybrid_enter_bottom = 1711341568;
        public static final int flutter_hybrid_enter_left = 1711341569;
        public static final int flutter_hybrid_enter_right = 1711341570;
        public static final int flutter_hybrid_exit_bottom = 1711341571;
        public static final int flutter_hybrid_exit_left = 1711341572;
        public static final int flutter_hybrid_exit_right = 1711341573;
        public static final int flutter_hybrid_fake_anim = 1711341574;
        public static final int flutter_hybrid_top_in = 1711341575;
        public static final int flutter_hybrid_top_out = 1711341576;
        /**
         * Each nested group has a private constructor, so no group can be instantiated and each
         * one only holds its constants.
         */
        private anim() {
        }
    }

    public static final class drawable {
        public static final int wdb_app_logo = 1711407105;
        private drawable() {
        }
    }

    public static final class id {
        public static final int fra_content = 1711472642;
        private id() {
        }
    }

    public static final class layout {
        public static final int brirozo_fragment_wrap = 1711538176;
        public static final int brirozo_viewpager_fragment_wrap = 1711538177;
        private layout() {
        }
    }

    public static final class style {
        public static final int AnimationTranslucentWindow = 1711669248;
        public static final int AnimationWindow = 1711669249;
        public static final int FlutterHybridTranslucentTheme = 1711669250;
        public static final int Theme_AppCompat_NoAnimation_NoActionBar = 1711669251;
        public static final int wdb_ui_Theme_AppCompat_Translucent_NoAnimation = 1711669252;
        private style() {
        }
    }
}
