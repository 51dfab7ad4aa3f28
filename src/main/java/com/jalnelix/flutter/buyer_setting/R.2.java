/*
 * Holds Android resource identifiers as int constants grouped by resource type, with the same
 * names and values as com.jalnelix.flutter.buyer_publish.R, so both packages refer to the same
 * resources.
 */
package com.jalnelix.flutter.buyer_setting;

/**
 * The fields are compile-time constants and are copied into code that reads them when it is
 * compiled; a changed value reaches callers only after they are recompiled.
 */
public final class R {
    public static final class style {
        public static final int AnimationTranslucentWindow = 0x66060000;
        public static final int AnimationWindow = 0x66060001;

        public static final int FlutterHybridTranslucentTheme = 0x66060002;
        public static final int Theme_AppCompat_NoAnimation_NoActionBar = 0x66060003;
        public static final int wdb_ui_Theme_AppCompat_Translucent_NoAnimation = 0x66060004;

        /**
         * The private constructor keeps the group a namespace that cannot be instantiated.
         */
        private style() {
        }
    }

    public static final class layout {
        public static final int brirozo_fragment_wrap = 0x66040000;
        public static final int brirozo_viewpager_fragment_wrap = 0x66040001;

        private layout() {
        }
    }

    public static final class id {
        public static final int fra_content = 0x66030002;

        private id() {
        }
    }

    public static final class drawable {
        public static final int wdb_app_logo = 0x66020001;

        private drawable() {
        }
    }

    public static final class anim {
        /**
         * Values count up by one within the group; a new entry needs an unused value, or two names
         * would point at the same resource.
         */
        public static final int flutter_hybrid_enter_bottom = 0x66010000;
        public static final int flutter_hybrid_enter_left = 0x66010001;
        public static final int flutter_hybrid_enter_right = 0x66010002;
        public static final int flutter_hybrid_exit_bottom = 0x66010003;
        public static final int flutter_hybrid_exit_left = 0x66010004;
        public static final int flutter_hybrid_exit_right = 0x66010005;
        public static final int flutter_hybrid_fake_anim = 0x66010006;
        public static final int flutter_hybrid_top_in = 0x66010007;
        public static final int flutter_hybrid_top_out = 0x66010008;

        private anim() {
        }
    }

}
