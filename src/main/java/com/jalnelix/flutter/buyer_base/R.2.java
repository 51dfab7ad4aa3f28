/*
 * Holds integer resource identifiers in the layout of an Android R class, grouped into nested
 * classes by resource type, so code can name a view id, drawable, layout, style or animation as
 * R.type.name. Each nested class has a private constructor and only static final fields, so it is
 * never instantiated.
 */
package com.jalnelix.flutter.buyer_base;

/**
 * The fields are constant expressions, so Java copies their values into the code that reads them,
 * and a changed value only takes effect once that code is recompiled.
 */
public final class R {
    public final static class id {
        private id() {
        }

        public final static int fra_content = 0x66030002;
    }

    public final static class drawable {
        private drawable() {
        }

        public final static int wdb_app_logo = 0x66020001;
    }

    public final static class layout {
        private layout() {
        }

        public final static int brirozo_fragment_wrap = 0x66040000;
        public final static int brirozo_viewpager_fragment_wrap = 0x66040001;
    }

    public final static class style {
        private style() {
        }

        public final static int AnimationTranslucentWindow = 0x66060000;
        public final static int AnimationWindow = 0x66060001;
        public final static int FlutterHybridTranslucentTheme = 0x66060002;
        public final static int Theme_AppCompat_NoAnimation_NoActionBar = 0x66060003;
        public final static int wdb_ui_Theme_AppCompat_Translucent_NoAnimation = 0x66060004;
    }

    public final static class anim {
        private anim() {
        }

        public final static int flutter_hybrid_enter_bottom = 0x66010000;
        public final static int flutter_hybrid_enter_left = 0x66010001;
        public final static int flutter_hybrid_enter_right = 0x66010002;
        public final static int flutter_hybrid_exit_bottom = 0x66010003;
        public final static int flutter_hybrid_exit_left = 0x66010004;
        public final static int flutter_hybrid_exit_right = 0x66010005;
        public final static int flutter_hybrid_fake_anim = 0x66010006;
        public final static int flutter_hybrid_top_in = 0x66010007;
        public final static int flutter_hybrid_top_out = 0x66010008;
    }
}
