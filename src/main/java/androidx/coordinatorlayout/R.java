package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static final int keylines = 2130903491;
        public static final int layout_anchor = 2130903501;
        public static final int layout_anchorGravity = 2130903502;
        public static final int layout_behavior = 2130903503;
        public static final int layout_dodgeInsetEdges = 2130903548;
        public static final int layout_insetEdge = 2130903557;
        public static final int layout_keyline = 2130903558;
        public static final int statusBarBackground = 2130903776;
        public static final int coordinatorLayoutStyle = 2130903272;

        private attr() {}
    }

    public static final class id {
        public static final int bottom = 2131230807;
        public static final int end = 2131230873;
        public static final int left = 2131230924;
        public static final int none = 2131230989;
        public static final int right = 2131231018;
        public static final int start = 2131231071;
        public static final int top = 2131231120;

        private id() {}
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131755735;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = { 2130903491, 2130903776 };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130903501, 2130903502,
                2130903503, 2130903548, 2130903557, 2130903558 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
